/*
 * Window setup for Android 10 (Q) and above, run by SystemBars.enableEdgeToEdge: transparent
 * status and navigation bars, so content drawn edge to edge shows behind them.
 */
package compat

import android.graphics.Color
import android.view.Window

object WindowCompatApi29 {
    fun applyPrimary(window: Window) {
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
    }
}
