/*
 * Bundles categories and lessons together; both lists default to empty.
 */
package com.mitezo.jianweitypedaily.model

data class ListenPack(
    val categories: List<ListenCategory> = emptyList(),
    val lessons: List<ListenLesson> = emptyList()
)
