/*
 * Second part of the Q-and-above window setup: the system adds no contrast scrim behind the
 * transparent bars.
 */
package compat

import android.view.Window

object WindowCompatApi29Extra {
    fun applyExtra(window: Window) {
        window.isStatusBarContrastEnforced = false
        window.isNavigationBarContrastEnforced = false
    }
}
