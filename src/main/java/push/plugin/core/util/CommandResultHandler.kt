/*
 * Turns each push command result into one debug line through LogUtil. The line reaches logcat
 * under the tag "LogUtil" and stays in the entries queryLogs returns. The alias and tag results
 * log their code and sn; feedback logs its result, taskId and actionId.
 */
package push.plugin.core.util

import android.content.Context
import com.igexin.sdk.message.BindAliasCmdMessage
import com.igexin.sdk.message.FeedbackCmdMessage
import com.igexin.sdk.message.SetTagCmdMessage
import com.igexin.sdk.message.UnBindAliasCmdMessage
import lib.common.core.util.LogUtil as LogUtils

/** Logs the results of the push SDK's commands. */
object CommandResultHandler {
    fun handleSetTagResult(context: Context, msg: SetTagCmdMessage) {
        LogUtils.d("setTag result: code = ${msg.code}, sn = ${msg.sn}")
    }

    fun handleBindAliasResult(context: Context, msg: BindAliasCmdMessage) {
        LogUtils.d("bindAlias result: code = ${msg.code}, sn = ${msg.sn}")
    }

    fun handleUnbindAliasResult(context: Context, msg: UnBindAliasCmdMessage) {
        LogUtils.d("unbindAlias result: code = ${msg.code}, sn = ${msg.sn}")
    }

    fun handleFeedbackResult(msg: FeedbackCmdMessage) {
        LogUtils.d("feedback result: result = ${msg.result}, taskId = ${msg.taskId}, actionId = ${msg.actionId}")
    }
}
