package com.ixmeto.webview

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.MutableContextWrapper
import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.widget.EditText
import android.widget.FrameLayout
import androidx.annotation.Keep
import com.tencent.smtt.export.external.d.l_2
import com.tencent.smtt.export.external.d.m_2
import com.tencent.smtt.export.external.d.q
import com.tencent.smtt.export.external.d.r
import com.tencent.smtt.export.external.d.s
import com.ixmeto.library.entity.BaseResult
import com.ixmeto.webview.annotation.ApiMethod
import com.ixmeto.webview.callback.ResultCallback
import com.ixmeto.webview.callback.ResultListener
import com.ixmeto.webview.callback.UrlMapper
import com.ixmeto.webview.callback.WebLoadListener
import com.ixmeto.webview.exception.JsBridgeException
import com.ixmeto.webview.bridge.JsBridgeMonitor
import com.ixmeto.webview.bridge.JsMessage
import com.ixmeto.webview.pool.WebViewPool
import lib.common.core.util.JsonUtil as JsonSerializer
import common.base.core.util.DensityUtil
import lib.common.core.util.JsonUtil
import lib.common.core.util.LogUtil
import common.base.core.util.ResultFactory
import g.g.f.n_2
import g.g.f.p_2
import g.o.a.a.a0
import g.o.a.a.u
import g.o.a.a.y
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.lang.reflect.Method
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@SuppressLint("SetJavaScriptEnabled")
class XSWebView : y {
    private var callbackCounter = 0

    @Volatile
    private var ready = true
    private val callbacks = mutableMapOf<Int, ResultListener<Any?>>()
    private val jsObjects = mutableMapOf<String, Any>()
    private var pendingMessages: ArrayList<NativeMessage>? = null
    var initUrl: String = ""
        private set

    private var onLoadListener: WebLoadListener? = null

    private var closeWindowListener: (() -> Boolean)? = null
    private val innerJavascriptInterface by lazy {
        InnerJavascriptInterface()
    }

    private val appCacheDirName by lazy {
        context.filesDir.absolutePath + "/webcache"
    }

    private var offlineFindListener: UrlMapper? = null

    var enableOfflinePackage = true

    private var destroyed = false

    init {
        val mWebSettings = settings

        mWebSettings.d(true)

        mWebSettings.a(true)
        mWebSettings.b(true)

        mWebSettings.c(true)
        mWebSettings.d(true)
        mWebSettings.e(true)
        mWebSettings.a(appCacheDirName)
        mWebSettings.h(true)
        mWebSettings.g(false)
        mWebSettings.f(true)
        mWebSettings.b(100)
        g.o.a.a.a.b().a(this, true)
        mWebSettings.a(0)
        y.setWebContentsDebuggingEnabled(true)
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet)

    @Synchronized
    fun <T> sendNativeMessage(
        method: String,
        args: Array<Any>? = null,
        listener: ResultListener<T>? = null
    ) {
        NativeMessage(method, ++callbackCounter, args).let {
            if (listener != null) {
                callbacks[it.getCallbackId()] = listener as ResultListener<Any?>
            }

            pendingMessages?.add(it) ?: sendQueuedMessage(it)
        }
    }

    fun addJavascriptObject(obj: Any?, name: String?) {
        val interfaceName = name ?: ""
        if (obj != null) {
            jsObjects[interfaceName] = obj
        }
    }

    private fun addCorsHeaders(headerMap: HashMap<String, String>): HashMap<String, String> {
        headerMap["Access-Control-Allow-Origin"] = "*"
        headerMap["Access-Control-Allow-Headers"] = "*"
        headerMap["Access-Control-Allow-Credentials"] = "true"
        return headerMap
    }

    private fun getConsoleJs(): String {
        val context = context
        var inputStream: InputStream? = null
        var byteArrayOutputStream: ByteArrayOutputStream? = null
        try {
            inputStream = context.assets.open("vconsole.min.js")
            val bufferLength = 1024
            val buffer = ByteArray(bufferLength)
            var len = 0
            byteArrayOutputStream = ByteArrayOutputStream()
            while (true) {
                len = inputStream.read(buffer)
                if (len > 0) {
                    byteArrayOutputStream.write(buffer, 0, len)
                } else {
                    return byteArrayOutputStream.toString()
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
            return ""
        } finally {
            inputStream?.close()
            byteArrayOutputStream?.close()
        }
    }

    private fun getMWebChromeClient(): u {
        return object : u() {
            override fun a(view: y, newProgress: Int) {
                super.a(view, newProgress)
                onLoadListener?.onProgress(newProgress)
            }

            override fun a(
                view: y,
                url: String,
                message: String,
                result: m_2
            ): Boolean {
                if (!ready) {
                    result.a()
                }
                if (webChromeClient?.a(view, url, message, result) == true) {
                    return true
                }
                androidx.appcompat.app.c_2.a(context).apply {
                    a(message)
                    a(false)
                    b(android.R.string.ok) { dialog, _ ->
                        dialog.dismiss()
                        if (ready) {
                            result.a()
                        }
                    }
                }.a().show()
                return true
            }

            override fun c(
                view: y,
                url: String,
                message: String,
                result: m_2
            ): Boolean {
                if (!ready) {
                    result.a()
                }
                if (webChromeClient?.c(view, url, message, result) == true) {
                    return true
                }
                val listener = DialogInterface.OnClickListener { _, which ->
                    if (ready) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            result.a()
                        } else {
                            result.cancel()
                        }
                    }
                }
                val builder = androidx.appcompat.app.c_2.a(context)
                builder.apply {
                    a(message)
                    a(false)
                    b(android.R.string.ok, listener)
                    a(android.R.string.cancel, listener)
                }.c()
                return true
            }

            override fun a(
                view: y,
                url: String,
                message: String,
                defaultValue: String?,
                result: l_2
            ): Boolean {
                if (!ready) {
                    result.a()
                }
                if (getWebChromeClient() != null) {
                    if (getWebChromeClient()?.a(
                            view,
                            url,
                            message,
                            defaultValue,
                            result
                        ) == true
                    ) {
                        return true
                    }
                }
                val input = EditText(context)
                input.setText(defaultValue)
                if (defaultValue != null) {
                    input.setSelection(defaultValue.length)
                }
                val scale = context.resources.displayMetrics.density
                val listener = DialogInterface.OnClickListener { _, which ->
                    if (ready) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            result.a(input.text.toString())
                        } else {
                            result.cancel()
                        }
                    }
                }
                val builder = androidx.appcompat.app.c_2.a(context)
                builder.apply {
                    b(message)
                    b(input)
                    a(false)
                    b(android.R.string.ok, listener)
                    a(android.R.string.cancel, listener)
                }.c()
                val layout = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                val margin = (16 * scale).toInt()
                layout.setMargins(margin, 0, margin, 0)
                layout.gravity = Gravity.CENTER_HORIZONTAL
                input.layoutParams = layout
                val pd = (15 * scale).toInt()
                val paddingLeft = pd - (5 * scale).toInt()
                input.setPadding(paddingLeft, pd, pd, pd)
                return true
            }
        }
    }

    private fun getMWebClient(): a0 {
        return object : a0() {
            private var loading = true
            private var redirected = false
            override fun b(view: y?, request: r?): Boolean {
                return overrideUrl(request?.url?.toString() ?: "")
            }

            override fun e(view: y?, url: String?): Boolean {
                return overrideUrl(url)
            }

            private fun overrideUrl(url: String?): Boolean {
                LogUtil.info("XSWebView overrideUrl:$url")
                if (url == "app://closeWebView") {
                    if ((context) is Activity) {
                        (context as Activity).onBackPressed()
                    }
                    if (context is MutableContextWrapper) {
                        val act = (context as MutableContextWrapper).baseContext
                        if (act is Activity) {
                            act.onBackPressed()
                        }
                    }
                    return true
                }
                if (!loading) {
                    redirected = true
                }
                loading = false
                return false
            }

            override fun a(view: y, request: r, error: q) {
                super.a(view, request, error)
                if (request.a()) {
                    onLoadListener?.onLoadError(error.a().toString())
                }
            }

            override fun a(view: y?, url: String?, favicon: Bitmap?) {
                super.a(view, url, favicon)
                LogUtil.info("XSWebView onPageStarted url:$url")
                loading = false
                onLoadListener?.onLoadStart(url ?: "")
                injectDeviceInfo()
                if (WebViewInitializer.isX5Enabled()) {
                    injectVConsole()
                }
            }

            override fun c(view: y, url: String) {
                super.c(view, url)
                LogUtil.info("XSWebView onPageFinished url:$url")
                if (!redirected) {
                    loading = true
                }
                if (loading && !redirected) {
                    onLoadListener?.onLoadFinish(url)
                } else {
                    redirected = false
                }
            }

            override fun a(view: y?, url: String?, loadHistory: Boolean) {
                super.a(view, url, loadHistory)
                injectDeviceInfo()
                val history = e()
                for (i in 0 until history.a()) {
                    LogUtil.debug("XSWebView history --- " + i + " --- url --- " + history.a(i).a())
                }
                if (history.a() > 0) {
                    if (history.a(0).a().contains("data:text/html") || history.a(0).a()
                            .contains("about:blank")
                    ) {
                        d()
                    }
                }
            }

            override fun a(
                view: y?,
                request: r,
            ): s? {
                LogUtil.debug("XSWebView shouldInterceptRequest thread id: ${Thread.currentThread().id} name: ${Thread.currentThread().name} url:${request.url}")
                if (!enableOfflinePackage) {
                    return super.a(view, request)
                }
                val temp = System.currentTimeMillis()
                val resourceFilePath = offlineFindListener?.map(request.url.toString())
                val cast = System.currentTimeMillis() - temp
                if (TextUtils.isEmpty(resourceFilePath)) {
                    LogUtil.debug("XSWebView shouldInterceptRequest findOfflineResource fail cast:${cast} url:${request.url}")
                    return super.a(view, request)
                }
                LogUtil.debug("XSWebView shouldInterceptRequest findOfflineResource success cast:${cast} url:${request.url}")
                //create response result
                val headerMap = HashMap<String, String>()
                addCorsHeaders(headerMap)
                val fileInputStream = FileInputStream(resourceFilePath)
                return s("", "", 200, "ok", headerMap, fileInputStream)
            }

            @SuppressLint("NewApi")
            override fun a(view: y?, detail: a0.a): Boolean {
                LogUtil.error("XSWebView onRenderProcessGone start")
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    return false
                }
                if (!detail.a()) {
                    LogUtil.error("XSWebView onRenderProcessGone did no crash")
                    setDestroy(true)
                    onLoadListener?.onLoadError("页面渲染异常~\n请退出后重试")
                    WebViewPool.removeFromPools(this@XSWebView)
                    // 强制销毁
                    f()
                    return true
                }
                LogUtil.error("XSWebView onRenderProcessGone did crash")
                return super.a(view, detail)
            }
        }
    }

    private fun injectDeviceInfo() {
        val statusBarHeight = DensityUtil.px2dp(com.gyf.immersionbar.v.a.a(context), context)
        val scriptMap = mapOf<String, Any?>("statusBarHeight" to statusBarHeight)
        a("window.deviceInfo = " + JsonSerializer.toJson(scriptMap), null as g.o.a.a.s<String>?)
    }

    fun initWebView() {

        val startAt = System.currentTimeMillis()
        setWebChromeClient(getMWebChromeClient())
        setWebViewClient(getMWebClient())
        addJavascriptObject(DsBridgeJavascriptObject(), "_dsb")
        a(innerJavascriptInterface, "_dsbridge")
        a(true, "XsApi")
        d()
        enableOfflinePackage = true
        LogUtil.debug("XSWebView doInit cast:${System.currentTimeMillis() - startAt}")
    }

    fun injectVConsole() {
        a(getConsoleJs()) {
            a("new VConsole();", null as g.o.a.a.s<String>?)
        }
    }

    fun isDestroyed(): Boolean {
        return destroyed
    }

    fun setDestroy(destroy: Boolean) {
        destroyed = destroy
    }

    fun setJavascriptCloseWindowListener(listener: () -> Boolean) {
        closeWindowListener = listener
    }

    fun setOfflineFindResListener(listener: UrlMapper) {
        offlineFindListener = listener
    }

    fun setOnLoadListener(listener: WebLoadListener) {
        onLoadListener = listener
    }

    fun clearPage() {
        initUrl = ""
        a(null, "", "text/html", "utf-8", null)
    }

    fun release() {
        clearPage()
        jsObjects.clear()
        b("XsApi")
        b("_dsbridge")
        setWebChromeClient(null)
        setWebViewClient(null)
        onLoadListener = null
        pendingMessages?.clear()
        a(false)
        d()
        (parent as? ViewGroup)?.removeView(this)
    }

    override fun a(script: String, resultCallback: g.o.a.a.s<String>?) {
        runOnMainThread {
            LogUtil.info("XSWebView evaluateJavascript:$script")
            super.a(script, resultCallback)
        }
    }

    override fun a(url: String?) {
        if (initUrl.isBlank()) {
            initUrl = url ?: ""
        }
        runOnMainThread {
            if (url != null && url.startsWith("javascript:")) {
                super.a(url)
            } else {
                pendingMessages = ArrayList()
                super.a(url)
            }
        }
    }

    override fun a(url: String?, additionalHttpHeaders: MutableMap<String, String>?) {
        if (initUrl.isBlank()) {
            initUrl = url ?: ""
        }
        runOnMainThread {
            if (url != null && url.startsWith("javascript:")) {
                super.a(url, additionalHttpHeaders)
            } else {
                pendingMessages = ArrayList()
                super.a(url, additionalHttpHeaders)
            }
        }
    }

    override fun f() {
        LogUtil.warn("XSWebView destroy $this")
        release()
        destroyed = true
        super.f()
    }

    override fun h() {
        runOnMainThread {
            pendingMessages = ArrayList()
            super.h()
        }
    }

    inner class InnerJavascriptInterface {

        @JavascriptInterface
        @Keep
        fun call(methodName: String, argStr: String): String {
            LogUtil.info("XSWebView 调用js协议(v2)，methodName = $methodName, argStr = $argStr")
            val arr = splitApiName(methodName.trim())
            val namespace = arr[0]
            return if ("_dsb".equals(namespace, true)) {
                //走系统拦截
                LogUtil.info("XSWebView 走系统拦截(v2)")
                invokeBridgeMethod(methodName, argStr)
            } else {
                val jsMessage = JsMessage(methodName.trim(), argStr)
                if (JsBridgeMonitor.instance.invokeListener == null) {
                    LogUtil.info("XSWebView jsBridgeMonitor not register(v2)")
                    dispatchJsCall(methodName, argStr)
                } else {
                    JsBridgeMonitor.instance.invokeListener?.onInvokeStart(
                        jsMessage, this@XSWebView, object : JsBridgeMonitor.ResultCallback {
                            override fun onResult(result: String, parsedMessage: JsMessage) {
                                LogUtil.info("XSWebView 拿到回调(v2): 解析后的jsMsg = $parsedMessage")
                                if (handleIntercept(parsedMessage)) return
                                dispatchJsCall(methodName, argStr)
                            }
                        })
                    ""
                }
            }
        }

        private fun handleIntercept(jsMessage: JsMessage): Boolean {
            val intercept = "intercept" == jsMessage.blockState
            LogUtil.info("XSWebView 协议拦截结果(v2)intercept = $intercept")
            if (intercept) {
                val arg = jsMessage.blockArg
                LogUtil.info("XSWebView 协议被拦截(v2)，callback = ${jsMessage.guid}, arg = $arg")
                if (arg.isNotBlank()) {
                    sendCallbackResult(jsMessage.guid, arg, true)
                }
            }
            return intercept
        }

        private fun dispatchJsCall(
            methodName: String,
            argStr: String
        ): String {
            var callbackName: String? = null
            return runCatching {
                val json = JSONObject(argStr)
                callbackName = json.optString("_dscbstub")
                invokeNativeMethod(
                    methodName, json.optString("data"), callbackName
                )
            }.onFailure { exception ->
                when (exception) {
                    is JsBridgeException -> {
                        val resultJson = resultToJson(exception.let {
                            createFailResult(it.code, it.detail)
                        })
                        sendCallbackResult(callbackName, resultJson, true)
                        return resultJson
                    }
                    else -> {
                        val resultJson = resultToJson(ResultFactory.create())
                        sendCallbackResult(callbackName, resultJson, true)
                        return resultJson
                    }
                }
            }.getOrElse { resultToJson(ResultFactory.create()) }
        }
    }

    private fun invokeNativeMethod(
        methodName: String,
        argStr: String,
        callbackId: String?
    ): String {
        var json = n_2()
        if (!TextUtils.isEmpty(argStr)) {
            try {
                json = p_2.a(argStr).f()
            } catch (e: Exception) {
                e.printStackTrace()
                throw JsBridgeException(-1, "params parse error")
            }
        }
        val arr = splitApiName(methodName.trim())
        val namespace = arr[0]
        val name = arr[1]
        val obj = jsObjects[namespace] ?: throw JsBridgeException(-2, "component not register")

        obj.apply {
            val method = javaClass.methods.firstOrNull {
                it.name == name
            } ?: throw JsBridgeException(-3, "api not found")
            if (!method.isAnnotationPresent(JavascriptInterface::class.java)) {
                throw JsBridgeException(-3, "api not found")
            }

            val interact = method.isAnnotationPresent(ApiMethod::class.java)

            val listener = object : ResultCallback<Any?> {
                override fun onResult(data: Any?) {
                    sendResult(data, true)
                }

                private fun sendResult(data: Any?, completed: Boolean) {
                    val dataStr = objectToJson(data)
                    sendCallbackResult(callbackId, dataStr, completed)
                }
            }

            val params = method.parameterTypes.map {
                when (it) {
                    n_2::class.java -> json
                    ResultCallback::class.java -> listener
                    else -> null
                }
            }.toTypedArray()
            method.isAccessible = true
            runCatching {
                if (interact) {
                    return objectToJson(method.invoke(this, *params))
                } else {
                    method.invoke(this, *params)
                }
            }.onFailure {
                it.printStackTrace()
                throw JsBridgeException(-1, "error")
            }
            return ""
        }
    }

    private class NativeMessage(handlerName: String, callbackId: Int, args: Array<Any>?) {
        private val handlerName: String
        private val callbackId: Int
        private val data: String
        override fun toString(): String {
            val jo = JSONObject()
            try {
                jo.put("method", handlerName)
                jo.put("callbackId", callbackId)
                jo.put("data", data)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return jo.toString()
        }

        fun getCallbackId(): Int {
            return callbackId
        }

        init {
            this.handlerName = handlerName
            this.callbackId = callbackId
            val dataJsons = (args ?: arrayOf()).toList()
            data = JSONArray(dataJsons).toString()
        }
    }

    private inner class DsBridgeJavascriptObject {
        @JavascriptInterface
        @Keep
        fun hasNativeMethod(args: Any): Boolean {
            val json = args as JSONObject
            var methodName = json.getString("name").trim()
            val type = json.getString("type").trim()
            val arr = splitApiName(methodName)
            methodName = arr[1]
            val namespace = arr[0]
            val obj = jsObjects[namespace]
            var methodObject: Method? = null
            var methodInteract = false
            if (obj != null) {
                obj.apply {
                    methodObject = javaClass.methods.firstOrNull { it.name == methodName }
                    methodInteract =
                        methodObject?.isAnnotationPresent(ApiMethod::class.java) ?: false
                }
            }
            return (methodObject?.let { method ->
                method.isAnnotationPresent(JavascriptInterface::class.java) && (type == "all" || (!methodInteract && type == "asyn") || (methodInteract && type == "syn"))

            } ?: false)
        }

        @JavascriptInterface
        @Keep
        fun closePage(obj: Any?): String? {
            runOnMainThread {
                val listener = closeWindowListener
                if (listener != null) {
                    val closed = listener()
                    if (closed && context is Activity) {
                        (context as Activity).onBackPressed()
                    }
                }
            }
            return null
        }

        @JavascriptInterface
        @Keep
        fun disableJavascriptDialogBlock(obj: Any?) {
            val json = obj as JSONObject
            ready = !json.getBoolean("disable")
        }

        @JavascriptInterface
        @Keep
        fun dsinit(args: Any?) {
            flushPendingMessages()
        }

        @JavascriptInterface
        @Keep
        fun returnValue(obj: Any) {
            runOnMainThread {
                val json = obj as JSONObject
                try {
                    val id = json.getInt("id")
                    val completed = json.getBoolean("complete")
                    val listener = callbacks[id]
                    val data: Any? = if (json.has("data")) json.get("data") else null
                    if (listener != null) {
                        listener.onResult(data)
                        if (completed) {
                            callbacks.remove(id)
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * 删除应用内部所有缓存
     *
     */
    override fun a(includeDiskFiles: Boolean) {
        super.a(includeDiskFiles)
        g.o.a.a.a.b().a(null)
        try {
            context.deleteDatabase("webview.db")
            context.deleteDatabase("webviewCache.db")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val webviewCacheDir = File(appCacheDirName)
        val x5WebviewCacheDir = File(context.cacheDir.absolutePath + "/" + "webviewCache")

        if (x5WebviewCacheDir.exists()) {
            deleteRecursively(x5WebviewCacheDir)
        }
        if (webviewCacheDir.exists()) {
            deleteRecursively(webviewCacheDir)
        }
    }

    private fun deleteRecursively(file: File) {
        if (file.exists()) {
            if (file.isFile) {
                file.delete()
            } else if (file.isDirectory) {
                val children = file.listFiles() ?: emptyArray()
                for (child in children) {
                    deleteRecursively(child)
                }
            }
            file.delete()
        }
    }

    /**
     * 创建响应JSON字符串
     */
    private fun objectToJson(data: Any?): String {
        val responseData: MutableMap<String, Any?> = HashMap()
        responseData["code"] = 0
        responseData["data"] = JsonUtil.toJson(data)
        return JsonUtil.toJson(responseData)
    }

    private fun <T> resultToJson(data: BaseResult<T>): String {
        return HashMap<String, Any?>().apply {
            put("code", 0)
            put("data", JsonUtil.toJson(data))
        }.run {
            JsonUtil.toJson(this)
        }
    }

    private fun createFailResult(code: Int, errorMsg: String): BaseResult<Unit> {
        return ResultFactory.create(errorMsg, "fail", code)
    }

    private fun sendCallbackResult(callbackId: String?, data: String, completed: Boolean) {
        if (callbackId != null) {
            var js = String.format("%s(%s.data);", callbackId, data)
            if (completed) {
                js += ("delete window." + callbackId)
            }
            a(js, null as g.o.a.a.s<String>?)
        }
    }

    private fun sendQueuedMessage(msg: NativeMessage) {
        val js = String.format("window._handleMessageFromNative(%s)", msg.toString())
        a(js, null as g.o.a.a.s<String>?)
    }

    @Synchronized
    private fun flushPendingMessages() {
        pendingMessages?.forEach {
            sendQueuedMessage(it)
        }
        pendingMessages = null
    }

    private fun invokeBridgeMethod(oriMethod: String, argStr: String): String {
        val arr = splitApiName(oriMethod.trim())
        val methodName = arr[1]
        val namespace = arr[0]
        val obj = jsObjects[namespace]

        JSONObject().apply {
            put("code", -1)
        }.let { returnValue ->

            if (obj == null) {
                return returnValue.toString()
            } else {
                var method: Method? = null
                var callbackId: String? = null
                var arg: Any? = null
                try {
                    JSONObject(argStr).let {
                        if (it.has("_dscbstub")) {
                            callbackId = it.getString("_dscbstub")
                        }
                        if (it.has("data")) {
                            arg = it.get("data")
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    return returnValue.toString()
                }

                val klass: Class<*> = obj.javaClass
                var asyn = false
                try {
                    method = klass.getMethod(methodName, *arrayOf(Any::class.java, ResultCallback::class.java))
                    asyn = true
                } catch (e: Exception) {
                    try {
                        method = klass.getMethod(methodName, *arrayOf<Class<*>>(Any::class.java))
                    } catch (e2: Exception) {
                    }
                }
                if (method == null) {
                    return returnValue.toString()
                }
                if (method.getAnnotation(JavascriptInterface::class.java) == null) {
                    return returnValue.toString()
                }
                method.isAccessible = true
                try {
                    if (!asyn) {
                        val ret = method.invoke(obj, *arrayOf(arg))
                        returnValue.put("code", 0)
                        returnValue.put("data", ret)
                        return returnValue.toString()
                    } else {
                        val listener: ResultCallback<Any?> = JsCallback(callbackId, this)
                        method.invoke(obj, *arrayOf(arg, listener))
                        return returnValue.toString()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    return returnValue.toString()
                }
            }
        }
    }

    /**
     * 分割调用的方法
     */
    private fun splitApiName(methodName: String): Array<String> {
        val index = methodName.indexOf('.')
        if (index != -1) {
            val namespace = methodName.substring(0, index)
            return arrayOf(namespace, methodName.substring(index + 1))
        }
        return arrayOf("", methodName)
    }

    private fun runOnMainThread(action: Runnable) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            action.run()
        } else {
            mainHandler.post(action)
        }
    }

    private val mainHandler by lazy {
        Handler(Looper.getMainLooper())
    }

    companion object
}
