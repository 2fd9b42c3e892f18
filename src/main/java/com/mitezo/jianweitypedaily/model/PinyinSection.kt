/*
 * Titled, described group of pinyin drills.
 */
package com.mitezo.jianweitypedaily.model

data class PinyinSection(
    val title: String = "",
    val desc: String = "",
    val items: List<PinyinDrill> = emptyList()
)
