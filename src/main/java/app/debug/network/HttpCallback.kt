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
     * Called for transport errors, for non-200 status codes and for unparseable bodies.
     */
    fun onFailure(e: Exception?)
}
