/*
 * A listening category's title, description and type, all defaulting to empty.
 */
package com.mitezo.jianweitypedaily.model

data class ListenCategory(
    val title: String = "",
    val desc: String = "",
    val type: String = ""
)
