/*
 * Simulates a workbook sync on the IO dispatcher. It waits a fixed 450 ms, then builds a receipt
 * whose id joins the local date with a random integer and whose total is the sum of both counts.
 * It saves that receipt through MistakeNotebookStorage and returns it.
 */
package com.mitezo.jianweitypedaily.net.mock

import com.mitezo.jianweitypedaily.model.WorkbookSyncReceipt
import com.mitezo.jianweitypedaily.util.MistakeNotebookStorage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** 对外同步 Mock 仓库 */
object MockWorkbookSyncRepository {

    /** 执行笔记本同步并返回同步回执 */
    suspend fun syncWorkbook(mistakesCount: Int, customCount: Int): WorkbookSyncReceipt = withContext(Dispatchers.IO) {
        delay(450)
        val now = System.currentTimeMillis()
        val datePart = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date(now))
        // Random.nextInt spans the whole Int range, so a negative draw puts a second hyphen into
        // the snapshot id.
        val random = Random.nextInt()
        val receipt = WorkbookSyncReceipt(
            snapshotId = "SYN-$datePart-$random",
            totalItems = mistakesCount + customCount,
            syncedAt = now,
            status = "SYNCED",
        )
        MistakeNotebookStorage.saveSyncReceipt(receipt)
        receipt
    }
}
