/*
 * Clicks every row of the profile tab and checks where it leads: each page row must start the
 * expected activity, and the system rows must start a settings screen, show a toast or switch to
 * the library tab. open clicks a row, takes the next started Intent from the activity's shadow and
 * builds that activity, so each call checks the newest launch. The saved score and cache file
 * written at the start fix the week words and cache size the tab shows.
 */
package com.mitezo.jianweitypedaily.ui.typing

import android.app.Activity
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.mitezo.jianweitypedaily.R
import com.mitezo.jianweitypedaily.ui.main.MainActivity
import com.mitezo.jianweitypedaily.ui.mine.MineRoutes
import com.mitezo.jianweitypedaily.ui.webview.WebViewActivity
import com.mitezo.jianweitypedaily.util.ScoreStorage
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Every row of the profile tab leads somewhere. */
@RunWith(RobolectricTestRunner::class)
class ProfileTabTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Collects the text of every TextView under a view, depth-first, to check what a page shows.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun <T : Activity> open(from: Activity, row: Int, expected: Class<T>): T {
        from.findViewById<View>(row).performClick()
        // nextStartedActivity removes the Intent it returns, so each open checks only the launch
        // caused by its own click.
        val next = shadowOf(from).nextStartedActivity
        assertEquals(expected.name, next.component?.className)
        return Robolectric.buildActivity(expected, next).setup().get()
    }

    /**
     * Reads the secondary text line inside a profile row.
     */
    private fun subOf(main: Activity, row: Int) = main.findViewById<View>(row).findViewById<TextView>(R.id.tvSub).text.toString()

    @Test
    fun rowsOpenTheirPagesAndCacheClears() {
        // A saved session of 42 words makes the week total on the profile tab read 42.
        ScoreStorage.saveScore(app, 30, 95, 60, 42, false, "practice")
        // 1536 bytes in the cache directory, 1536 / 1024 = 1.5, show as 1.50KB.
        File(app.cacheDir, "page.bin").writeBytes(ByteArray(1536))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.tab_mine).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("42字", main.findViewById<TextView>(R.id.tvMineWeekWords).text.toString())

        open(main, R.id.rowPracticeCalendar, PracticeCalendarActivity::class.java)
        val about = open(main, R.id.rowAbout, MineRoutes.MinePageActivity::class.java)
        // The about page shows the app name and the version line.
        assertTrue(texts(about.window.decorView).containsAll(listOf(about.getString(R.string.app_name), "版本 1.0.2")))
        open(main, R.id.rowContact, MineRoutes.MinePageActivity::class.java)
        open(main, R.id.rowComplain, MineRoutes.MinePageActivity::class.java)
        val privacy = open(main, R.id.rowPrivacyCenter, MineRoutes.MinePageActivity::class.java)
        val policyLine = privacy.window.decorView.findViewsWithText("隐私政策 >")
        // The policy line on the privacy centre page opens a WebViewActivity titled with the
        // policy's name.
        val policy = shadowOf(privacy).apply { policyLine.first().performClick() }.nextStartedActivity
        assertEquals("隐私政策", policy.getStringExtra(WebViewActivity.EXTRA_TITLE))
        val agreement = open(main, R.id.rowUserAgreement, WebViewActivity::class.java)
        assertTrue("用户协议" in texts(agreement.window.decorView))
        open(main, R.id.rowPrivacyPolicy, WebViewActivity::class.java)

        main.findViewById<View>(R.id.rowPermission).performClick()
        // The permission row starts the system's app details settings, not an app page.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).nextStartedActivity.action)
        main.findViewById<View>(R.id.rowUpdate).performClick()
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast())

        assertEquals("1.50KB", subOf(main, R.id.rowCache))
        main.findViewById<View>(R.id.rowCache).performClick()
        // Clicking the cache row clears the cache directory and its size is shown again as 0B.
        assertEquals("0B", subOf(main, R.id.rowCache))

        // The mistake archive row switches MainActivity to the library tab once the looper runs.
        main.findViewById<View>(R.id.rowMistakeArchive).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(main.findViewById<View>(R.id.tab_library).isSelected)
    }
}

/**
 * Wraps the platform lookup, which matches views whose text contains the given text ignoring case,
 * in a returned list.
 */
private fun View.findViewsWithText(text: String): List<View> =
    ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }
