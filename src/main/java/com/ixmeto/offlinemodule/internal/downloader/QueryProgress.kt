/*
 * A query message whose deferred is completed with a Progress, so the sender can await the answer.
 */
package com.ixmeto.offlinemodule.internal.downloader

import kotlinx.coroutines.CompletableDeferred

internal class QueryProgress(val completableDeferred: CompletableDeferred<Progress>)
