/*
 * Hosts a WebView with a two-way JavaScript bridge and page-load hooks. Page calls enter through
 * the _dsbridge interface's call, are split into namespace and method, and are dispatched by
 * reflection to objects registered with addJavascriptObject. Results go back by evaluating the
 * page's callback stub. Native-to-page messages from sendNativeMessage get increasing ids, wait in
 * pendingMessages from each full page load until the page calls dsinit, and are answered through
 * returnValue, which finds the listener in callbacks. All script evaluation is moved to the main
 * thread, and release resets the view, cookies and cache included, so it can be reused.
 */
package com.ixmeto.webview

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.MutableContextWrapper
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.FrameLayout
import androidx.annotation.Keep
import com.tencent.smtt.export.external.interfaces.JsPromptResult
import com.tencent.smtt.export.external.interfaces.JsResult
import com.tencent.smtt.export.external.interfaces.WebResourceError
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.export.external.interfaces.WebResourceResponse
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
import common.base.core.util.DensityUtil
import lib.common.core.util.JsonUtil
import lib.common.core.util.LogUtil
import common.base.core.util.ResultFactory
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.tencent.smtt.sdk.CookieManager
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import lib.web.bridge.view.BaseWebView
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
class XSWebView : WebView, BaseWebView {
    /**
     * Source of ids for sendNativeMessage; the pre-increment there makes the first id 1, and ids
     * keep growing across page loads.
     */
    private var callbackCounter = 0

    /**
     * Written by disableJavascriptDialogBlock on a bridge thread and read on the main thread by
     * the dialog handlers; when false, alert, confirm and prompt release the page at once and
     * their buttons no longer answer it.
     */
    @Volatile
    var ready = true
    /**
     * Listeners for native-to-page messages keyed by callback id; returnValue removes an entry
     * only when the page reports complete, so one listener can receive several results.
     */
    private val callbacks = mutableMapOf<Int, ResultListener<Any?>>()
    /**
     * Namespace-to-object table used by both dispatch paths; an object added under a null name
     * lands under "", which is the namespace splitApiName gives to a method name without a dot.
     */
    private val jsObjects = mutableMapOf<String, Any>()
    /**
     * Non-null while a newly loaded page has not yet called dsinit, so sendNativeMessage appends
     * here instead of evaluating; null means messages go straight to the page.
     */
    private var pendingMessages: ArrayList<NativeMessage>? = null
    /**
     * First URL passed to loadUrl since creation or the last clearPage; later loads leave it
     * unchanged.
     */
    var initUrl: String = ""
        private set

    private var onLoadListener: WebLoadListener? = null

    private var closeWindowListener: (() -> Boolean)? = null
    /**
     * Single instance, exposed to the page as _dsbridge by initWebView.
     */
    private val innerJavascriptInterface by lazy {
        InnerJavascriptInterface()
    }

    /**
     * Directory handed to setAppCachePath and deleted again by clearCache.
     */
    private val appCacheDirName by lazy {
        context.filesDir.absolutePath + "/webcache"
    }

    private var offlineFindListener: UrlMapper? = null

    /**
     * When false, shouldInterceptRequest skips offlineFindListener and every request goes to the
     * network; initWebView sets it back to true.
     */
    var enableOfflinePackage = true

    /**
     * Set by destroy and by the render-process handler; read only through isDestroyed.
     */
    private var destroyed = false

