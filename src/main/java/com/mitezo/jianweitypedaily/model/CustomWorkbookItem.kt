package com.mitezo.jianweitypedaily.model

data class CustomWorkbookItem(
    val id: String,
    val title: String,
    val tag: String,
    val content: String,
    val difficultyLabel: String,
    val practicedCount: Int = 0,
    val bestWpm: Int = 0,
    val bestAcc: Int = 0,
    /** 最近更新时间戳（毫秒） */
    val updatedAtMs: Long = 0L,
)
