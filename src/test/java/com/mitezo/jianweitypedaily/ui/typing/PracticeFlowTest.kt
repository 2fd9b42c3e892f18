/*
 * Follows a user from level choice through typing, the result dialog and the places where the
 * result is shown: today and week word totals, the mistake book, the level list and the practice
 * calendar. typeAll types every line with exactly one wrong first character, so a text of total
 * characters yields total - 1 correct ones, and every expected count below is derived from that. A
 * second test checks per-character colouring and the start/pause, reset and end controls on a
 * fixed daily text.
 */
package com.mitezo.jianweitypedaily.ui.typing

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.mitezo.jianweitypedaily.R
import com.mitezo.jianweitypedaily.ui.main.MainActivity
import com.mitezo.jianweitypedaily.util.MistakeNotebookStorage
import com.mitezo.jianweitypedaily.util.ScoreStorage
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import androidx.core.content.ContextCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Levels → practice → result → records, as a user goes through them. */
@RunWith(RobolectricTestRunner::class)
class PracticeFlowTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The level list is laid out 4000 px tall so the requested row is bound and has a view holder.
     */
    private fun levelRow(choose: Activity, position: Int): View {
        val list = choose.findViewById<RecyclerView>(R.id.recyclerView)
        list.measure(0, 0)
        list.layout(0, 0, 1080, 4000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Starts the practice and types every line, the first character of the first line wrong. */
    private fun typeAll(practice: AppCompatActivity): List<String> {
        val root = practice.supportFragmentManager.fragments.single().requireView()
        // Practice must be started before the inputs accept text.
        root.findViewById<View>(R.id.btnStartPause).performClick()
        val lines = root.findViewById<LinearLayout>(R.id.lineContainer)
        val originals = (0 until lines.childCount).map {
            lines.getChildAt(it).findViewById<TextView>(R.id.tvOriginal).text.toString()
        }
        originals.forEachIndexed { i, original ->
            val typed = if (i == 0) "錯" + original.drop(1) else original
            lines.getChildAt(i).findViewById<EditText>(R.id.etInput).setText(typed)
        }
        // Running the looper lets typing of the last line finish the session and show the result
        // dialog.
        idle()
        return originals
    }

    @Test
    fun finishedLevelShowsInRecordsCalendarLevelsAndLeadsToLibrary() {
        // selectType 1 picks which level list the chooser shows; row 1 is the second level.
        val chooseIntent = Intent(app, CategoryChooseActivity::class.java).putExtra("selectType", 1)
        val choose = Robolectric.buildActivity(CategoryChooseActivity::class.java, chooseIntent).setup()
        levelRow(choose.get(), 1).performClick()
        val practiceIntent = shadowOf(choose.get()).nextStartedActivity
        val practice = Robolectric.buildActivity(TypingPracticeActivity::class.java, practiceIntent).setup().get()
        val originals = typeAll(practice)
        val total = originals.sumOf { it.length }

        val result = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(result.isShowing)
        // Only correct characters count: a 40-character text counts 39 words today and this week.
        assertEquals(total - 1, ScoreStorage.getTodayWords(app))
        assertEquals(total - 1, ScoreStorage.getWeekWords(app))
        // The mistyped character is the first one of the first line.
        assertTrue(MistakeNotebookStorage.getMistakes().any { it.char == originals[0].take(1) })

        // The positive button of the result dialog opens MainActivity on its library tab and
        // finishes the practice.
        result.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val library = shadowOf(practice).nextStartedActivity
        assertEquals(MainActivity::class.java.name, library.component?.className)
        assertEquals(R.id.tab_library, library.getIntExtra(MainActivity.EXTRA_TARGET_TAB, 0))
        assertTrue(practice.isFinishing)

        // Pausing and resuming the chooser makes it redraw the level rows with the new best score.
        choose.pause().resume()
        val row = levelRow(choose.get(), 1)
        // Integer division rounds down: a total of 40 gives 39 * 100 / 40 = 97 and three stars,
        // while a total of 16 gives 93 and two.
        val accuracy = (total - 1) * 100 / total
        assertEquals("最佳 $accuracy%", row.findViewById<TextView>(R.id.bestAccTv).text.toString())
        assertEquals(if (accuracy >= 95) "★★★" else "★★☆", row.findViewById<TextView>(R.id.starsTv).text.toString())
        // Level 0 was never practised, so it shows the not-yet-practised text.
        assertEquals("待抄写", levelRow(choose.get(), 0).findViewById<TextView>(R.id.bestAccTv).text.toString())

        val calendar = Robolectric.buildActivity(PracticeCalendarActivity::class.java).setup().get()
        // The calendar's first entry is today, holding the same total - 1 characters as the 14-day
        // total.
        val today = calendar.findViewById<LinearLayout>(R.id.calendarGrid).getChildAt(0)
        assertEquals("${total - 1}字", today.findViewById<TextView>(R.id.tvTimelineWords).text.toString())
        assertEquals("${total - 1}字", calendar.findViewById<TextView>(R.id.tvFourteenWords).text.toString())
    }

    @Test
    fun typingColoursCharactersAndControlsStartPauseResetEnd() {
        val args = TypingRoutes.practiceArgs("daily", 5, "春风又绿江南岸，明月何时照我还。", "每日综合抄写", 60, 0)
        val intent = Intent(app, TypingPracticeActivity::class.java).putExtras(args)
        val practice = Robolectric.buildActivity(TypingPracticeActivity::class.java, intent).setup().get()
        val root = practice.supportFragmentManager.fragments.single().requireView()
        val line = root.findViewById<LinearLayout>(R.id.lineContainer).getChildAt(0)
        val input = line.findViewById<EditText>(R.id.etInput)
        val startPause = root.findViewById<View>(R.id.btnStartPause)
        // Input stays disabled until practice is started.
        assertFalse(input.isEnabled)

        startPause.performClick()
        assertTrue(input.isEnabled)
        // "春X" makes character 0 correct, character 1 wrong and character 2 untyped, so each of
        // the first three characters carries exactly one colour span.
        input.setText("春X")
        val spans = line.findViewById<TextView>(R.id.tvOriginal).text as Spanned
        fun colourAt(i: Int) = spans.getSpans(i, i + 1, ForegroundColorSpan::class.java).single().foregroundColor
        val colours = listOf(R.color.color_text_correct, R.color.color_text_wrong, R.color.color_text_untyped)
        assertEquals(colours.map { ContextCompat.getColor(app, it) }, (0..2).map(::colourAt))
        assertEquals("错字 1", root.findViewById<TextView>(R.id.tvMistakeBadge).text.toString())

        // Start/pause toggles: the second click disables input and the third enables it again.
        startPause.performClick()
        assertFalse(input.isEnabled)
        startPause.performClick()
        assertTrue(input.isEnabled)
        // Reset clears the typed text, disables input and sets the mistake badge back to 0.
        root.findViewById<View>(R.id.btnReset).performClick()
        assertEquals("", input.text.toString())
        assertFalse(input.isEnabled)
        assertEquals("错字 0", root.findViewById<TextView>(R.id.tvMistakeBadge).text.toString())

        startPause.performClick()
        input.setText("春X")
        // End shows a confirmation first; its positive button leads to the result dialog.
        root.findViewById<View>(R.id.btnEnd).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val result = ShadowDialog.getLatestDialog() as AlertDialog
        // The result lists the wrong character 风, expected at position 1, with its count.
        assertTrue(result.findViewById<TextView>(android.R.id.message)!!.text.contains("风×1"))
        // The negative button closes the practice.
        result.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(practice.isFinishing)
    }
}
