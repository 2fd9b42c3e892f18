/*
 * Tracks one character's wrong count, correct streak and mastery percent.
 */
package com.mitezo.jianweitypedaily.model

data class MistakeEntry(
    val char: String,
    val wrongCount: Int = 1,
    val correctStreak: Int = 0,
    val lastWrongAtMs: Long = 0L,
    val masteryPercent: Int = 0
) {
    /**
     * Counts as mastered from 80 percent up.
     */
    val isMastered: Boolean
        get() = masteryPercent >= MistakeNotebookEngine.MASTERY_THRESHOLD
}
