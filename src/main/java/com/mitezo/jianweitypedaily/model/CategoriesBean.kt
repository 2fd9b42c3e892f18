package com.mitezo.jianweitypedaily.model

import androidx.annotation.Keep

@Keep
data class CategoriesBean(
    val index: Int = 0,
    val category: String = "",
    val content: String = ""
)
