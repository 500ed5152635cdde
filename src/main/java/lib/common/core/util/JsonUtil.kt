/*
 * Converts to and from JSON with one shared Gson in its default settings.
 */
package lib.common.core.util

import com.google.gson.Gson
import java.lang.reflect.Type

object JsonUtil {
    private val gson = Gson()

    fun toJson(any: Any?): String = gson.toJson(any)

    fun fromJson(json: String, type: Type): Any? = gson.fromJson(json, type)
}
