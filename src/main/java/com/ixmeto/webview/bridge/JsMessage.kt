/*
 * Wraps one call coming from the web page: the raw JSON text, with the method name and a version
 * tag added. The constructor never fails on bad JSON; it logs the error and falls back to empty
 * objects. The nested data field is parsed a second time to give dataFromH5. dataForH5 starts
 * empty for replies, and a private map holds the two block values.
 */
package com.ixmeto.webview.bridge

import lib.common.core.util.LogUtil
import org.json.JSONException
import org.json.JSONObject
import java.util.UUID

/**
 * 与WebView之间进行数据交换的通用数据模型
 */

class JsMessage @Throws(JSONException::class) constructor(method: String, data: String) {
    /**
     * _msg的信息
     */
    val message: String

    //这个参数目前还是只开放给内部使用的
    private var autoExecuteInvokeFinished = true

    /**
     * 创建时的时间戳
     */
    private val timestamp: Long

    /**
     * method名称
     */
    val method: String

    /**
     * 从h5传过来的数据
     */
    val dataFromH5: JSONObject

    /**
     * 给h5的数据
     */
    val dataForH5: JSONObject = JSONObject()

    /**
     * 来自flutter的数据
     */
    private val dataFromFlutter: MutableMap<String, Any?> = HashMap()
    /**
     * Before the first set, this returns the text "null", because Kotlin's toString on a null
     * value gives that.
     */
    var blockArg: String
        get() = dataFromFlutter[KEY_BLOCK_ARG].toString()
        set(params) {
            dataFromFlutter[KEY_BLOCK_ARG] = params
        }
    var blockState: String
        get() = dataFromFlutter[KEY_BLOCK_STATE].toString()
        set(blockState) {
            dataFromFlutter[KEY_BLOCK_STATE] = blockState
        }


    /**
     * 通信id，取自_dscbstub
     */
    val guid: String

    /**
     * 每条消息随机生成的唯一id
     */
    val requestId: String

    /**
     * message中包含data和_dscbstub两个字段，data本身又是一个json字符串
     */
    init {
        // If data is not valid JSON, this falls back to an empty object, so message still carries
        // method and sdkVersion.
        var tempDataFromH5: JSONObject
        try {
            tempDataFromH5 = JSONObject(data)
        } catch (e: Exception) {
            LogUtil.e("解析data失败，data = $data, e = ${e.message}")
            tempDataFromH5 = JSONObject()
        }
        //开始设置dataFromH5
        tempDataFromH5.put(KEY_METHOD, method)
        // These puts overwrite any method or sdkVersion keys the page sent, so message always
        // shows the method argument and "v2".
        tempDataFromH5.put(KEY_SDK_VERSION, SDK_VERSION_V2)
        //得到message信息
        message = tempDataFromH5.toString()
        timestamp = System.currentTimeMillis()
        this.method = method

        // optString returns a nested object's JSON text, so both an object and a string holding
        // JSON parse below. If the field is missing or is not JSON, dataFromH5 ends up empty.
        val dataFromH5Jo = tempDataFromH5.optString(KEY_DATA)
        var dataFromH5Tmp: JSONObject
        try {
            dataFromH5Tmp = JSONObject(dataFromH5Jo)
        } catch (e: Exception) {
            LogUtil.e("解析dataFromH5失败(v2)，data = $dataFromH5Jo, e = ${e.message}")
            dataFromH5Tmp = JSONObject()
        }
        dataFromH5 = dataFromH5Tmp
        // guid is empty when _dscbstub is absent; requestId differs for every message, even ones
        // sharing a guid.
        guid = tempDataFromH5.optString(KEY_BRIDGE_STUB)
        requestId = UUID.randomUUID().toString()
    }

    /**
     * opt returns null for a missing key, so the result is null then. The cast to T is not checked
     * here, so callers must ask for the type the key really holds.
     */
    fun <T> getDataValue(key: String): T? {
        var value: T? = null
        try {
            value = dataFromH5.opt(key) as T?
        } catch (e: Exception) {
            LogUtil.e("解析dataFromH5失败，key = $key，e = ${e.message}")
        }
        return value
    }

    /**
     * 为了可以更具体的去输出对象
     */
    override fun toString(): String {
        // requestId is left out of this text.
        return "JSMessage(" +
            "message='" + message + '\'' +
            ", timestamp=" + timestamp +
            ", method='" + method + '\'' +
            ", dataFromH5=" + dataFromH5 +
            ", dataForH5=" + dataForH5 +
            ", dataFromFlutter=" + dataFromFlutter +
            ", guid='" + guid + '\'' +
            ", autoExecuteInvokeFinished=" + autoExecuteInvokeFinished +
            ')'
    }

    /**
     * The block keys index the private map, not the JSON objects.
     */
    companion object {
        private const val KEY_METHOD = "method"
        private const val KEY_SDK_VERSION = "sdkVersion"
        private const val SDK_VERSION_V2 = "v2"
        private const val KEY_DATA = "data"
        private const val KEY_BRIDGE_STUB = "_dscbstub"
        private const val KEY_BLOCK_ARG = "key_block_arg"
        private const val KEY_BLOCK_STATE = "key_block_state"
    }
}
