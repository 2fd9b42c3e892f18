/*
 * Launches the app under Robolectric and checks the start path. The application must be App,
 * SplashActivity must start MainActivity and finish, and the bottom tabs must switch the single
 * visible fragment from home to library to profile. MainActivity is built from the very intent the
 * splash started, so it sees the same launch it would get in the app.
 */
package com.mitezo.jianweitypedaily

import androidx.appcompat.app.AppCompatActivity
import org.robolectric.RuntimeEnvironment
import com.mitezo.jianweitypedaily.ui.main.MainActivity
import com.mitezo.jianweitypedaily.ui.splash.SplashActivity
import com.mitezo.jianweitypedaily.ui.typing.HomeTypingFragment
import com.mitezo.jianweitypedaily.ui.typing.MistakeWorkbookFragment
import com.mitezo.jianweitypedaily.ui.typing.ProfileTypingFragment
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun launcherRunsAppAndLeadsToMainWithItsTabs() {
        // App.onCreate ran to its end: MMKV, the last step but one, is ready.
        assertTrue(RuntimeEnvironment.getApplication() is App)
        MMKV.defaultMMKV()

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertTrue(splash.isFinishing)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // single fails when no fragment or more than one fragment is visible, so each check also
        // proves the other tabs are hidden.
        fun visible(): Any? = main.supportFragmentManager.fragments.single { it.isVisible }
        assertTrue(visible() is HomeTypingFragment)
        main.findViewById<android.view.View>(R.id.tab_library).performClick()
        // Runs pending main-looper work so that the tab's fragment switch has taken effect before
        // the check.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(visible() is MistakeWorkbookFragment)
        main.findViewById<android.view.View>(R.id.tab_mine).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(visible() is ProfileTypingFragment)
        assertTrue(main.findViewById<android.view.View>(R.id.tab_mine).isSelected)
    }
}
