/*
 * Starts an activity and hands its result to a callback, so the caller needs no onActivityResult
 * override. startForResult only prepares an ActivityResultCall. start or subscribe then adds a
 * ResultFragment, which starts the Intent. When its request code comes back, the fragment removes
 * itself and passes on the result code and Intent.
 */
package lib.common.core.util.result

import android.app.Activity
import android.app.Fragment
import android.content.Intent

/** What a started activity returned: its result code and the Intent it set (null if none). */
class ActivityResultData(val resultCode: Int, val data: Intent?)

/** A prepared launch: nothing starts until [start] or [subscribe] is called. */
class ActivityResultCall<T>(private val launch: ((T) -> Unit) -> Unit) {
    /**
     * The result still arrives but goes to an empty callback.
     */
    fun start() = launch {}

    fun subscribe(onResult: (T) -> Unit) = launch(onResult)
}

/**
 * Starts an activity for result from any Activity: a headless fragment added to [activity]
 * starts it and receives the result.
 */
class ActivityResultRequester(private val activity: Activity) {

    fun startForResult(intent: Intent, requestCode: Int) =
        ActivityResultCall<ActivityResultData> { onResult ->
            val fragment = ResultFragment()
            fragment.requestCode = requestCode
            fragment.onResult = onResult
            activity.fragmentManager.beginTransaction().add(fragment, null).commit()
            // Runs the add at once, so the fragment is attached before startActivityForResult,
            // which needs a host.
            activity.fragmentManager.executePendingTransactions()
            fragment.startActivityForResult(intent, requestCode)
        }

    class ResultFragment : Fragment() {
        var requestCode = 0
        var onResult: (ActivityResultData) -> Unit = {}

        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            // Results for other request codes return here untouched.
            if (requestCode != this.requestCode) return
            fragmentManager.beginTransaction().remove(this).commit()
            onResult(ActivityResultData(resultCode, data))
        }
    }
}
