/*
 * Holds the ordered pinyin sections of one practice pack.
 */
package com.mitezo.jianweitypedaily.model

data class PinyinPack(
    val sections: List<PinyinSection> = emptyList()
)
