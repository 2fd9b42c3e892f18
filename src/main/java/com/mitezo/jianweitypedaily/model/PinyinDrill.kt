/*
 * Titled block of pinyin practice content.
 */
package com.mitezo.jianweitypedaily.model

data class PinyinDrill(
    val title: String = "",
    val content: String = ""
)
