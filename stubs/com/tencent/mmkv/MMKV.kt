/*
 * Replacement for the MMKV key-value store: the served com.tencent:mmkv carries only Android
 * (bionic) native libraries, which can't load on the JVM under Robolectric. It keeps the members
 * that util.MMKVStore calls and persists through SharedPreferences.
 */
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

class MMKV private constructor(private val prefs: SharedPreferences) {

    fun decodeString(key: String, defaultValue: String): String =
        prefs.getString(key, defaultValue) ?: defaultValue

    fun decodeBool(key: String, defaultValue: Boolean): Boolean = prefs.getBoolean(key, defaultValue)

    fun encode(key: String, value: String): Boolean = prefs.edit().putString(key, value).commit()

    fun encode(key: String, value: Boolean): Boolean = prefs.edit().putBoolean(key, value).commit()

    companion object {
        private var appContext: Context? = null

        fun initialize(context: Context): String {
            appContext = context.applicationContext
            return context.filesDir.absolutePath + "/mmkv"
        }

        fun defaultMMKV(): MMKV {
            val ctx = checkNotNull(appContext) { "MMKV.initialize must run first" }
            return MMKV(ctx.getSharedPreferences("mmkv_default", Context.MODE_PRIVATE))
        }
    }
}
