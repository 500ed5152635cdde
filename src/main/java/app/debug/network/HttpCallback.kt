package app.debug.network

/**
 *Description: HttpCallBack
 */
interface HttpCallback<T> {
    /**
     * VersionChecker only calls this with a parsed, non-null response.
     */
    fun onSuccess(data: T?)
    /**
     * Called for transport errors and for non-200 status codes.
     */
    fun onFailure(e: Exception?)
}
