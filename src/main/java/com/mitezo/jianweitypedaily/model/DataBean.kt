package com.mitezo.jianweitypedaily.model

import androidx.annotation.Keep

@Keep
data class DataBean(
    val type: Int = 0,
    val categories: List<CategoriesBean> = emptyList(),
    val file: String = ""
)
