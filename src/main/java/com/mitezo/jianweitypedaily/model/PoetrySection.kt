/*
 * Groups poems under one type label.
 */
package com.mitezo.jianweitypedaily.model

data class PoetrySection(
    val type: String = "",
    val items: List<PoetryItem> = emptyList()
)
