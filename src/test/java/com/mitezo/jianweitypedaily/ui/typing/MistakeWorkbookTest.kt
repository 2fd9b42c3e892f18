/*
 * Drives the library tab of MainActivity over MistakeNotebookStorage and the custom workbooks,
 * through the rows and dialogs it builds. The helpers assume each row is a ViewGroup whose first
 * child is the label TextView and whose second child holds the action Buttons, and they fill a
 * dialog's EditTexts by their order in the view tree. After each click the tests read the same row
 * and counter views again, so each assertion shows how the tab redraws after that action.
 */
package com.mitezo.jianweitypedaily.ui.typing

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.mitezo.jianweitypedaily.R
import com.mitezo.jianweitypedaily.ui.main.MainActivity
import com.mitezo.jianweitypedaily.util.MistakeNotebookStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The library tab over the stored mistakes, custom workbooks and sync receipts. */
@RunWith(RobolectricTestRunner::class)
class MistakeWorkbookTest {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Reads the label of row i, the first child of that row.
     */
    private fun rowText(list: LinearLayout, i: Int) = ((list.getChildAt(i) as ViewGroup).getChildAt(0) as TextView).text.toString()

    private fun click(list: LinearLayout, i: Int, label: String) {
        // The buttons sit in the row's second child; the one clicked is found by its label, and
        // first throws if no button has that label.
        val row = (list.getChildAt(i) as ViewGroup).getChildAt(1) as ViewGroup
        (0 until row.childCount).map(row::getChildAt).first { it is Button && it.text == label }.performClick()
    }

    private fun fillAndSave(values: List<String>) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The EditTexts are found depth-first, so values[i] goes to the i-th field in view order;
        // the fields must keep that order in the dialog layout.
        val fields = (dialog.window!!.decorView as ViewGroup).findEditTexts()
        values.forEachIndexed { i, v -> fields[i].setText(v) }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The save is applied and the list rebuilt only once the looper runs.
        idle()
    }

    private fun ViewGroup.findEditTexts(): List<EditText> = (0 until childCount).flatMap {
        when (val child = getChildAt(it)) {
            is EditText -> listOf(child)
            is ViewGroup -> child.findEditTexts()
            else -> emptyList()
        }
    }

    @Test
    fun mistakesFromPracticeCanBeMasteredAndDeleted() {
        // One character missed twice, in a session scored 50, gives one pending mistake whose row
        // begins with its count of 2.
        MistakeNotebookStorage.recordPracticeSession(mapOf('风' to 2), setOf('风'), 50)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.tab_library).performClick()
        idle()
        val counts = main.findViewById<TextView>(R.id.tvMistakeCounts)
        val list = main.findViewById<LinearLayout>(R.id.mistakeList)
        assertTrue(rowText(list, 0).startsWith("风  错2次"))
        assertEquals("待巩固 1 · 已掌握 0", counts.text.toString())
        // Marking as mastered moves the entry from pending to mastered but keeps its row.
        click(list, 0, "已掌握")
        assertEquals("待巩固 0 · 已掌握 1", counts.text.toString())
        click(list, 0, "删除")
        // Deleting removes the only row, so the list is left empty.
        assertEquals(0, list.childCount)
    }

    @Test
    fun customWorkbookIsCreatedEditedPractisedAndDeleted() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        main.findViewById<View>(R.id.tab_library).performClick()
        idle()
        val list = main.findViewById<LinearLayout>(R.id.customList)
        // The list can start with rows already in it, so counts are taken relative to this
        // baseline.
        val seeds = list.childCount
        main.findViewById<View>(R.id.btnAddCustom).performClick()
        fillAndSave(listOf("我的册子", "随笔", "春风又绿江南岸。", "轻松"))
        assertEquals(seeds + 1, list.childCount)
        // The new workbook is put first; its label shows the first, second and fourth fields,
        // while the third is the text to practise.
        assertTrue(rowText(list, 0).startsWith("我的册子（随笔 · 轻松）"))

        click(list, 0, "编辑")
        fillAndSave(listOf("改过的册子", "随笔", "春风又绿江南岸。", "轻松"))
        assertTrue(rowText(list, 0).startsWith("改过的册子"))

        click(list, 0, "练习")
        val intent = shadowOf(main).nextStartedActivity
        assertEquals("custom", intent.getStringExtra(TypingRoutes.EXTRA_SOURCE))
        // MainActivity is paused and stopped while practice runs, as it would be behind another
        // screen.
        controller.pause().stop()
        val practice = Robolectric.buildActivity(TypingPracticeActivity::class.java, intent).setup().get()
        val body = practice.supportFragmentManager.fragments.single().requireView()
        body.findViewById<View>(R.id.btnStartPause).performClick()
        body.findViewById<LinearLayout>(R.id.lineContainer).getChildAt(0)
            .findViewById<EditText>(R.id.etInput).setText("春风又绿江南岸。")
        idle()
        // Restart and resume bring the library back to the front, and only then does row 0 show
        // one practice at 100%.
        controller.restart().resume()
        assertTrue(rowText(list, 0).contains("练习1次") && rowText(list, 0).contains("100%"))

        click(list, 0, "删除")
        // Deleting the custom workbook returns the list to its starting size.
        assertEquals(seeds, list.childCount)
    }

    @Test
    fun syncButtonShowsProgressThenTheNewReceipt() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.tab_library).performClick()
        idle()
        val button = main.findViewById<Button>(R.id.btnSyncWorkbook)
        button.performClick()
        // The progress bar shows and the button is disabled at once, before any idle.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.syncProgress).visibility)
        assertFalse(button.isEnabled)
        // The sync finishes off the main looper, so the loop sleeps in real time and drains posted
        // work until the button is enabled again, for at most 10 seconds.
        val deadline = System.currentTimeMillis() + 10_000
        while (!button.isEnabled && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            idle()
        }
        // The latest stored receipt must exist; its snapshot id must appear in the sync info text.
        val receipt = MistakeNotebookStorage.getLastSyncReceipt()!!
        assertTrue(main.findViewById<TextView>(R.id.tvSyncInfo).text.contains(receipt.snapshotId))
        assertEquals(View.GONE, main.findViewById<View>(R.id.syncProgress).visibility)
    }
}
