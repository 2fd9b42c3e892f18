/*
 * App-wide key-value store over the default MMKV instance, which App.onCreate initializes.
 */
package com.mitezo.jianweitypedaily.util

import com.tencent.mmkv.MMKV

object MMKVStore {
    private val kv: MMKV get() = MMKV.defaultMMKV()

    fun getString(key: String, default: String): String = kv.decodeString(key, default)

    fun putString(key: String, value: String) {
        kv.encode(key, value)
    }

    fun getBoolean(key: String, default: Boolean): Boolean = kv.decodeBool(key, default)

    fun putBoolean(key: String, value: Boolean) {
        kv.encode(key, value)
    }
}
