/*
 * One listening lesson with audio link, length in seconds and text, in category news unless set.
 */
package com.mitezo.jianweitypedaily.model

data class ListenLesson(
    val id: Int = 0,
    val category: String = "news",
    val title: String = "",
    val author: String = "",
    val subtitle: String = "",
    val audioUrl: String = "",
    val durationSec: Int = 0,
    val text: String = ""
)
