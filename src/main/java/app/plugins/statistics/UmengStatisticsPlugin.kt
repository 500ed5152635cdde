/*
 * Bridges a Flutter method channel named "xs_statistics" to the Umeng analytics SDK. Each channel
 * method becomes one MobclickAgent or UMConfigure call, and the answer goes back to Dart through
 * MethodChannel.Result. onAttachedToEngine registers the handler and stores the application
 * context. It also probes the SDK by reflection for onEventObject and records the outcome in
 * sdkCompatible. onMethodCall turns the arguments into a list and dispatches by method name to
 * private handlers, each of which reads positional entries, calls the SDK, logs and replies. Every
 * handler runs inside one try block, so a bad cast or missing index becomes a Result.error tagged
 * "Umeng" rather than a crash.
 */
package app.plugins.statistics

import android.content.Context
import android.os.Build
import android.util.Log
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import com.umeng.commonsdk.statistics.common.DeviceConfig
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import org.json.JSONObject

/**
 * Umeng app使用运营统计
 */
class UmengStatisticsPlugin : FlutterPlugin, MethodCallHandler {
    /**
     * Set true only when the reflection scan in onAttachedToEngine finds onEventObject. When it is
     * false, onMethodCall only logs and still dispatches the call.
     */
    private var sdkCompatible = false
    private lateinit var channel: MethodChannel
    /**
     * Application context taken from the engine binding. It is null until onAttachedToEngine runs,
     * and getAppContext hands that null to the SDK calls if they come earlier.
     */
    private var appContext: Context? = null
    private fun getAppContext(): Context? {
        return appContext
    }

    /**
     * Reads the key from index 0 and the channel from index 2, and leaves index 1 unread. The Dart
     * side must send at least three entries, or the index access throws into the catch in
     * onMethodCall.
     */
    private fun preInit(arguments: List<*>, result: MethodChannel.Result) {
        val initCommon = arguments[0] as String?
        val initChannel = arguments[2] as String?
        val appContext = getAppContext()
        Log.i("UMLog", "context = " + getAppContext() + "initCommon:" + initCommon + "@" + initChannel)
        UMConfigure.preInit(appContext, initCommon, initChannel)
        result.success(true)
    }

    private fun signOffProfile(result: MethodChannel.Result) {
        MobclickAgent.onProfileSignOff()
        Log.i("UMLog", "onProfileSignOff")
        result.success(null)
    }

    /**
     * The user id at index 0 must be a non-null String. A null or any other type fails the cast
     * and is reported as a channel error.
     */
    private fun signInProfile(arguments: List<*>, result: MethodChannel.Result) {
        val userId = arguments[0] as String
        MobclickAgent.onProfileSignIn(userId)
        Log.i("UMLog", "onProfileSignIn:$userId")
        result.success(null)
    }

