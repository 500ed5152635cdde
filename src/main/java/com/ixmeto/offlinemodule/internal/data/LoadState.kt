/*
 * Four load states share mutable progress and progressDesc fields, which start at 0.0 and null and
 * are set on each instance after it is made.
 */
package com.ixmeto.offlinemodule.internal.data

/**
 * Not data classes: every state is a distinct instance, so a state flow passes equal states on.
 */
sealed class LoadState {
    var progress: Double = 0.0
    var progressDesc: String? = null

    class IDLE : LoadState()
    class LOADING : LoadState()
    class Succeed : LoadState()
    class Failed : LoadState()
}
