package com.mitezo.jianweitypedaily.model

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlin.math.ceil

object AssetsJsonUtil {
    private var cached: List<DataBean>? = null

    /** 闯关默认最少练习行数 */
    const val CHALLENGE_MIN_LINES = 6

    fun getPracticeData(context: Context): List<DataBean> {
        cached?.let { return it }
        synchronized(this) {
            cached?.let { return it }
            val inputStream = context.assets.open("data.json")
            val json = inputStream.bufferedReader().use { it.readText() }
            val type = object : TypeToken<List<DataBean>>() {}.type
            val list: List<DataBean> = Gson().fromJson(json, type)
            cached = list
            return list
        }
    }

    fun getDataByType(context: Context, type: Int): List<DataBean> {
        return getPracticeData(context).filter { it.type == type }
    }

    fun randomArticle(context: Context): Pair<Int, String> {
        val practiceData = getPracticeData(context)
        check(practiceData.isNotEmpty()) { "" }
        val dataBean = practiceData.random()
        val categoryBean = dataBean.categories.random()
        return dataBean.type to categoryBean.content
    }

    /**
     * 闯关/挑战：从全库随机多主题拼接成长文。
     */
    fun randomChallengeContent(context: Context, minLines: Int = CHALLENGE_MIN_LINES): Pair<Int, String> {
        val pack = randomChallengeLines(context, minLines)
        return pack.primaryType to pack.lines.joinToString("")
    }

    /**
     * 同 [randomChallengeContent]，但按「练习行」返回。
     */
    fun randomChallengeLines(context: Context, minLines: Int = CHALLENGE_MIN_LINES): ChallengePack {
        val practiceData = getPracticeData(context)
        check(practiceData.isNotEmpty()) { "" }
        val out = ArrayList<String>()
        var primaryType = 0
        val used = LinkedHashSet<String>()
        var guard = 0
        while (out.size < minLines && guard < 80) {
            guard++
            val dataBean = practiceData.random()
            val categoryBean = dataBean.categories.randomOrNull() ?: continue
            val sig = "${dataBean.type}_${categoryBean.index}_${categoryBean.category}"
            if (!used.add(sig)) continue
            val pieceLines = TypingLineSplitter.split(categoryBean.content, 20, typingId = dataBean.type)
            if (pieceLines.isEmpty()) continue
            if (primaryType == 0) primaryType = dataBean.type
            out.addAll(pieceLines)
        }
        if (out.isEmpty()) {
            val (t, fallback) = randomArticle(context)
            val lines = TypingLineSplitter.split(fallback, 20, typingId = t)
            return if (lines.isEmpty()) ChallengePack(t, listOf(fallback)) else ChallengePack(t, lines)
        }
        return ChallengePack(primaryType, out)
    }

    /**
     * 按每分钟 40 字估算练习耗时（秒），向上取整到 10 秒。
     */
    fun calcCountdownSec(content: String): Int {
        return ceil(content.length / 40.0 * 60.0 / 10.0).toInt() * 10
    }
}
