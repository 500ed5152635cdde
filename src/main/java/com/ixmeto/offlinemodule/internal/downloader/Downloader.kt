/*
 * The contract for package downloaders: a download step fed by a Retrofit streaming response, and
 * progress answered through an actor channel of queries.
 */
package com.ixmeto.offlinemodule.internal.downloader

import kotlinx.coroutines.channels.SendChannel
import okhttp3.ResponseBody
import retrofit2.Response

internal interface Downloader {
    /** Answers progress queries. */
    var actor: SendChannel<QueryProgress>

    /** Writes the response's package to the manifest's download file. */
    suspend fun download(response: Response<ResponseBody>)

    /**
     * Reports the downloaded and total byte counts as a Progress.
     */
    suspend fun currentProgress(): Progress
}
