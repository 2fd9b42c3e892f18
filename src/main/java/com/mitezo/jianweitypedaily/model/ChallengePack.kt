package com.mitezo.jianweitypedaily.model

/** 闯关题包：主题类型 + 可练习的逐行 */
data class ChallengePack(
    val primaryType: Int,
    val lines: List<String>
)
