/*
 * Result of a finished practice: speed, accuracy, time used and the most frequent mistakes. One
 * button leads to the library tab, the other closes the practice.
 */
package com.mitezo.jianweitypedaily.ui.typing

import android.content.Context
import androidx.appcompat.app.AlertDialog

class ChallengeResultDialog(
    private val context: Context,
    private val wpm: Int,
    private val acc: Int,
    private val timeSec: Int,
    private val mode: String,
    private val mistakes: List<Pair<Char, Int>>,
    private val onGoLibrary: () -> Unit,
    private val onClose: () -> Unit,
) {
    fun show(): AlertDialog {
        val title = when (mode) {
            "daily", "timed" -> "挑战完成"
            else -> "练习完成"
        }
        val mistakeLine = if (mistakes.isEmpty()) {
            "本次没有错字"
        } else {
            "高频错字：" + mistakes.take(5).joinToString("  ") { (c, n) -> "$c×$n" }
        }
        val message = "速度 $wpm 字/分\n正确率 $acc%\n用时 ${timeSec / 60}分${timeSec % 60}秒\n$mistakeLine"
        return AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton("去错字本") { _, _ -> onGoLibrary() }
            .setNegativeButton("关闭") { _, _ -> onClose() }
            .show()
    }
}
