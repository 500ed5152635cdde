/*
 * Wraps a string in a success BaseResult from ResultFactory and turns it into JSON through
 * JsonUtil.
 */
package common.framework.core.util

import common.base.core.util.ResultFactory
import lib.common.core.util.JsonUtil

object JsResult {
    /** A success result carrying [data], as the JSON string a page receives. */
    fun success(data: String): String = JsonUtil.toJson(ResultFactory.success(data))
}
