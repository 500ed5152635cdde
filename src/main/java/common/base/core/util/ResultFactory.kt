/*
 * Builds BaseResult values: success carries its data with status "success" and code 0; error and
 * failure both give status "fail", code -1 and the message.
 */
package common.base.core.util

import com.ixmeto.library.entity.BaseResult

object ResultFactory {
    fun create(): BaseResult<Unit> = create(Unit)

    fun <T> create(data: T): BaseResult<T> = BaseResult("success", "success", 0, data)

    fun <T> create(message: String, status: String, code: Int): BaseResult<T> = BaseResult(message, status, code)

    fun <T> success(data: T): BaseResult<T> = create(data)

    fun <T> error(message: String): BaseResult<T> = create(message, "fail", -1)

    fun <T> failure(message: String): BaseResult<T> = error(message)
}
