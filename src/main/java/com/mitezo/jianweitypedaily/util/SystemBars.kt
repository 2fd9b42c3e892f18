/*
 * Helpers for drawing an activity edge to edge behind the system bars and padding views so their
 * content clears them. enableEdgeToEdge stops the window from fitting system windows and sets
 * light or dark bar icons. applySystemBarInsets then pads chosen views from the insets delivered
 * afterwards.
 */
package com.mitezo.jianweitypedaily.util

import android.app.Activity
import android.os.Build
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import compat.WindowCompatApi29
import compat.WindowCompatApi29Extra

object SystemBars {

    /**
     * Adds the system bar and display cutout insets to the view's original padding
     * on the chosen edges each time insets are applied.
     */
    fun View.applySystemBarInsets(
        padTop: Boolean = false,
        padBottom: Boolean = false,
        padSides: Boolean = false
    ) {
        // Padding is captured once, at call time, so repeated inset dispatches add to the original
        // values instead of stacking.
        val initialLeft = paddingLeft
        val initialTop = paddingTop
        val initialRight = paddingRight
        val initialBottom = paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(this) { view, windowInsets ->
            val systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
            view.setPadding(
                initialLeft + if (padSides) systemBars.left else 0,
                initialTop + if (padTop) systemBars.top else 0,
                initialRight + if (padSides) systemBars.right else 0,
                initialBottom + if (padBottom) systemBars.bottom else 0
            )
            // The insets are returned unconsumed, so child views still receive them.
            windowInsets
        }
    }

    fun Activity.enableEdgeToEdge(
        lightStatusIcons: Boolean = true,
        lightNavIcons: Boolean = true
    ) {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.isAppearanceLightStatusBars = lightStatusIcons
        controller.isAppearanceLightNavigationBars = lightNavIcons

        // On Q and above, extra window setup from the WindowCompatApi29 helpers runs after the
        // controller changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            WindowCompatApi29.applyPrimary(window)
            WindowCompatApi29Extra.applyExtra(window)
        }
    }
}
