/*
 * Connects a Flutter engine to native WebView, PDF and home screens. On engine attach it sets up
 * the Flutter-to-native dispatcher, the native-to-Flutter channel, the callback channel and a
 * JsBridgeMonitor; on activity attach it records the Flutter activity, registers two local
 * broadcast receivers and initializes the WebView layer. The receivers pass activity and
 * permission results into the Flutter activity's "delegate" object through reflection. JS messages
 * waiting for a Flutter answer are stored under a randomId by registerFlutterCallback and taken
 * out when an InterceptorApi callback reports that id.
 */
package com.ixmeto.xs_webview_plugin

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import lib.common.core.util.LogUtil

import com.ixmeto.webview.activity.WebViewActivity
import com.ixmeto.webview.WebViewInitializer
import com.ixmeto.webview.bridge.JsBridgeMonitor
import com.ixmeto.webview.bridge.JsMessage
import com.ixmeto.xs_webview_plugin.adapter.interface_.SimpleLifecycleObserver
import com.ixmeto.xs_webview_plugin.core.Communicator
import com.ixmeto.xs_webview_plugin.core.FlutterBridge
import com.ixmeto.xs_webview_plugin.core.FlutterLifeCycle
import com.ixmeto.xs_webview_plugin.core.FlutterMethodDispatcher
import com.ixmeto.xs_webview_plugin.core.WebViewActivityLifecycleMonitor
import com.ixmeto.xs_webview_plugin.utils.ReflectUtil

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

import org.json.JSONObject

public class XsWebviewPlugin: FlutterPlugin, Communicator.PluginApi, Communicator.InterceptorApi, ActivityAware {

  /**
   * Set in onAttachedToEngine, which Flutter runs before onAttachedToActivity, so
   * onAttachedToActivity can use it.
   */
  private lateinit var applicationContext: Context
  /**
   * Written on activity attach and on every activity resume, so it follows the most recently
   * resumed activity. The navigate methods check isInitialized before using it.
   */
  private lateinit var topActivity: Activity
  lateinit var nativeCall: Communicator.NativeCall
    private set

  /**
   * Paired with jsMessageMap by randomId. Both maps are written together in
   * registerFlutterCallback and emptied together in onJsMethodInvoked.
   */
  private val flutterCallbackMap: MutableMap<String, FlutterBridge.FlutterCallback> = LinkedHashMap()
  private val jsMessageMap: MutableMap<String, JsMessage> = LinkedHashMap()

  companion object {
    // Companion flags are shared by every plugin instance. A second engine or plugin instance
    // therefore does not register the receivers or the lifecycle observer again.
    private var hasRegisterLocalReceiver = false
    private var hasRegisterLifecycleObserver = false
  }

  /**ActivityAware的接口***********************************/
  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    LogUtil.i("LifeCycle#onAttachedToActivity")
    FlutterLifeCycle.get().attachFlutterActivity(binding.activity)
    FlutterLifeCycle.get().addActivity(binding.activity)
    topActivity = binding.activity

    // The flag is set only after both receivers register. If either step throws, it stays false
    // and the next activity attach tries again.
    if (!hasRegisterLocalReceiver) {
      try {
        val updateRwReceiver = UpdateRwBroadcastReceiver()
        // The sender must broadcast this exact action string through LocalBroadcastManager for
        // updateRwReceiver to get it.
        val myIntentFilter = IntentFilter("com.ixmeto.action.localBoradcast")

        LocalBroadcastManager.getInstance(topActivity).registerReceiver(
          updateRwReceiver,
          myIntentFilter
        )

        val requestPermissionReceiver = RequestPermissionResultReceiver()
        val requestPermissionFilter = IntentFilter("com.ixmeto.action.localBoradcast.requestPermission")
        LocalBroadcastManager.getInstance(topActivity).registerReceiver(
          requestPermissionReceiver,
          requestPermissionFilter
        )
        hasRegisterLocalReceiver = true
      } catch (e: Exception) {
        e.printStackTrace()
        Log.e("XsWebviewPlugin", e.message.toString())
      }
    }

