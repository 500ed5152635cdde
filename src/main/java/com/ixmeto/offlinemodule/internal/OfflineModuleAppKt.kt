@file:JvmName("OfflineModuleAppKt")

package com.ixmeto.offlinemodule.internal

import android.app.Application
import android.content.Context

/**
 * These are set in OfflineModuleApp.initialize. Reading them earlier throws
 * UninitializedPropertyAccessException.
 */
lateinit var application: Application

lateinit var applicationContext: Context

lateinit var appVersion: String
