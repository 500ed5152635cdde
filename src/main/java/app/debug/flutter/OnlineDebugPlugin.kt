/*
 * Exposes DebugManager to Flutter over one method channel. Each supported method name reads its
 * arguments from a map, calls the matching DebugManager function and answers success with null,
 * while any other name gets notImplemented. Missing or null arguments fall back to empty strings
 * or false, but a value of another type makes its cast throw.
 */
package app.debug.flutter

import app.debug.core.DebugManager
import app.debug.network.Environment
import com.blankj.utilcode.util.GsonUtils
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/** FlutterPlugin·DebugPlugin */
class OnlineDebugPlugin : FlutterPlugin, MethodCallHandler {
    private lateinit var channel: MethodChannel

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
        // Calls reach onMethodCall only between this point and onDetachedFromEngine.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "xs_online_debug_plugin")
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {

        when (call.method) {
            "initPlugin" -> {
                val arguments = call.arguments as Map<*, *>
                val userIdentification =
                    arguments["userIdentification"] as String? ?: ""//用户身份
                val ifRelease = arguments["ifRelease"] as Boolean? ?: false//是否是正式环境
                val ifOpenAutoUpload = arguments["ifOpenAutoUpload"] as Boolean? ?: false//是否开启回到后台自动上传
                val placeholderField1 = arguments["placeholderField1"] as String? ?: ""//占位字段
                val placeholderField2 = arguments["placeholderField2"] as String? ?: ""//占位字段

                val argsMap = mutableMapOf<String, String>()
                argsMap["userIdentification"] = userIdentification

                // ifRelease true selects RELEASE; false or absent selects UAT.
                val environment = if (ifRelease) Environment.RELEASE else Environment.UAT
                // placeholderField1 and placeholderField2 fill the userId and userName positions
                // of initPlugin, and the JSON built above, e.g. {"userIdentification":"u1"},
                // becomes the gray parameters.
                DebugManager.initPlugin(
                    environment,
                    userIdentification,
                    GsonUtils.toJson(argsMap),
                    ifOpenAutoUpload,
                    placeholderField1,
                    placeholderField2
                )
                result.success(null)
            }
            "setUserInfo" -> {
                val arguments = call.arguments as Map<*, *>
                val userIdentification =
                    arguments["userIdentification"] as String? ?: ""//用户身份ID
                val userId = arguments["userId"] as String? ?: ""//用户ID
                val userName = arguments["userName"] as String? ?: ""//用户名称

                DebugManager.setUserInfo(userIdentification, userId, userName)
                result.success(null)
            }
            "uploadLogFile" -> {
                // The Boolean upload result is dropped; Flutter gets null whether or not debug
                // mode allowed the upload.
                DebugManager.uploadLogFile()
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        // Clearing the handler stops calls on this channel from reaching the plugin after detach.
        channel.setMethodCallHandler(null)
    }
}