    /**
     * Runs inside every constructor right after the super call, so both constructors get the same
     * settings.
     */
    init {
        val mWebSettings = settings

        mWebSettings.setJavaScriptEnabled(true)

        mWebSettings.setAllowFileAccess(true)
        mWebSettings.setAppCacheEnabled(true)

        mWebSettings.setDomStorageEnabled(true)
        mWebSettings.setJavaScriptEnabled(true)
        mWebSettings.setLoadWithOverviewMode(true)
        mWebSettings.setAppCachePath(appCacheDirName)
        mWebSettings.setUseWideViewPort(true)
        mWebSettings.setSupportZoom(false)
        mWebSettings.setLoadsImagesAutomatically(true)
        mWebSettings.setTextZoom(100)
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
        mWebSettings.setMixedContentMode(0)
        // Remote debugging of page contents is turned on only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet)

    /**
     * Synchronized with flushPendingMessages, so a message cannot be appended after the queue has
     * been flushed and set to null.
     */
    @Synchronized
    fun <T> sendNativeMessage(
        method: String,
        args: Array<Any>? = null,
        listener: ResultListener<T>? = null
    ) {
        NativeMessage(method, ++callbackCounter, args).let {
            if (listener != null) {
                // Registered before the message is queued or sent, so the page's reply through
                // returnValue finds its listener.
                callbacks[it.getCallbackId()] = listener as ResultListener<Any?>
            }

            // ArrayList.add returns true, so the elvis branch runs only when pendingMessages is
            // null, that is after dsinit; otherwise the message waits in the queue.
            pendingMessages?.add(it) ?: sendQueuedMessage(it)
        }
    }

    /**
     * A null obj is ignored, and a repeated name replaces the earlier object.
     */
    fun addJavascriptObject(obj: Any?, name: String?) {
        val interfaceName = name ?: ""
        if (obj != null) {
            jsObjects[interfaceName] = obj
        }
    }

    /**
     * Headers added to every response served from an offline file; the map is changed in place and
     * also returned.
     */
    private fun addCorsHeaders(headerMap: HashMap<String, String>): HashMap<String, String> {
        headerMap["Access-Control-Allow-Origin"] = "*"
        headerMap["Access-Control-Allow-Headers"] = "*"
        headerMap["Access-Control-Allow-Credentials"] = "true"
        return headerMap
    }

    /**
     * Reads the asset in 1024-byte chunks until read returns no more bytes and decodes it with the
     * platform default charset; an IOException yields an empty script.
     */
    private fun getConsoleJs(): String {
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

    private fun getMWebChromeClient(): WebChromeClient {
        return object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                onLoadListener?.onProgress(newProgress)
            }

            override fun onJsAlert(
                view: WebView,
                url: String,
                message: String,
                result: JsResult
            ): Boolean {
                // With dialogs disabled the script resumes at once; the dialog still appears, but
                // its button then only dismisses it, because the listener checks ready again.
                if (!ready) {
                    result.confirm()
                }
                // Not cancelable, so the page stays paused until the button confirms the result.
                androidx.appcompat.app.AlertDialog.Builder(context).apply {
                    setMessage(message)
                    setCancelable(false)
                    setPositiveButton(android.R.string.ok) { dialog, _ ->
                        dialog.dismiss()
                        if (ready) {
                            result.confirm()
                        }
                    }
                }.create().show()
                return true
            }

            override fun onJsConfirm(
                view: WebView,
                url: String,
                message: String,
                result: JsResult
            ): Boolean {
                // Released as a confirmation when dialogs are disabled.
                if (!ready) {
                    result.confirm()
                }
                // One listener serves both buttons: positive confirms and negative cancels;
                // nothing is answered while ready is false.
                val listener = DialogInterface.OnClickListener { _, which ->
                    if (ready) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            result.confirm()
                        } else {
                            result.cancel()
                        }
                    }
                }
                val builder = androidx.appcompat.app.AlertDialog.Builder(context)
                builder.apply {
                    setMessage(message)
                    setCancelable(false)
                    setPositiveButton(android.R.string.ok, listener)
                    setNegativeButton(android.R.string.cancel, listener)
                }.show()
                return true
            }

