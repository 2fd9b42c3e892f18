/*
 * Awaits the mock workbook sync and, if the fragment is still attached, refreshes its sync card
 * and toasts the receipt id. The finally block resets the syncing flag, the progress bar and the
 * button, even when the sync throws.
 */
package com.mitezo.jianweitypedaily.ui.typing

import android.view.View
import android.widget.Toast

import com.mitezo.jianweitypedaily.net.mock.MockWorkbookSyncRepository

internal suspend fun triggerMockSync(
    fragment: MistakeWorkbookFragment,
    mistakesCount: Int,
    customCount: Int
) {
    try {
        val receipt = MockWorkbookSyncRepository.syncWorkbook(mistakesCount, customCount)
        // The fragment may have detached during the suspend call, and requireContext would then
        // throw.
        if (!fragment.isAdded) return
        fragment.refreshSyncCard()
        Toast.makeText(
            fragment.requireContext(),
            "归档成功：${receipt.snapshotId}",
            Toast.LENGTH_SHORT
        ).show()
    } finally {
        // Restore the sync button whether the sync succeeded or failed
        if (fragment.isAdded) {
            fragment.isSyncing = false
            fragment.syncProgress.visibility = View.GONE
            fragment.btnSyncWorkbook.isEnabled = true
            fragment.btnSyncWorkbook.text = "立即归档同步"
        }
    }
}
