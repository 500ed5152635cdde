/*
 * Holds process-wide mutable settings shared by DebugManager and VersionChecker. The paths and the
 * package name are computed once, when the object is first used. The other fields keep their
 * defaults until initPlugin overwrites them.
 */
package app.debug.network

import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.PathUtils

/**
 *Description: Debug全局配置
 */
object GlobalConfig {
    var isDebugMode = false    // 客户端调试模式

    val logDir = "${PathUtils.getInternalAppFilesPath()}/xLog"     // 日志文件夹路径
    val logZipPath = "${PathUtils.getInternalAppFilesPath()}/LogCompress.zip"   // 日志压缩包路径

    val appPackageName = AppUtils.getAppPackageName()   //客户端包名
    var environment = Environment.RELEASE   //请求环境
    var userIdentification = ""    //身份
    var userId = ""       //用户id
    var userName = ""     //用户名称

    var currentDialog: DebugDialog? = null // 用于存储当前显示的 DebugDialog

    var isAutoUpload = false // 自动上传日志

    private var timeoutMillis = 5000
}
