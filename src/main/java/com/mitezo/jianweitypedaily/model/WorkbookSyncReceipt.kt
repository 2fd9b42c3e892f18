/*
 * Receipt of one workbook sync: its snapshot id, the items it covered, when and with what status.
 */
package com.mitezo.jianweitypedaily.model

data class WorkbookSyncReceipt(
    val snapshotId: String,
    val totalItems: Int,
    val syncedAt: Long,
    val status: String,
)
