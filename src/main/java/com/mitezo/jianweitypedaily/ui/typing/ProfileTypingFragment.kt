/*
 * Builds the profile tab: it inflates a fixed layout, fills each row's icon, title and subtitle
 * through bindRow, and wires each click to another screen, a web page, the app settings or the
 * cache cleanup. Two summary counters come from ScoreStorage and MistakeNotebookStorage when the
 * view is created and again on each resume. The cache row's subtitle shows the combined size of
 * the internal and external cache directories, and it is measured again after each clear.
 */
package com.mitezo.jianweitypedaily.ui.typing

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.mitezo.jianweitypedaily.R
import com.mitezo.jianweitypedaily.ui.main.MainActivity
import com.mitezo.jianweitypedaily.ui.mine.MineRoutes
import com.mitezo.jianweitypedaily.ui.webview.WebViewActivity
import com.mitezo.jianweitypedaily.util.MistakeNotebookStorage
import com.mitezo.jianweitypedaily.util.ScoreStorage
import java.io.File

/** 我的 Tab（工具列表 + 更新/隐私/协议/权限） */
class ProfileTypingFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_typing_mine, container, false)

    /**
     * This refresh runs on return from other screens, so counts changed there show up again; the
     * safe call skips it when no view exists.
     */
    override fun onResume() {
        super.onResume()
        view?.let { refreshArchiveSummary(it) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        bindRow(view, R.id.rowPracticeCalendar, R.mipmap.ic_mine_about, "14天练习手账") {
            startActivity(Intent(requireContext(), PracticeCalendarActivity::class.java))
        }
        // Because of the safe cast, nothing happens when the host is not MainActivity; otherwise
        // the library tab is selected and no new screen starts.
        bindRow(view, R.id.rowMistakeArchive, R.mipmap.ic_mine_update, "错字本与自建册") {
            (activity as? MainActivity)?.selectTab(R.id.tab_library)
        }
        bindRow(view, R.id.rowContact, R.mipmap.ic_mine_contact, "联系与反馈") {
            MineRoutes.openContact(requireContext())
        }
        bindRow(view, R.id.rowAbout, R.mipmap.ic_mine_about, "关于我们") {
            MineRoutes.openAbout(requireContext())
        }
        // No click handler is passed here because the listener below must clear, then measure
        // again and redraw the subtitle, in that order, before the toast appears.
        bindRow(view, R.id.rowCache, R.mipmap.ic_mine_clear, "清除缓存", showSub = true)
        updateCacheSub(view)
        view.findViewById<View>(R.id.rowCache).setOnClickListener {
            clearCache()
            updateCacheSub(view)
            Toast.makeText(requireContext(), "缓存已清理", Toast.LENGTH_SHORT).show()
        }
        // showSub makes the subtitle visible; its text is then set to a fixed label, and the click
        // only shows a toast without checking anything.
        bindRow(view, R.id.rowUpdate, R.mipmap.ic_mine_update, "检查更新", showSub = true)
        view.findViewById<View>(R.id.rowUpdate).findViewById<TextView>(R.id.tvSub).apply {
            visibility = View.VISIBLE
            text = "V1.0.2"
        }
        view.findViewById<View>(R.id.rowUpdate).setOnClickListener {
            Toast.makeText(requireContext(), "已是最新版本", Toast.LENGTH_SHORT).show()
        }
        bindRow(view, R.id.rowPrivacyCenter, R.mipmap.ic_mine_privacy_center, "隐私中心") {
            MineRoutes.openPrivacyCenter(requireContext())
        }
        bindRow(view, R.id.rowUserAgreement, R.mipmap.ic_mine_user_agreement, "用户协议") {
            openWeb("https://api.legal.example/agreement/APP_ID/user", "用户协议")
        }
        bindRow(view, R.id.rowPrivacyPolicy, R.mipmap.ic_mine_protocol, "隐私政策") {
            openWeb("https://api.legal.example/agreement/APP_ID/privacy", "隐私政策")
        }
        bindRow(view, R.id.rowComplain, R.mipmap.ic_mine_protocol, "举报投诉") {
            MineRoutes.openComplainList(requireContext())
        }
        bindRow(view, R.id.rowPermission, R.mipmap.ic_mine_protocol, "系统权限设置") {
            startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.fromParts("package", requireContext().packageName, null)
                },
            )
        }
        refreshArchiveSummary(view)
    }

    /**
     * Each row layout must contain ivIcon, tvTitle and tvSub. The subtitle is only ever made
     * visible, never hidden, and a null onClick leaves any listener set elsewhere in place.
     */
    private fun bindRow(
        root: View,
        rowId: Int,
        iconRes: Int,
        title: String,
        showSub: Boolean = false,
        onClick: (() -> Unit)? = null,
    ) {
        val row = root.findViewById<View>(rowId)
        row.findViewById<ImageView>(R.id.ivIcon).setImageResource(iconRes)
        row.findViewById<TextView>(R.id.tvTitle).text = title
        if (showSub) row.findViewById<TextView>(R.id.tvSub).visibility = View.VISIBLE
        if (onClick != null) row.setOnClickListener { onClick() }
    }

    private fun openWeb(url: String, title: String) {
        WebViewActivity.start(requireContext(), url, title)
    }

    private fun cacheBytes(): Long {
        val ctx = requireContext()
        return dirSize(ctx.cacheDir) + dirSize(ctx.externalCacheDir)
    }

    /**
     * The walk sums only regular files, so directories add nothing; a null external cache dir or a
     * deleted directory counts as 0.
     */
    private fun dirSize(dir: File?): Long {
        if (dir == null || !dir.exists()) return 0L
        return dir.walk().filter { it.isFile }.map { it.length() }.sum()
    }

    /**
     * deleteRecursively removes each directory itself along with its contents, so afterwards
     * dirSize finds no folder and reports 0.
     */
    private fun clearCache() {
        val ctx = requireContext()
        ctx.cacheDir?.deleteRecursively()
        ctx.externalCacheDir?.deleteRecursively()
    }

    /**
     * The week figure is raised to at least today's count: with 300 for the week and 450 for
     * today, the label shows 450字.
     */
    private fun refreshArchiveSummary(view: View) {
        val ctx = requireContext()
        val weekWords = maxOf(
            ScoreStorage.getWeekWords(ctx),
            ScoreStorage.getTodayWords(ctx),
        )
        view.findViewById<TextView>(R.id.tvMineWeekWords).text = "${weekWords}字"
        view.findViewById<TextView>(R.id.tvMineMasteredMistakes).text =
            "${MistakeNotebookStorage.masteredMistakeCount()}个"
    }

    private fun updateCacheSub(view: View) {
        val row = view.findViewById<View>(R.id.rowCache)
        row.findViewById<TextView>(R.id.tvSub).text = formatSize(cacheBytes())
    }

    /**
     * Units step by 1024: 1023 gives 1023B, 1536 gives 1.50KB and 3145728 gives 3.00MB, and only
     * sizes under 1 KB are printed without decimals.
     */
    private fun formatSize(bytes: Long): String {
        if (bytes < 1024) return "${bytes}B"
        val kb = bytes / 1024.0
        if (bytes < 1024 * 1024) return "%.2fKB".format(kb)
        val mb = kb / 1024.0
        return "%.2fMB".format(mb)
    }
}
