/*
 * Per-level practice record, rated as mastery stars.
 */
package com.mitezo.jianweitypedaily.model

data class LevelProgress(
    val selectType: Int,
    val index: Int,
    val bestWpm: Int = 0,
    val bestAccuracy: Int = 0,
    val practiceCount: Int = 0,
    val updatedAtMs: Long = 0L
) {
    /**
     * Unpracticed levels get 0 stars whatever their accuracy; for example, accuracy 90 gives 2.
     */
    fun masteryStars(): Int = when {
        practiceCount <= 0 -> 0
        bestAccuracy >= 95 -> 3
        bestAccuracy >= 85 -> 2
        else -> 1
    }
}
