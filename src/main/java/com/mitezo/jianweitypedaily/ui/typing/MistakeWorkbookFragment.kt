/*
 * Library tab: the mistake notebook with its pending and mastered counts, the user's own
 * workbooks, and the sync card. Lists are rebuilt from MistakeNotebookStorage whenever the tab
 * comes into view, so mistakes from a finished practice show up on return.
 */
package com.mitezo.jianweitypedaily.ui.typing

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.mitezo.jianweitypedaily.R
import com.mitezo.jianweitypedaily.model.CustomWorkbookItem
import com.mitezo.jianweitypedaily.util.MistakeNotebookStorage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

class MistakeWorkbookFragment : Fragment() {

    /**
     * Set by startSync just before the sync coroutine is launched; while it is true, further taps
     * on the sync button return at once.
     */
    internal var isSyncing = false
    internal lateinit var syncProgress: View
    internal lateinit var btnSyncWorkbook: Button
    /**
     * The fragment view, used by the refresh methods to look up their views. It is set in
     * onViewCreated, so no refresh may run before that.
     */
    private lateinit var root: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_mistake_workbook, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        root = view
        syncProgress = view.findViewById(R.id.syncProgress)
        btnSyncWorkbook = view.findViewById(R.id.btnSyncWorkbook)
        btnSyncWorkbook.setOnClickListener { startSync() }
        view.findViewById<View>(R.id.btnAddCustom).setOnClickListener { showEditDialog(null) }
        // First fill of all three sections. onResume runs the same refresh again when the fragment
        // becomes active.
        refreshAll()
    }

    override fun onResume() {
        super.onResume()
        refreshAll()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Fires when the tab is shown or hidden through show/hide transactions. The view check
        // skips the refresh before the view exists, when root is not yet set.
        if (!hidden && view != null) refreshAll()
    }

    private fun refreshAll() {
        refreshMistakes()
        refreshCustom()
        refreshSyncCard()
    }

    fun refreshSyncCard() {
        val receipt = MistakeNotebookStorage.getLastSyncReceipt()
        root.findViewById<TextView>(R.id.tvSyncInfo).text = if (receipt == null) {
            "尚未归档同步"
        } else {
            // syncedAt is read as epoch milliseconds, since Date takes milliseconds, and is shown
            // to the minute in the device's default time zone.
            val time = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(receipt.syncedAt))
            "上次归档：$time · ${receipt.totalItems}项 · ${receipt.snapshotId}"
        }
    }

    /**
     * Marks the sync as running, disables the button and shows the progress view. It then launches
     * the sync in the view lifecycle scope, so the coroutine is cancelled if the view is
     * destroyed.
     */
    private fun startSync() {
        if (isSyncing) return
        isSyncing = true
        syncProgress.visibility = View.VISIBLE
        btnSyncWorkbook.isEnabled = false
        btnSyncWorkbook.text = "同步中…"
        // The mistake and custom-workbook counts are read at tap time and passed to
        // triggerMockSync as plain numbers.
        val mistakes = MistakeNotebookStorage.getMistakes().size
        val custom = MistakeNotebookStorage.getCustomWorkbooks().size
        viewLifecycleOwner.lifecycleScope.launch { triggerMockSync(this@MistakeWorkbookFragment, mistakes, custom) }
    }

    private fun refreshMistakes() {
        root.findViewById<TextView>(R.id.tvMistakeCounts).text =
            "待巩固 ${MistakeNotebookStorage.pendingMistakeCount()} · 已掌握 ${MistakeNotebookStorage.masteredMistakeCount()}"
        val list = root.findViewById<LinearLayout>(R.id.mistakeList)
        list.removeAllViews()
        // Rows are rebuilt from storage on every call. Each row's buttons write to storage and
        // then rebuild only this list and its counts.
        MistakeNotebookStorage.getMistakes().forEach { entry ->
            val state = if (entry.isMastered) "已掌握" else "掌握${entry.masteryPercent}%"
            addRow(list, "${entry.char}  错${entry.wrongCount}次 · $state", listOf(
                "已掌握" to { MistakeNotebookStorage.markMistakeMastered(entry.char); refreshMistakes() },
                "删除" to { MistakeNotebookStorage.deleteMistake(entry.char); refreshMistakes() },
            ))
        }
    }

    private fun refreshCustom() {
        val list = root.findViewById<LinearLayout>(R.id.customList)
        list.removeAllViews()
        // Each workbook row shows its title, tag and difficulty on one line and its practice stats
        // on the next. 删除 removes the workbook by id and rebuilds only the custom list.
        MistakeNotebookStorage.getCustomWorkbooks().forEach { item ->
            val text = "${item.title}（${item.tag} · ${item.difficultyLabel}）\n" +
                "练习${item.practicedCount}次 · 最佳 ${item.bestWpm}字/分 ${item.bestAcc}%"
            addRow(list, text, listOf(
                "练习" to { TypingRoutes.openCustomPractice(requireContext(), item) },
                "编辑" to { showEditDialog(item) },
                "删除" to { MistakeNotebookStorage.deleteCustomWorkbook(item.id); refreshCustom() },
            ))
        }
    }

    /**
     * Builds one row: the text on top, then a horizontal strip with one button per label-action
     * pair, in list order.
     */
    private fun addRow(list: LinearLayout, text: String, actions: List<Pair<String, () -> Unit>>) {
        // The text takes its own line above the row's buttons, so that it shows whole
        val row = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
        row.addView(TextView(requireContext()).apply { this.text = text })
        val buttons = LinearLayout(requireContext())
        actions.forEach { (label, action) ->
            buttons.addView(Button(requireContext()).apply {
                this.text = label
                setOnClickListener { action() }
            })
        }
        row.addView(buttons)
        list.addView(row)
    }

    /** 新建或编辑自建册；标题与内容不能为空 */
    private fun showEditDialog(item: CustomWorkbookItem?) {
        val ctx = requireContext()
        val form = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        // Each call creates an EditText prefilled with the value, or empty when the item or field
        // is null, and appends it to the form. The fields appear in call order: title, tag,
        // content, difficulty.
        fun field(hint: String, value: String?) = EditText(ctx).apply {
            this.hint = hint
            setText(value.orEmpty())
            form.addView(this)
        }
        val title = field("标题", item?.title)
        val tag = field("标签", item?.tag)
        val content = field("内容", item?.content)
        val difficulty = field("难度", item?.difficultyLabel)
        // The 保存 button closes the dialog even when the title or content is blank; in that case
        // nothing is written.
        AlertDialog.Builder(ctx)
            .setTitle(if (item == null) "新建自建册" else "编辑自建册")
            .setView(form)
            .setPositiveButton("保存") { _, _ ->
                if (title.text.isNotBlank() && content.text.isNotBlank()) {
                    // Passes the edited item's id, or null when the dialog was opened for a new
                    // workbook.
                    MistakeNotebookStorage.upsertCustomWorkbook(
                        item?.id, title.text.toString(), tag.text.toString(),
                        content.text.toString(), difficulty.text.toString()
                    )
                    // Only the custom list is rebuilt, since a save changes only workbooks.
                    refreshCustom()
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }
}