    // This replaces the monitor installed in onAttachedToEngine with one tied to WebView activity
    // lifecycle.
    JsBridgeMonitor.instance.setMonitor(WebViewActivityLifecycleMonitor())
    WebViewInitializer.init(applicationContext, false)
  }

  override fun onDetachedFromActivityForConfigChanges() { }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) { }

  override fun onDetachedFromActivity() {
    LogUtil.i("LifeCycle#onDetachedFromActivity")
    FlutterLifeCycle.get().detachFlutterActivity()
  }

  /**FlutterPlugin的两个接口***********************************/
  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    LogUtil.i("LifeCycle#onAttachedToEngine")
    this@XsWebviewPlugin.applicationContext = flutterPluginBinding.applicationContext
    // The cast depends on the binding's applicationContext being the Application.
    if (!hasRegisterLifecycleObserver) {
      (this@XsWebviewPlugin.applicationContext as Application).registerActivityLifecycleCallbacks(
        LifecycleObserver()
      )
      hasRegisterLifecycleObserver = true
    }

    Communicator.FlutterCall().apply {
      // Flutter method calls reaching this messenger are routed by a dispatcher built around this
      // plugin, which gives the dispatcher access to the PluginApi navigation methods.
      setup(flutterPluginBinding.binaryMessenger, FlutterMethodDispatcher.construct(this@XsWebviewPlugin))
    }
    // Holds the channel used to call into Flutter; it is valid only after engine attach.
    nativeCall = Communicator.NativeCall(flutterPluginBinding.binaryMessenger)
    //注册Flutter的回调接口，用来接收H5交互中返回的参数
    Communicator.FlutterCallback().apply {
      setup(flutterPluginBinding.binaryMessenger, this@XsWebviewPlugin)
    }
    //持有FlutterEngine引用
    FlutterBridge.instance().setFlutterEngine(flutterPluginBinding.flutterEngine)
    //创建JsBridgeMonitor
    FlutterLifeCycle.get().constructJsBridgeMonitor()
    //注册JsBridgeMonitor
    JsBridgeMonitor.instance.setMonitor(FlutterLifeCycle.get().currentJsBridgeMonitor())
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    LogUtil.i("LifeCycle#onDetachedFromEngine")
    //通过反射获取当前FlutterActivity的FlutterEngine
    val flutterEngine = ReflectUtil.invokeGetFlutterEngineMethod(FlutterLifeCycle.get().flutterActivity(), "getFlutterEngine") as FlutterEngine?
    LogUtil.i("flutterEngine = $flutterEngine")
    // If the current Flutter activity still exposes an engine, the bridge is pointed at it so
    // later calls skip the engine being detached.
    if (flutterEngine != null) {
      FlutterBridge.instance().setFlutterEngine(flutterEngine)
    }

    // The monitor is dropped from FlutterLifeCycle and then reinstalled as the current one, so
    // JsBridgeMonitor follows whatever FlutterLifeCycle now holds.
    FlutterLifeCycle.get().detachJsBridgeMonitor()
    JsBridgeMonitor.instance.setMonitor(FlutterLifeCycle.get().currentJsBridgeMonitor())
  }

  /**InterceptorApi的接口***********************************/
  override fun onJsMethodInvoked(randomId: String, result: String?) {
    // Both entries are removed before the null check, so an id is used up even when result or
    // message is missing. An unknown id gives two nulls and only logs.
    val jsMessage = jsMessageMap.remove(randomId)
    val flutterCallback = flutterCallbackMap.remove(randomId)

    if (result != null && jsMessage != null) {
      // When no callback was stored for the id but a message was, nothing is invoked and nothing
      // is logged.
      flutterCallback?.onGetFlutterResult(result, jsMessage)
    } else {
      LogUtil.e("从拦截器回调到原生层异常，result = $result, jsMessage = $jsMessage")
    }
  }

  override fun onJsMethodInvokeFinished(randomId: String, result: String?) {
    // All three interceptor outcomes share the same lookup-and-deliver path.
    onJsMethodInvoked(randomId, result)
  }

  override fun onUnhandledJsMethodInvoked(randomId: String, result: String?) {
    onJsMethodInvoked(randomId, result)
  }

  /**PluginApi的接口***********************************/
  override fun getTopActivity(): Activity? {
    // Reads FlutterLifeCycle's tracked activity rather than the topActivity field.
    return FlutterLifeCycle.get().topActivity()
  }

  override fun navigateToHomePage(page: Int) {
    // Prefers an activity context. With neither context set, the call does nothing.
    if (this::topActivity.isInitialized) {
      HomeActivity.navigate(topActivity, page)
    } else if (this::applicationContext.isInitialized) {
      HomeActivity.navigate(applicationContext, page)
    }
  }

  override fun navigateToPdfPage(url: String) {
    if (this::topActivity.isInitialized) {
      PdfActivity.navigate(url, topActivity)
    } else if (this::applicationContext.isInitialized) {
      PdfActivity.navigate(url, applicationContext)
    }
  }

  override fun navigateToWebViewPage(
    url: String,
    pageConfig: WebViewActivity.PageConfig,
    result: (String) -> Unit
  ) {
    if (this::topActivity.isInitialized) {
      // The result arrives when the WebView activity finishes. Its "key_finish_with_params" extra
      // is passed on, or "" when there is no data.
      WebViewActivity.navigate(topActivity, url, pageConfig)?.subscribe { activityResult ->
        val onFinishMap = activityResult.data?.getStringExtra("key_finish_with_params") ?: ""
        result.invoke(onFinishMap)
      }
    } else if (this::applicationContext.isInitialized) {
      // Without an activity the screen's result cannot be observed. The caller immediately gets
      // {"success":true} no matter what the page later does.
      WebViewActivity.navigate(applicationContext, url, pageConfig)
      val sucResultJson = JSONObject().apply {
        put("success", true)
      }
      result.invoke(sucResultJson.toString())
    }
  }

  inner class UpdateRwBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
      try {
        LogUtil.i("收到UpdateRwBroadcastReceiver事件")
        // A missing extra reads as 0. A null intent makes these values null.
        val requestCode = intent?.getIntExtra("request_code", 0)
        val resultCode = intent?.getIntExtra("result_code", 0)
        val resultData = intent?.getParcelableExtra<Intent>("result_data")
        LogUtil.i("UpdateRwBroadcastReceiver: requestCode = $requestCode, resultCode = $resultCode, data = $resultData")
        val flutterActivity = FlutterLifeCycle.get().flutterActivity()
        // Reads the "delegate" field declared on a superclass of the Flutter activity and calls
        // its onActivityResult, so a result received elsewhere reaches Flutter's plugins.
        val delegateField = ReflectUtil.getParentDeclaredField(flutterActivity, "delegate")
        ReflectUtil.invokeOnActivityResultMethod(delegateField, "onActivityResult", requestCode, resultCode, resultData)
      } catch (e: Exception) {
        e.printStackTrace()
        LogUtil.e(e.message.toString())
      }

    }
  }

  inner class RequestPermissionResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
      try {
        LogUtil.i("收到RequestPermissionResultReceiver事件")
        val requestCode = intent?.getIntExtra("request_code", 0)
        val permissions = intent?.getStringArrayExtra("result_permissions")
        val grantResults = intent?.getIntArrayExtra("result_grants")
        LogUtil.i("UpdateRwBroadcastReceiver: requestCode = $requestCode, permissions = ${permissions}, grantResults = ${grantResults}")

        val delegateField = ReflectUtil.getParentDeclaredField(FlutterLifeCycle.get().flutterActivity(), "delegate")
        // getDeclaredMethod searches only the delegate's own runtime class, not its superclasses.
        // A method declared higher up throws here and ends up in the catch.
        val onRequestPermissionsResultMethod = delegateField.javaClass.getDeclaredMethod("onRequestPermissionsResult", Int::class.java, Array<String>::class.java, IntArray::class.java)
        onRequestPermissionsResultMethod.isAccessible = true
        onRequestPermissionsResultMethod.invoke(delegateField, requestCode, permissions, grantResults)
      } catch (e: Exception) {
        e.printStackTrace()
        LogUtil.e(e.message.toString())
      }

    }
  }

  inner class LifecycleObserver: SimpleLifecycleObserver() {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
      super.onActivityCreated(activity, savedInstanceState)
      // Flutter activities are skipped because onAttachedToActivity already adds them.
      if (activity !is FlutterActivity) {
        FlutterLifeCycle.get().addActivity(activity)
      }
    }

    override fun onActivityResumed(activity: Activity) {
      // Every resumed activity, Flutter or not, becomes the navigation target.
      this@XsWebviewPlugin.topActivity = activity
    }

    override fun onActivityDestroyed(activity: Activity) {
      super.onActivityDestroyed(activity)
      // Keeps FlutterLifeCycle's list from holding destroyed activities.
      FlutterLifeCycle.get().removeActivity(activity)
    }
  }

  /**
   * Must run before the interceptor reports this randomId, or the answer is dropped. Registering
   * the same id again overwrites both the message and the callback.
   */
  fun registerFlutterCallback(
    randomId: String,
    jsMessage: JsMessage,
    flutterCallback: FlutterBridge.FlutterCallback
  ) {
    LogUtil.i("registerFlutterCallback")
    flutterCallbackMap[randomId] = flutterCallback
    jsMessageMap[randomId] = jsMessage
  }

}
