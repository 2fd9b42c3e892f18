/*
 * One recommended article on the home tab, with its reading time in minutes.
 */
package com.mitezo.jianweitypedaily.model

data class RecommendItem(
    val id: Int = 0,
    val title: String = "",
    val subtitle: String = "",
    val tag: String = "",
    val minutes: Int = 0,
    val sourceLine: String = "",
    val content: String = ""
)
