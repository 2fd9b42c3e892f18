/*
 * Lets the user pick the countdown of a timed test: fixed lengths, or an estimate for the whole
 * text at 40 characters a minute. The chosen length in seconds goes to onSelect.
 */
package com.mitezo.jianweitypedaily.ui.typing

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.mitezo.jianweitypedaily.model.AssetsJsonUtil

class TimeSelectDialog(
    private val context: Context,
    private val textLen: Int,
    private val onSelect: (Int) -> Unit,
) {
    fun show(): AlertDialog {
        val fullSec = AssetsJsonUtil.calcCountdownSec("字".repeat(textLen))
        val seconds = intArrayOf(60, 180, 300, fullSec)
        val labels = arrayOf("1分钟", "3分钟", "5分钟", "全文（约${(fullSec + 59) / 60}分钟）")
        return AlertDialog.Builder(context)
            .setTitle("选择测验时长")
            .setItems(labels) { _, which -> onSelect(seconds[which]) }
            .setNegativeButton("取消", null)
            .show()
    }
}
