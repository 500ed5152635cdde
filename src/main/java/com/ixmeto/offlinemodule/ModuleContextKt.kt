@file:JvmName("ModuleContextKt")

package com.ixmeto.offlinemodule

import kotlinx.coroutines.CoroutineScope

/**
 * Each call creates a new context. Nothing is cached or shared.
 */
fun OfflineModule.of(coroutineScope: CoroutineScope): ModuleContext = DefaultModuleContext(this, coroutineScope)
