/*
 * Supplies the concrete ModuleContext that the of extension function creates.
 */
package com.ixmeto.offlinemodule

import kotlinx.coroutines.CoroutineScope

internal class DefaultModuleContext(info: OfflineModule, coroutineScope: CoroutineScope) :
    ModuleContext(info, coroutineScope)
