/*
 * Inserts an app manifest into the database and logs the outcome, and also provides percentage and
 * URL-scheme helpers.
 */
package com.ixmeto.offlinemodule.internal.utilities

import com.ixmeto.offlinemodule.internal.appVersion
import com.ixmeto.offlinemodule.internal.data.AppDatabase
import com.ixmeto.offlinemodule.internal.data.model.AppManifest
import java.math.BigDecimal
import java.math.RoundingMode

internal fun AppManifest.insert(builtIn: Boolean = false) {
    if (version != appVersion) {
        Logger.d("AppManifest.insert", "insert failed, $version not match $appVersion")
    }
    this.builtIn = builtIn
    // Database errors are caught and logged, so callers never see an exception from this insert.
    val r = runCatching {
        AppDatabase.instance.appManifestDao().insert(this)
    }
    r.onSuccess {
        Logger.d("AppManifest.insert", "insert success, $this")
    }
    r.onFailure { e: Throwable ->
        Logger.d("AppManifest.insert", "insert failed ${e.message}, $this")
    }
}

/**
 * Returns part as a percentage of total, floored to two decimals: part 1 and total 3 give 33.33,
 * and a zero or negative total gives 0.0.
 */
internal fun ratio(part: Long, total: Long): Double {
    if (total <= 0) {
        return 0.0
    }
    return BigDecimal((100.0 * part).toString()).divide(
        BigDecimal((1.0 * total).toString()),
        2,
        RoundingMode.FLOOR
    ).toDouble()
}

internal fun String.withHttpScheme() = startsWith("http://") || startsWith("https://")
