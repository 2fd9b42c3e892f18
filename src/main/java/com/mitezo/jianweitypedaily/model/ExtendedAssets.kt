/*
 * Reads the content packs beside data.json in assets: recommendations, the listen pack, poetry
 * sections and the pinyin pack. Each file is parsed once and kept.
 */
package com.mitezo.jianweitypedaily.model

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Parsed asset files are kept in the cache map for the rest of the process, so each file is read
 * from disk and parsed at most once.
 */
object ExtendedAssets {
    private val gson = Gson()
    /**
     * Maps an asset file name to its parsed result. A name must always be loaded with the same
     * type, because the stored value is cast back unchecked.
     */
    private val cache = HashMap<String, Any>()

    /**
     * The cache lock is held across both reading and parsing, so two threads asking for the same
     * file parse it only once. If opening or parsing throws, nothing is stored and the next call
     * tries again.
     */
    private fun <T> load(context: Context, file: String, type: TypeToken<T>): T = synchronized(cache) {
        @Suppress("UNCHECKED_CAST")
        cache.getOrPut(file) {
            val json = context.assets.open(file).bufferedReader().use { it.readText() }
            gson.fromJson<T>(json, type.type) as Any
        } as T
    }

    fun recommends(context: Context): List<RecommendItem> =
        load(context, "recommends.json", object : TypeToken<List<RecommendItem>>() {})

    /**
     * Scans the cached list and returns the first item with that id, or null when none matches.
     */
    fun recommendById(context: Context, id: Int): RecommendItem? = recommends(context).find { it.id == id }

    fun listenPack(context: Context): ListenPack = load(context, "listen.json", object : TypeToken<ListenPack>() {})

    fun lessonsForCategory(context: Context, category: String): List<ListenLesson> =
        listenPack(context).lessons.filter { it.category == category }

    fun poetrySections(context: Context): List<PoetrySection> =
        load(context, "poetry.json", object : TypeToken<List<PoetrySection>>() {})

    fun pinyinPack(context: Context): PinyinPack = load(context, "pinyin.json", object : TypeToken<PinyinPack>() {})
}
