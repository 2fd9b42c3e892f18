/*
 * Poem with its lines, which textForTyping joins without separators; an empty poem yields an empty
 * string.
 */
package com.mitezo.jianweitypedaily.model

data class PoetryItem(
    val title: String = "",
    val author: String = "",
    val content: List<String> = emptyList()
) {
    fun textForTyping(): String = if (content.size > 1) {
        content.joinToString(separator = "")
    } else {
        content.firstOrNull().orEmpty()
    }
}
