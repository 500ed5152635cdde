/*
 * Serves a Flutter method channel named "xs_upgrade_plugin" for an in-app update flow. It reports
 * the app's package and version, shows download progress in a system notification, hands a
 * downloaded APK to the package installer and returns the app's external files directory as a
 * download location. Every channel method and the notification setup use the activity captured in
 * onAttachedToActivity, so calls must arrive after the plugin is attached to an activity. Progress
 * updates pass through refreshProgress, which throttles refreshes. updateNotification then
 * rebuilds the text and bar on the single builder created in setupNotification.
 */
package app.plugins.upgrade

import android.annotation.TargetApi
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Build
import android.os.Build.VERSION
import android.os.Build.VERSION_CODES
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.File

// flutter register plugin support embedding v2

class UpgradePlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    private lateinit var channel: MethodChannel
    /**
     * The id is fixed, so every notify call replaces the same notification instead of adding a new
     * one.
     */
    private val notificationId = 9908789
    private lateinit var notificationManager: NotificationManager
    private lateinit var notificationBuilder: NotificationCompat.Builder
    private lateinit var activity: Activity
    /**
     * Last percentage received from Dart and read by updateNotification; a value of 100 switches
     * the notification to its finished state.
     */
    private var progress = 0
    /**
     * Epoch milliseconds of the last shown update. A value of 0 makes the next refreshProgress
     * always notify.
     */
    private var lastNotifyTime: Long = 0

    private fun getAppInfo(result: Result) {
        val packageInfo: PackageInfo =
            activity.packageManager.getPackageInfo(activity.packageName, 0)
        val hashMap = HashMap<String, String>()
        hashMap["packageName"] = packageInfo.packageName
        hashMap["versionName"] = packageInfo.versionName
        hashMap["versionCode"] = packageInfo.versionCode.toString()
        result.success(hashMap)
    }

    private fun setupNotification() {
        // Tapping the notification reopens the current activity's class through a PendingIntent
        // with request code 1. FLAG_UPDATE_CURRENT refreshes an existing intent with that code.
        val resultIntent = Intent(activity, activity.javaClass)
        val pending =  PendingIntent.getActivity(
            activity, 1, resultIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        notificationManager =
            activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel id "XsUpgrade" must match the one created in createNotificationChannel for
        // the notification to show on API 26 and later. Ongoing keeps it from being swiped away,
        // and only-alert-once keeps repeated updates silent.
        notificationBuilder =
            NotificationCompat.Builder(activity, "XsUpgrade")
                .setSmallIcon(R.mipmap.ic_notify_download)
                .setContentIntent(pending)
                .setChannelId("XsUpgrade")
                .setOngoing(true)
                .setOnlyAlertOnce(true)
        createNotificationChannel()
    }

    private fun updateNotification() {
        Log.e("XsUpgradePlugin", "notifyMsg")
        val appInfo =
            activity.packageManager.getApplicationInfo(activity.packageName, 0)
        val appName = appInfo.loadLabel(activity.packageManager)
        // At 100 the bar is removed with setProgress(0, 0, false) and the completion text is
        // shown. Any other value, e.g. 42, draws a 42-of-100 bar and puts the percentage in the
        // text.
        val text = if (progress == 100) {
            notificationBuilder.setProgress(0, 0, false)
            "$appName 下载完成"
        } else {
            notificationBuilder.setProgress(100, progress, false)
            "正在下载 $appName\n当前进度: $progress%"
        }
        notificationBuilder.setContentText(text)
        notificationManager.notify(notificationId, notificationBuilder.build())
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        setupNotification()
    }

    override fun onDetachedFromActivityForConfigChanges() {}

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {}

    override fun onDetachedFromActivity() {}

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
        channel =
            MethodChannel(flutterPluginBinding.binaryMessenger, "xs_upgrade_plugin")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "getAppInfo" -> {
                getAppInfo(result)
            }
            "notifyProgress" -> {
                // A missing progress argument returns from onMethodCall without replying to the
                // call.
                refreshProgress(call.argument<Int>("progress") ?: return)
                result.success(null)
            }
            "install" -> {
                // A missing path argument likewise returns without replying.
                installApk(call.argument<String>("path") ?: return, result)
            }
            "getApkDownloadPath" -> {
                // Falls back to an empty string when getExternalFilesDir returns null, such as
                // when external storage is unavailable.
                result.success(activity.getExternalFilesDir("")?.absolutePath ?: "")
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    private fun installApk(path: String, result: Result) {
        val filePath: File = File(path)
        // A path that does not exist is answered with an error and installs nothing.
        if (!filePath.exists()) {
            result.error("install", "no file at $path", null)
            return
        }
        var intent = Intent(Intent.ACTION_VIEW)
        if (VERSION.SDK_INT >= VERSION_CODES.N) {
            val contentUri: Uri =
                FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", filePath)
            // Assigning flags replaces any existing ones before the read grant is added.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive")
            activity.startActivity(intent)
        } else {
            intent.setDataAndType(
                Uri.fromFile(filePath),
                "application/vnd.android.package-archive"
            )
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(intent)
        }
        result.success(null)
    }

    @TargetApi(26)
    private fun createNotificationChannel() {
        if (VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = "XsUpgrade"
            // 用户可以看到的通知渠道的名字.
            val channelName = "示例商城升级通知"
            val importance = NotificationManager.IMPORTANCE_LOW
            val notificationChannel =
                NotificationChannel(channelId, channelName, importance)
            notificationChannel.setShowBadge(false)
            notificationManager.createNotificationChannel(notificationChannel)
        }
    }

    private fun refreshProgress(newProgress: Int) {
        Log.e("XsUpgradePlugin", "refreshProgress:$newProgress")
        progress = newProgress
        val currentTime = System.currentTimeMillis()
        // Updates are shown at most once every 500 ms. Example: an update is shown at t=1000, and
        // a progress of 40 at t=1200 only stores the value. A progress of 100 at t=1300 resets
        // lastNotifyTime to 0 and shows, so the throttle never drops the finished state.
        if ((currentTime - lastNotifyTime) >= 500) {
            lastNotifyTime = currentTime
            updateNotification()
        } else if (newProgress == 100){
            lastNotifyTime = 0
            updateNotification()
        }
    }
}