    private fun setManualPageCollection(result: MethodChannel.Result) {
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.MANUAL)
        Log.i("UMLog", "setPageCollectionModeManual")
        result.success(null)
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "xs_statistics")
        channel.setMethodCallHandler(this)
        this.appContext = flutterPluginBinding.applicationContext

        //检查安卓依赖的友盟SDK是否提供 onEventObject
        val androidDependency: String
        // Scans the declared methods of MobclickAgent for one named onEventObject, and the first
        // match ends the loop. If the class cannot be loaded, the method returns here and skips
        // the setWraperType step below, while the channel handler stays registered.
        try {
            val clazz = Class.forName("com.umeng.analytics.MobclickAgent")
            for (m in clazz.declaredMethods) {
                Log.e("UMLog", "Reflect:$m")
                if ("onEventObject" == m.name) {
                    sdkCompatible = true
                    break
                }
            }
            if (!sdkCompatible) {
                androidDependency = "安卓SDK版本过低，建议升级至8以上"
                Log.e("UMLog", androidDependency)
            } else {
                androidDependency = "安卓依赖版本检查成功"
                Log.e("UMLog", androidDependency)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("UMLog", "SDK版本过低，请升级至8以上$e")
            return
        }

        //检测完成进行
        try {
            // Calls UMConfigure.setWraperType("flutter", "1.0") by reflection with accessibility
            // forced on. A missing or inaccessible method only logs the exception and does not
            // fail the attach.
            val configureClass = Class.forName("com.umeng.commonsdk.UMConfigure")
            val setWraperType = configureClass.getDeclaredMethod("setWraperType", String::class.java, String::class.java)
            setWraperType.isAccessible = true
            setWraperType.invoke(null, "flutter", "1.0")
            Log.i("UMLog", "setWraperType:flutter1.0 success")
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("UMLog", "setWraperType:flutter1.0$e")
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        // Only unhooks the handler; appContext and sdkCompatible keep their values.
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (!sdkCompatible) {
            Log.e("UMLog", "onMethodCall:" + call.method + ":安卓SDK版本过低，请升级至8以上")
        }
        try {
            // Arguments that are not a list become an empty list. Handlers that read index 0 then
            // throw IndexOutOfBoundsException, which the catch below logs and answers as an error.
            val arguments: List<*> = call.arguments as? List<*> ?: ArrayList<String>()
            // Method names map one to one onto handlers, and an unknown name gets notImplemented.
            // getPlatformVersion answers directly, e.g. "Android 13" from Build.VERSION.RELEASE.
            when (call.method) {
                "onKillProcess" -> reportKillProcess(result)
                "init" -> initSdk(arguments, result)
                "preInit" -> preInit(arguments, result)
                "getTestDeviceInfo" -> getDeviceInfo(result)
                "onEvent" -> reportEvent(arguments, result)
                "onProfileSignIn" -> signInProfile(arguments, result)
                "onProfileSignOff" -> signOffProfile(result)
                "setPageCollectionModeAuto" -> setAutoPageCollection(result)
                "setPageCollectionModeManual" -> setManualPageCollection(result)
                "onPageStart" -> reportPageStart(arguments, result)
                "onPageEnd" -> reportPageEnd(arguments, result)
                "reportError" -> reportError(arguments, result)
                "getPlatformVersion" -> result.success("Android " + Build.VERSION.RELEASE)
                else -> result.notImplemented()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("Umeng", "Exception:" + e.message)
            result.error("Umeng", e.message, null)
        }
    }

    /**
     * Uses the same layout as preInit: app key at index 0, channel at index 2, index 1 unused. The
     * device type is fixed to phone and the last argument is passed as null.
     */
    private fun initSdk(arguments: List<*>, result: MethodChannel.Result) {
        val initAppKey = arguments[0] as String?
        val initChannel = arguments[2] as String?
        UMConfigure.init(getAppContext(), initAppKey, initChannel, UMConfigure.DEVICE_TYPE_PHONE, null)
        Log.i("UMLog", "init:$initAppKey@$initChannel")
        result.success(true)
    }

    private fun reportPageStart(arguments: List<*>, result: MethodChannel.Result) {
        val page: String = arguments[0] as String
        MobclickAgent.onPageStart(page)
        Log.i("UMLog", "onPageStart:$page")
        result.success(null)
    }

    private fun reportError(arguments: List<*>, result: MethodChannel.Result) {
        val log = arguments[0] as String
        MobclickAgent.reportError(getAppContext(), log)
        Log.i("UMLog", "reportError:$log")
        result.success(null)
    }

    private fun setAutoPageCollection(result: MethodChannel.Result) {
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)
        Log.i("UMLog", "setPageCollectionModeAuto")
        result.success(null)
    }

    /**
     * Replies with a JSON string holding device_id and mac. With no context, or if a DeviceConfig
     * call throws, the reply holds only what was put so far, down to an empty object "{}".
     */
    private fun getDeviceInfo(result: MethodChannel.Result) {
        val appContext = getAppContext()
        val jsonObject = JSONObject()
        if (appContext != null) {
            try {
                jsonObject.put("device_id", DeviceConfig.getDeviceIdForGeneral(appContext))
                jsonObject.put("mac", DeviceConfig.getMac(appContext))
            } catch (ignored: Exception) {
            }
        }
        result.success(jsonObject.toString())
    }

    private fun reportPageEnd(arguments: List<*>, result: MethodChannel.Result) {
        val page = arguments[0] as String
        MobclickAgent.onPageEnd(page)
        Log.i("UMLog", "onPageEnd:$page")
        result.success(null)
    }

    private fun reportKillProcess(result: MethodChannel.Result) {
        MobclickAgent.onKillProcess(getAppContext())
        Log.i("UMLog", "onKillProcess")
        result.success(null)
    }

    /**
     * The event id at index 0 is required and the map at index 1 is optional, so a one-entry list
     * such as ["share"] sends the event with null parameters. A second entry that is not a Map
     * fails the cast and becomes a channel error.
     */
    private fun reportEvent(arguments: List<*>, result: MethodChannel.Result) {
        val eventId: String = arguments[0] as String
        var parameter: Map<String, Any>? = null
        if (arguments.size > 1) {
            parameter = arguments[1] as Map<String, Any>?
        }
        // Called whether or not the startup probe found this method.
        MobclickAgent.onEventObject(getAppContext(), eventId, parameter)
        if (parameter != null) {
            Log.i("UMLog", "onEventObject:$eventId($parameter)")
        } else {
            Log.i("UMLog", "onEventObject:$eventId")
        }
        result.success(null)
    }
}
