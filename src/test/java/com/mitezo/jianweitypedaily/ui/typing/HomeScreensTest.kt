/*
 * Walks from the home tab and the screens it opens through to a started practice, asserting on
 * each Intent that is launched. The helpers lay out RecyclerViews so rows are bound, read the next
 * started Intent from an activity's shadow, and build the target activity from that Intent as the
 * system would. The tests rely on the bundled asset content (17 chapters, news lessons, poetry
 * sections, recommends), so changing those assets changes the counts asserted here.
 */
package com.mitezo.jianweitypedaily.ui.typing

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.mitezo.jianweitypedaily.R
import com.mitezo.jianweitypedaily.model.ExtendedAssets
import com.mitezo.jianweitypedaily.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Every screen reached from the home tab opens and leads on to practice. */
@RunWith(RobolectricTestRunner::class)
class HomeScreensTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs queued main-looper work, such as posted clicks and fragment transactions, before the
     * next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Under Robolectric a RecyclerView binds no rows until it is measured and laid out; the 20000
     * px height is tall enough for every row to be bound, so positions far down the list still
     * have a view holder.
     */
    private fun rows(root: View, id: Int): RecyclerView = root.findViewById<RecyclerView>(id).apply {
        measure(0, 0)
        layout(0, 0, 1080, 20000)
    }

    /**
     * Returns null for a row that was not bound, which `!!` turns into a test failure, so call
     * rows() first.
     */
    private fun row(list: RecyclerView, position: Int): View = list.findViewHolderForAdapterPosition(position)!!.itemView

    /** Opens what [activity] started, as the system would, and checks that it is [expected]. */
    private fun <T : Activity> follow(activity: Activity, expected: Class<T>): T {
        // nextStartedActivity removes the Intent from the shadow's queue, so each call sees the
        // next launch in order.
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(expected.name, next.component?.className)
        // setup() runs create, start and resume, so a crash in the target screen fails the test
        // here.
        return Robolectric.buildActivity(expected, next).setup().get()
    }

    @Test
    fun homeCoverChipsAndEveryChapterOpenTheirScreen() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Exactly one fragment (the home tab) must be visible, or single() throws.
        val home = main.supportFragmentManager.fragments.single { it.isVisible }.requireView()
        home.findViewById<View>(R.id.btnCheckIn).performClick()
        // One click turns the check-in button's label into its checked-in text at once, without
        // idling.
        assertEquals("已打卡", home.findViewById<TextView>(R.id.btnCheckIn).text.toString())
        home.findViewById<View>(R.id.btnViewCalendar).performClick()
        follow(main, PracticeCalendarActivity::class.java)

        // The adapter instance is kept; only its contents change when the chips filter it.
        val chapters = rows(home, R.id.chapterDirectoryList)
        home.findViewById<View>(R.id.chipTech).performClick()
        // The tech chip narrows the directory to 5 chapters.
        assertEquals(5, chapters.adapter!!.itemCount)
        home.findViewById<View>(R.id.chipAll).performClick()
        // Laid out again after "all" is chosen so that all 18 rows are bound before they are
        // clicked.
        rows(home, R.id.chapterDirectoryList)
        // Rows 0 to 16 each start an activity; each one is built so it must open without crashing,
        // and its short class name is collected.
        val opened = (0 until 17).map { i ->
            row(chapters, i).performClick()
            val next = shadowOf(main).nextStartedActivity
            // The cast is unchecked; the class comes from the Intent's component name.
            Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup()
            next.component!!.shortClassName.substringAfterLast('.')
        }
        // The first 13 chapters lead to level choice; the last four lead to listening, two content
        // hubs and direct practice.
        assertEquals(List(13) { "CategoryChooseActivity" }, opened.take(13))
        assertEquals(listOf("ListenTrainActivity", "ContentHubActivity", "ContentHubActivity", "TypingPracticeActivity"), opened.drop(13))

        // Row 17 starts nothing directly; it shows a dialog of time choices.
        row(chapters, 17).performClick()
        val times = ShadowDialog.getLatestDialog() as AlertDialog
        // Choosing the first time starts a timed practice with a 60-second countdown once the
        // looper runs.
        times.listView.performItemClick(times.listView, 0, 0)
        idle()
        val timed = shadowOf(main).nextStartedActivity
        assertEquals("timed", timed.getStringExtra(TypingRoutes.EXTRA_SOURCE))
        assertEquals(60, timed.getIntExtra(TypingRoutes.EXTRA_COUNTDOWN, 0))

        // This button switches MainActivity to its library tab rather than starting an activity;
        // idle applies the tab change.
        home.findViewById<View>(R.id.btnGoMistakeBook).performClick()
        idle()
        assertTrue(main.findViewById<View>(R.id.tab_library).isSelected)
    }

    @Test
    fun listenRoomLeadsThroughLessonsAndPreviewToListenPractice() {
        val room = Robolectric.buildActivity(ListenTrainActivity::class.java).setup().get()
        val pack = ExtendedAssets.listenPack(app)
        // The expected count comes from the same asset pack the screen reads, so it follows any
        // asset change.
        val news = pack.lessons.filter { it.category == "news" }
        room.findViewById<View>(R.id.chipListenNews).performClick()
        assertEquals(news.size, room.findViewById<RecyclerView>(R.id.lessonList).adapter!!.itemCount)
        room.findViewById<View>(R.id.btnRandomLesson).performClick()
        // The random lesson opens a detail page; follow only checks its class, since the lesson
        // picked is not fixed.
        follow(room, ArticleDetailActivity::class.java)

        room.findViewById<View>(R.id.categoryNews).performClick()
        val list = follow(room, ListenLessonListActivity::class.java)
        // The lesson list's root is the window's decor view, so its recycler is found and laid out
        // from there.
        row(rows(list.window.decorView, R.id.recycler), 0).performClick()
        val detail = follow(list, ArticleDetailActivity::class.java)
        val lesson = news.first()
        // Row 0 of the news list is the first news lesson in asset order.
        assertEquals(lesson.text, detail.findViewById<TextView>(R.id.tvBody).text.toString())

        // MediaInfo(1000, 0) gives the lesson's audio URL a 1000 ms duration and no preparation
        // delay, so the shadow player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(lesson.audioUrl), ShadowMediaPlayer.MediaInfo(1000, 0))
        val preview = detail.findViewById<TextView>(R.id.btnPreviewAudio)
        // Two clicks before the looper runs leave the label as it was; it changes only after the
        // queued player work runs on idle.
        preview.performClick()
        preview.performClick()
        assertEquals("试听音频", preview.text.toString())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("暂停试听", preview.text.toString())

        detail.findViewById<View>(R.id.btnStart).performClick()
        // The listen practice gets both the source tag and the lesson's audio URL.
        val practice = shadowOf(detail).nextStartedActivity
        assertEquals("listen", practice.getStringExtra(TypingRoutes.EXTRA_SOURCE))
        assertEquals(lesson.audioUrl, practice.getStringExtra(TypingRoutes.EXTRA_AUDIO_URL))
    }

    @Test
    fun hubsAndRecommendationsLeadToPractice() {
        // newIntent picks which hub the activity shows by its string key.
        val poetry = Robolectric.buildActivity(ContentHubActivity::class.java, ContentHubActivity.newIntent(app, "poetry")).setup().get()
        val chips = poetry.findViewById<ViewGroup>(R.id.hubChipContainer)
        val firstSection = ExtendedAssets.poetrySections(app).first()
        // Child 1 of the chip row is the chip whose list matches the first poetry section's items.
        chips.getChildAt(1).performClick()
        val hubRows = rows(poetry.window.decorView, R.id.recycler)
        assertEquals(firstSection.items.size, hubRows.adapter!!.itemCount)
        row(hubRows, 0).performClick()
        val poem = follow(poetry, ArticleDetailActivity::class.java)
        poem.findViewById<View>(R.id.btnStart).performClick()
        follow(poem, TypingPracticeActivity::class.java)

        val pinyin = Robolectric.buildActivity(ContentHubActivity::class.java, ContentHubActivity.newIntent(app, "pinyin")).setup().get()
        // In the pinyin hub, row 0 starts practice at once, tagged with source "pinyin".
        row(rows(pinyin.window.decorView, R.id.recycler), 0).performClick()
        assertEquals("pinyin", shadowOf(pinyin).nextStartedActivity.getStringExtra(TypingRoutes.EXTRA_SOURCE))

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val home = main.supportFragmentManager.fragments.single { it.isVisible }.requireView()
        val recommends = rows(home, R.id.recommendList)
        val item = row(recommends, 0)
        // The practice button inside a recommend row starts practice directly, without the detail
        // page.
        item.findViewById<View>(R.id.btnRecommendPractice).performClick()
        assertEquals("recommend", shadowOf(main).nextStartedActivity.getStringExtra(TypingRoutes.EXTRA_SOURCE))
        // The row itself opens the detail of the first recommend, and starting from there keeps
        // the "recommend" source.
        item.performClick()
        val detail = follow(main, ArticleDetailActivity::class.java)
        assertEquals(ExtendedAssets.recommends(app).first().title, detail.findViewById<TextView>(R.id.tvTitle).text.toString())
        detail.findViewById<View>(R.id.btnStart).performClick()
        assertEquals("recommend", shadowOf(detail).nextStartedActivity.getStringExtra(TypingRoutes.EXTRA_SOURCE))
    }
}