            override fun onJsPrompt(
                view: WebView,
                url: String,
                message: String,
                defaultValue: String?,
                result: JsPromptResult
            ): Boolean {
                // Same early release as onJsConfirm, so the prompt resolves as confirmed.
                if (!ready) {
                    result.confirm()
                }
                val input = EditText(context)
                // The default text is preset with the cursor placed after it.
                input.setText(defaultValue)
                if (defaultValue != null) {
                    input.setSelection(defaultValue.length)
                }
                val scale = context.resources.displayMetrics.density
                // Positive returns the edited text to the page; negative cancels.
                val listener = DialogInterface.OnClickListener { _, which ->
                    if (ready) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            result.confirm(input.text.toString())
                        } else {
                            result.cancel()
                        }
                    }
                }
                val builder = androidx.appcompat.app.AlertDialog.Builder(context)
                builder.apply {
                    setTitle(message)
                    setView(input)
                    setCancelable(false)
                    setPositiveButton(android.R.string.ok, listener)
                    setNegativeButton(android.R.string.cancel, listener)
                }.show()
                // Layout parameters are applied after show(), and sizes are scaled from dp by
                // density: at density 2 this gives 32 px side margins, 30 px padding and 20 px
                // left padding.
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

    private fun getMWebClient(): WebViewClient {
        return object : WebViewClient() {
            /**
             * Shared by the callbacks below to tell a finished final page from one replaced by a
             * redirect: loading goes false once a page has started, and a URL override arriving
             * while loading is false sets redirected.
             */
            private var loading = true
            private var redirected = false
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                return overrideUrl(request?.url?.toString() ?: "")
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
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
                // Any other URL is left to the WebView; if a page has already started, it counts
                // as a redirect, so the next onPageFinished is not reported.
                if (!loading) {
                    redirected = true
                }
                loading = false
                return false
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                super.onReceivedError(view, request, error)
                // Only failures of the main document reach onLoadError; subresource errors are
                // ignored.
                if (request.isForMainFrame()) {
                    onLoadListener?.onLoadError(error.getDescription().toString())
                }
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                LogUtil.info("XSWebView onPageStarted url:$url")
                // Cleared here so that an override arriving during this load counts as a redirect.
                loading = false
                onLoadListener?.onLoadStart(url ?: "")
                injectDeviceInfo()
                if (WebViewInitializer.isX5Enabled) {
                    injectVConsole()
                }
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                LogUtil.info("XSWebView onPageFinished url:$url")
                // Example: page A starts, then an override to B sets redirected. A's finish only
                // clears redirected, and B's later finish, with redirected false, sets loading and
                // calls onLoadFinish once.
                if (!redirected) {
                    loading = true
                }
                if (loading && !redirected) {
                    onLoadListener?.onLoadFinish(url)
                } else {
                    redirected = false
                }
            }

            override fun doUpdateVisitedHistory(view: WebView?, url: String?, loadHistory: Boolean) {
                super.doUpdateVisitedHistory(view, url, loadHistory)
                injectDeviceInfo()
                val history = copyBackForwardList()
                for (i in 0 until history.getSize()) {
                    LogUtil.debug("XSWebView history --- " + i + " --- url --- " + history.getItemAtIndex(i).getUrl())
                }
                // When the oldest history entry is a data:text/html or about:blank page, the whole
                // history is cleared, so back navigation cannot return to that blank entry.
                if (history.getSize() > 0) {
                    if (history.getItemAtIndex(0).getUrl().contains("data:text/html") || history.getItemAtIndex(0).getUrl()
                            .contains("about:blank")
                    ) {
                        clearHistory()
                    }
                }
            }

            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest,
            ): WebResourceResponse? {
                // This callback can run off the main thread, which is why the thread is logged.
                LogUtil.debug("XSWebView shouldInterceptRequest thread id: ${Thread.currentThread().id} name: ${Thread.currentThread().name} url:${request.url}")
                if (!enableOfflinePackage) {
                    return super.shouldInterceptRequest(view, request)
                }
                val temp = System.currentTimeMillis()
                // The mapper turns a request URL into a local file path; a null listener or an
                // empty path sends the request to the network. The time the lookup takes is logged
                // as cast.
                val resourceFilePath = offlineFindListener?.map(request.url.toString())
                val cast = System.currentTimeMillis() - temp
                if (TextUtils.isEmpty(resourceFilePath)) {
                    LogUtil.debug("XSWebView shouldInterceptRequest findOfflineResource fail cast:${cast} url:${request.url}")
                    return super.shouldInterceptRequest(view, request)
                }
                LogUtil.debug("XSWebView shouldInterceptRequest findOfflineResource success cast:${cast} url:${request.url}")
                //create response result
                val headerMap = HashMap<String, String>()
                addCorsHeaders(headerMap)
                // The opened stream is handed to the WebView as the response body with status 200,
                // the CORS headers and a MIME type taken from the file extension.
                val fileInputStream = FileInputStream(resourceFilePath)
                val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(resourceFilePath))
                return WebResourceResponse(mimeType, "", 200, "ok", headerMap, fileInputStream)
            }

            @SuppressLint("NewApi")
            override fun onRenderProcessGone(view: WebView?, detail: WebViewClient.RenderProcessGoneDetail): Boolean {
                LogUtil.error("XSWebView onRenderProcessGone start")
                // RenderProcessGoneDetail exists only from Android O, so earlier versions return
                // false.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    return false
                }
                // A render process that ended without crashing leaves this view unusable. The view
                // is flagged destroyed, reported as a load error, taken out of WebViewPool and
                // destroyed, and returning true tells the WebView the app has handled it.
                if (!detail.didCrash()) {
                    LogUtil.error("XSWebView onRenderProcessGone did no crash")
                    setDestroy(true)
                    onLoadListener?.onLoadError("页面渲染异常~\n请退出后重试")
                    WebViewPool.removeFromPools(this@XSWebView)
                    // 强制销毁
                    destroy()
                    return true
                }
                // A real crash is passed on to the default handling.
                LogUtil.error("XSWebView onRenderProcessGone did crash")
                return super.onRenderProcessGone(view, detail)
            }
        }
    }

    private fun injectDeviceInfo() {
        // The status bar height is measured in pixels and converted with DensityUtil.px2dp before
        // the page receives it as window.deviceInfo.statusBarHeight; it is injected on every page
        // start and every history update.
        val statusBarHeight = DensityUtil.px2dp(com.gyf.immersionbar.ImmersionBar.getStatusBarHeight(context), context)
        val scriptMap = mapOf<String, Any?>("statusBarHeight" to statusBarHeight)
        evaluateJavascript("window.deviceInfo = " + JsonUtil.toJson(scriptMap), null)
    }

    /**
     * Must run before the first load, because it installs both clients and the bridge.
     * DsBridgeJavascriptObject is only placed in jsObjects under _dsb and is reached through call,
     * while InnerJavascriptInterface is the object the page actually sees.
     */
    fun initWebView() {

        val startAt = System.currentTimeMillis()
        setWebChromeClient(getMWebChromeClient())
        setWebViewClient(getMWebClient())
        addJavascriptObject(DsBridgeJavascriptObject(), "_dsb")
        addJavascriptInterface(innerJavascriptInterface, "_dsbridge")
        // XsApi is removed again by release.
        addJavascriptInterface(true, "XsApi")
        clearHistory()
        enableOfflinePackage = true
        LogUtil.debug("XSWebView doInit cast:${System.currentTimeMillis() - startAt}")
    }

    fun injectVConsole() {
        // The VConsole constructor is evaluated only in the callback, after the library script has
        // run.
        evaluateJavascript(getConsoleJs()) {
            evaluateJavascript("new VConsole();", null)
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

    /**
     * Resets initUrl so the next loadUrl records a new one, and replaces the page with empty HTML.
     */
    fun clearPage() {
        initUrl = ""
        loadDataWithBaseURL(null, "", "text/html", "utf-8", null)
    }

    /**
     * Prepares the view for reuse or destruction. It empties the page, drops registered objects,
     * interfaces, clients, the load listener and queued messages, wipes cache and cookies through
     * clearCache, and detaches the view from its parent. Listeners in callbacks,
     * closeWindowListener and offlineFindListener are kept.
     */
    fun release() {
        clearPage()
        jsObjects.clear()
        removeJavascriptInterface("XsApi")
        removeJavascriptInterface("_dsbridge")
        setWebChromeClient(null)
        setWebViewClient(null)
        onLoadListener = null
        pendingMessages?.clear()
        clearCache(false)
        clearHistory()
        (parent as? ViewGroup)?.removeView(this)
    }

    /**
     * Every evaluation, including ones started from bridge threads, runs on the main thread.
     */
    override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
        runOnMainThread {
            LogUtil.info("XSWebView evaluateJavascript:$script")
            super.evaluateJavascript(script, resultCallback)
        }
    }

    /**
     * Adapts the Kotlin callback to the SDK's ValueCallback; a null callback stays null.
     */
    override fun executeJavascript(js: String, callback: ((String) -> Unit)?) =
        evaluateJavascript(js, callback?.let { ValueCallback<String> { value -> it(value) } })

    /**
     * javascript: URLs run in the current page and keep its queue state. Any other URL starts a
     * new page, so a fresh pendingMessages list buffers native messages until that page calls
     * dsinit, and anything still queued is dropped.
     */
    override fun loadUrl(url: String?) {
        if (initUrl.isBlank()) {
            initUrl = url ?: ""
        }
        runOnMainThread {
            if (url != null && url.startsWith("javascript:")) {
                super.loadUrl(url)
            } else {
                pendingMessages = ArrayList()
                super.loadUrl(url)
            }
        }
    }

    /**
     * Same as loadUrl(url), but forwards the extra headers.
     */
    override fun loadUrl(url: String?, additionalHttpHeaders: Map<String, String>?) {
        if (initUrl.isBlank()) {
            initUrl = url ?: ""
        }
        runOnMainThread {
            if (url != null && url.startsWith("javascript:")) {
                super.loadUrl(url, additionalHttpHeaders)
            } else {
                pendingMessages = ArrayList()
                super.loadUrl(url, additionalHttpHeaders)
            }
        }
    }

    /**
     * release runs first while the view is still usable, and the flag is set before the SDK
     * destroys the view.
     */
    override fun destroy() {
        LogUtil.warn("XSWebView destroy $this")
        release()
        destroyed = true
        super.destroy()
    }

    /**
     * A reload also restarts buffering until the page calls dsinit again.
     */
    override fun reload() {
        runOnMainThread {
            pendingMessages = ArrayList()
            super.reload()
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
                                // An intercepted call never reaches the native method; otherwise
                                // the call is dispatched and the monitor is told it finished.
                                if (handleIntercept(parsedMessage)) return
                                dispatchJsCall(methodName, argStr)
                                JsBridgeMonitor.instance.invokeListener?.onInvokedFinished(parsedMessage, this@XSWebView)
                            }
                        })
                    ""
                }
            }
        }

        /**
         * A message counts as intercepted only when blockState is exactly "intercept"; a non-blank
         * blockArg is sent to the page as the final result for the message's guid, and a blank one
         * sends nothing.
         */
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

        /**
         * argStr is expected to be JSON holding the callback stub name in _dscbstub and the
         * arguments in data. On success the native method's return string goes back to call; each
         * failure branch returns from inside onFailure with its own result string.
         */
        private fun dispatchJsCall(
            methodName: String,
            argStr: String
        ): String {
            var callbackName: String? = null
            return runCatching {
                val json = JSONObject(argStr)
                // optString yields an empty string when the key is missing.
                callbackName = json.optString("_dscbstub")
                invokeNativeMethod(
                    methodName, json.optString("data"), callbackName
                )
            }.onFailure { exception ->
                when (exception) {
                    is JsBridgeException -> {
                        // Example: an unknown namespace throws code -2 with "component not
                        // register", which becomes a fail result serialized by resultToJson.
                        val resultJson = resultToJson(exception.let {
                            createFailResult(it.code, it.detail)
                        })
                        // A method no native API takes (-2, -3) goes to the monitor's unhandled hook,
                        // which answers the page.
                        val monitor = JsBridgeMonitor.instance.invokeListener
                        if (exception.code != -1 && monitor != null) {
                            monitor.onUnhandledJsMethodInvoked(JsMessage(methodName.trim(), argStr), this@XSWebView,
                                object : JsBridgeMonitor.ResultCallback {
                                    override fun onResult(result: String, parsedMessage: JsMessage) {
                                        if (!handleIntercept(parsedMessage)) sendCallbackResult(callbackName, objectToJson(result), true)
                                    }
                                })
                            return ""
                        }
                        // Parameter and invocation errors (-1), and any code when no monitor is
                        // registered, go straight back to the page's callback.
                        sendCallbackResult(callbackName, resultJson, true)
                        return resultJson
                    }
                    else -> {
                        // Other exceptions, such as argStr not being JSON, answer with
                        // ResultFactory's default result; if parsing failed before callbackName
                        // was set, nothing is sent.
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
        var json = JsonObject()
        // An empty argument string leaves the parameter as an empty JsonObject.
        if (!TextUtils.isEmpty(argStr)) {
            try {
                json = JsonParser.parseString(argStr).getAsJsonObject()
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
            // Only the name is compared, so with overloads the first match returned by getMethods
            // is used.
            val method = javaClass.methods.firstOrNull {
                it.name == name
            } ?: throw JsBridgeException(-3, "api not found")
            if (!method.isAnnotationPresent(JavascriptInterface::class.java)) {
                throw JsBridgeException(-3, "api not found")
            }

            // @ApiMethod marks a synchronous method whose return value is the result; without it
            // the method answers through the ResultCallback and the call returns "".
            val interact = method.isAnnotationPresent(ApiMethod::class.java)

            // Each result is sent as final, so the page's callback is deleted after the first
            // onResult.
            val listener = object : ResultCallback<Any?> {
                override fun onResult(data: Any?) {
                    sendResult(data, true)
                }

                private fun sendResult(data: Any?, completed: Boolean) {
                    val dataStr = objectToJson(data)
                    sendCallbackResult(callbackId, dataStr, completed)
                }
            }

            // Arguments are chosen by declared parameter type: JsonObject gets the parsed
            // arguments, ResultCallback gets the listener, and anything else gets null. Example:
            // getInfo(JsonObject, ResultCallback) receives both.
            val params = method.parameterTypes.map {
                when (it) {
                    JsonObject::class.java -> json
                    ResultCallback::class.java -> listener
                    else -> null
                }
            }.toTypedArray()
            // Access checks are lifted so that public methods of non-public classes can be
            // invoked.
            method.isAccessible = true
            runCatching {
                if (interact) {
                    // This return leaves invokeNativeMethod directly, because runCatching is
                    // inline.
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

    /**
     * One native-to-page message. toString gives {"method","callbackId","data"}, where data holds
     * the arguments as JSON array text: args [1, "a"] give the string [1,"a"] inside the outer
     * object.
     */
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
            // A null args array becomes an empty list, so data is "[]".
            val dataJsons = (args ?: arrayOf()).toList()
            data = JSONArray(dataJsons).toString()
        }
    }

    /**
     * Built-in bridge functions registered under the _dsb namespace. The page reaches them through
     * call and invokeBridgeMethod, which passes the org.json data value, hence the casts to
     * JSONObject.
     */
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
            // The close listener decides on the main thread, and back is pressed only when it
            // returns true.
            runOnMainThread {
                val listener = closeWindowListener
                if (listener != null) {
                    val closed = listener()
                    if (closed && context is Activity) {
                        (context as Activity).onBackPressed()
                    }
                    // the screens' pooled views sit in a MutableContextWrapper around the activity
                    if (closed) ((context as? MutableContextWrapper)?.baseContext as? Activity)?.onBackPressed()
                }
            }
            // The close happens later on the main thread, so the page gets null at once.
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
    override fun clearCache(includeDiskFiles: Boolean) {
        // Besides the SDK cache, this removes every cookie, two WebView databases, the app cache
        // directory and the webviewCache folder under cacheDir. release calls it, so every release
        // wipes them all.
        super.clearCache(includeDiskFiles)
        CookieManager.getInstance().removeAllCookies(null)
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

    /**
     * Depth first: children are removed before their directory, and a null listing is treated as
     * empty.
     */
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
        // data is serialized first and stored as a string, so the envelope carries it as JSON
        // text; the page callback, which receives only .data, gets that text.
        val responseData: MutableMap<String, Any?> = HashMap()
        responseData["code"] = 0
        responseData["data"] = JsonUtil.toJson(data)
        return JsonUtil.toJson(responseData)
    }

    /**
     * Same envelope as objectToJson, built for a BaseResult.
     */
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

    /**
     * Example: id dscb3 with completed true evaluates dscb3({...}.data);delete window.dscb3, which
     * calls the global function with the data field and then removes it; a null id sends nothing.
     */
    private fun sendCallbackResult(callbackId: String?, data: String, completed: Boolean) {
        if (callbackId != null) {
            var js = String.format("%s(%s.data);", callbackId, data)
            if (completed) {
                js += ("delete window." + callbackId)
            }
            evaluateJavascript(js, null)
        }
    }

    private fun sendQueuedMessage(msg: NativeMessage) {
        // The page's window._handleMessageFromNative receives the object produced by
        // NativeMessage.toString.
        val js = String.format("window._handleMessageFromNative(%s)", msg.toString())
        evaluateJavascript(js, null)
    }

    @Synchronized
    private fun flushPendingMessages() {
        pendingMessages?.forEach {
            sendQueuedMessage(it)
        }
        pendingMessages = null
    }

    /**
     * Used for the _dsb namespace. It prefers an async signature (Any, ResultCallback) and falls
     * back to a sync one (Any). A missing object, bad JSON, a missing or unannotated method, or an
     * exception all return {"code":-1}. A sync call returns {"code":0,"data":ret}, and an async
     * call hands the method a JsCallback bound to the _dscbstub name.
     */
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
                        // arg stays null when data is absent.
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
                // DsBridgeJavascriptObject is a private class, so access checks are lifted before
                // its public methods are invoked.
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
        // Splits at the first dot only: "a.b.c" gives ["a", "b.c"], and a name without a dot gives
        // ["", name].
        val index = methodName.indexOf('.')
        if (index != -1) {
            val namespace = methodName.substring(0, index)
            return arrayOf(namespace, methodName.substring(index + 1))
        }
        return arrayOf("", methodName)
    }

    private fun runOnMainThread(action: Runnable) {
        // Runs inline when already on the main looper, so main-thread callers keep their order;
        // otherwise the action is posted to mainHandler.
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
