/*
 * Persists typing-practice data as Gson-encoded JSON strings in MMKVStore, with one key per kind:
 * level progress, mistake entries, the last sync receipt and custom workbooks. Every read decodes
 * the whole stored list, and every write re-encodes and replaces it, so each update is a
 * read-modify-write cycle with no locking between callers. When the key is blank or the JSON fails
 * to parse, reads fall back to an empty list or null. On the first read, custom workbooks are
 * seeded once with two defaults, guarded by a boolean flag key.
 */
package com.mitezo.jianweitypedaily.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mitezo.jianweitypedaily.model.CustomWorkbookItem
import com.mitezo.jianweitypedaily.model.LevelProgress
import com.mitezo.jianweitypedaily.model.MistakeEntry
import com.mitezo.jianweitypedaily.model.MistakeNotebookEngine
import com.mitezo.jianweitypedaily.model.WorkbookSyncReceipt
import java.util.UUID

object MistakeNotebookStorage {

    private const val KEY_LEVEL_PROGRESS_JSON = "nb_level_progress_json"
    private const val KEY_MISTAKES_JSON = "nb_mistakes_json"
    private const val KEY_SYNC_RECEIPT_JSON = "nb_sync_receipt_json"
    private const val KEY_CUSTOM_WORKBOOKS_JSON = "nb_custom_workbooks_json"
    /**
     * Once this flag is true the seeds are never written again, even if the user deletes every
     * workbook.
     */
    private const val KEY_CUSTOM_SEEDED = "nb_custom_seeded_v1"

    private val gson = Gson()

    fun getAllLevelProgress(): List<LevelProgress> {
        val json = MMKVStore.getString(KEY_LEVEL_PROGRESS_JSON, "")
        if (json.isBlank()) return emptyList()
        // A parse failure is swallowed and treated as no progress, so the next recordLevelProgress
        // call overwrites the unreadable JSON with a list holding only the new entry.
        return runCatching {
            gson.fromJson<List<LevelProgress>>(
                json,
                object : TypeToken<List<LevelProgress>>() {}.type
            ).orEmpty()
        }.getOrElse { emptyList() }
    }

    fun getCompletedLevelCount(selectType: Int): Int {
        // A level counts as completed only once it has at least one recorded practice; for
        // example, two entries for type 1 with practiceCount 3 and 0 give a count of 1.
        return getAllLevelProgress().count { it.selectType == selectType && it.practiceCount > 0 }
    }

    fun getCustomWorkbooks(): List<CustomWorkbookItem> {
        // Seeding runs before the read, so the very first call returns the two default workbooks.
        ensureDefaultCustomWorkbooks()
        val json = MMKVStore.getString(KEY_CUSTOM_WORKBOOKS_JSON, "")
        if (json.isBlank()) return emptyList()
        val items = runCatching {
            gson.fromJson<List<CustomWorkbookItem>>(
                json,
                object : TypeToken<List<CustomWorkbookItem>>() {}.type
            ).orEmpty()
        }.getOrElse { emptyList() }
        // The list is sorted newest first by updatedAtMs, so a workbook that was just practised or
        // edited moves to the top.
        return items.sortedByDescending { it.updatedAtMs }
    }

    fun getLevelProgress(selectType: Int, index: Int): LevelProgress? {
        return getAllLevelProgress().firstOrNull {
            it.selectType == selectType && it.index == index
        }
    }

    fun getLastSyncReceipt(): WorkbookSyncReceipt? {
        val json = MMKVStore.getString(KEY_SYNC_RECEIPT_JSON, "")
        if (json.isBlank()) return null
        return runCatching {
            gson.fromJson(json, WorkbookSyncReceipt::class.java)
        }.getOrNull()
    }

    fun getMistakes(): List<MistakeEntry> {
        val json = MMKVStore.getString(KEY_MISTAKES_JSON, "")
        if (json.isBlank()) return emptyList()
        return runCatching {
            gson.fromJson<List<MistakeEntry>>(
                json,
                object : TypeToken<List<MistakeEntry>>() {}.type
            ).orEmpty()
        }.getOrElse { emptyList() }
    }

    fun recordLevelProgress(selectType: Int, index: Int, bestWpm: Int, bestAccuracy: Int) {
        // A non-positive type or index is ignored and nothing is written.
        if (selectType <= 0 || index <= 0) return
        val list = getAllLevelProgress().toMutableList()
        val pos = list.indexOfFirst { it.selectType == selectType && it.index == index }
        val now = System.currentTimeMillis()
        if (pos >= 0) {
            val old = list[pos]
            // Best scores only ever rise: a stored 40 wpm / 95 with a new 50 wpm / 90 becomes 50 /
            // 95, and practiceCount goes up by one.
            list[pos] = old.copy(
                bestWpm = maxOf(old.bestWpm, bestWpm),
                bestAccuracy = maxOf(old.bestAccuracy, bestAccuracy),
                practiceCount = old.practiceCount + 1,
                updatedAtMs = now
            )
        } else {
            list.add(
                LevelProgress(
                    selectType,
                    index,
                    bestWpm,
                    bestAccuracy,
                    1,
                    now
                )
            )
        }
        MMKVStore.putString(KEY_LEVEL_PROGRESS_JSON, gson.toJson(list))
    }

    /**
     * An unknown id leaves every item unchanged but still rewrites the list, which also persists
     * the descending-time order produced by getCustomWorkbooks.
     */
    fun recordCustomWorkbookResult(id: String, wpm: Int, acc: Int) {
        if (id.isBlank()) return
        val list = getCustomWorkbooks().map {
            if (it.id == id) {
                it.copy(
                    practicedCount = it.practicedCount + 1,
                    bestWpm = maxOf(it.bestWpm, wpm),
                    bestAcc = maxOf(it.bestAcc, acc),
                    updatedAtMs = System.currentTimeMillis()
                )
            } else {
                it
            }
        }
        saveCustomWorkbooks(list)
    }

    fun recordPracticeSession(
        typedMistakes: Map<Char, Int>,
        testedChars: Set<Char>,
        accuracy: Int
    ): List<MistakeEntry> {
        // Merging this session into the stored entries is left to MistakeNotebookEngine, and its
        // result is saved and returned unchanged.
        val updated = MistakeNotebookEngine.applyPracticeResult(
            getMistakes(),
            typedMistakes,
            accuracy,
            testedChars,
            System.currentTimeMillis()
        )
        saveMistakes(updated)
        return updated
    }

    fun saveMistakes(entries: List<MistakeEntry>) {
        MMKVStore.putString(KEY_MISTAKES_JSON, gson.toJson(entries))
    }

    fun saveSyncReceipt(receipt: WorkbookSyncReceipt) {
        MMKVStore.putString(KEY_SYNC_RECEIPT_JSON, gson.toJson(receipt))
    }

    fun saveCustomWorkbooks(items: List<CustomWorkbookItem>) {
        MMKVStore.putString(KEY_CUSTOM_WORKBOOKS_JSON, gson.toJson(items))
    }

    /**
     * A null or blank id, or an id not found in the list, creates a new item at the front with a
     * fresh "cw_" id built from eight UUID characters and zeroed stats. A found id keeps its
     * practice stats and replaces only the text fields and the timestamp. A blank tag or
     * difficulty falls back to a fixed default.
     */
    fun upsertCustomWorkbook(id: String?, title: String, tag: String, content: String, difficultyLabel: String): CustomWorkbookItem {
        val list = getCustomWorkbooks().toMutableList()
        val now = System.currentTimeMillis()
        val saved = if (id.isNullOrBlank()) {
            CustomWorkbookItem(
                id = "cw_${UUID.randomUUID().toString().take(8)}",
                title = title.trim(),
                tag = tag.trim().ifEmpty { "自建摘录" },
                content = content.trim(),
                difficultyLabel = difficultyLabel.trim().ifEmpty { "日常" },
                practicedCount = 0,
                bestWpm = 0,
                bestAcc = 0,
                updatedAtMs = now
            ).also { list.add(0, it) }
        } else {
            val pos = list.indexOfFirst { it.id == id }
            if (pos >= 0) {
                list[pos] = list[pos].copy(
                    title = title.trim(),
                    tag = tag.trim().ifEmpty { "自建摘录" },
                    content = content.trim(),
                    difficultyLabel = difficultyLabel.trim().ifEmpty { "日常" },
                    updatedAtMs = now
                )
                list[pos]
            } else {
                CustomWorkbookItem(
                    id = "cw_${UUID.randomUUID().toString().take(8)}",
                    title = title.trim(),
                    tag = tag.trim().ifEmpty { "自建摘录" },
                    content = content.trim(),
                    difficultyLabel = difficultyLabel.trim().ifEmpty { "日常" },
                    practicedCount = 0,
                    bestWpm = 0,
                    bestAcc = 0,
                    updatedAtMs = now
                ).also { list.add(0, it) }
            }
        }
        saveCustomWorkbooks(list)
        return saved
    }

    fun deleteCustomWorkbook(id: String) {
        val list = getCustomWorkbooks().filterNot { it.id == id }
        saveCustomWorkbooks(list)
    }

    fun deleteMistake(char: String) {
        val list = getMistakes().filterNot { it.char == char }
        saveMistakes(list)
    }

    /**
     * Raises the streak to at least 4 and mastery to at least 100 without lowering higher values;
     * entries for other characters are left as they are.
     */
    fun markMistakeMastered(char: String) {
        val list = getMistakes().map {
            if (it.char == char) {
                it.copy(correctStreak = maxOf(it.correctStreak, 4), masteryPercent = maxOf(it.masteryPercent, 100))
            } else it
        }
        saveMistakes(list)
    }

    /**
     * Each count decodes the full mistake list on every call, and the two counts together always
     * add up to the list size.
     */
    fun masteredMistakeCount(): Int = getMistakes().count { it.isMastered }

    fun pendingMistakeCount(): Int = getMistakes().count { !it.isMastered }

    /**
     * Writes two seed workbooks, the second stamped one minute earlier so it sorts after the
     * first, and then sets the flag. The save replaces whatever list is already stored under the
     * workbook key.
     */
    private fun ensureDefaultCustomWorkbooks() {
        if (MMKVStore.getBoolean(KEY_CUSTOM_SEEDED, false)) return
        val now = System.currentTimeMillis()
        val seeds = listOf(
            CustomWorkbookItem(
                id = "cw_seed_1",
                title = "晨间暖茶随笔",
                tag = "散文摘录",
                content = "清晨的阳光透过窗棂洒在木桌上，手边是一杯温热的乌龙茶。翻开练习册，先稳住呼吸，再让指尖依次落在熟悉的键位上，不急于求快，先把每一个标点与字句都敲得清晰准确。",
                difficultyLabel = "轻松",
                practicedCount = 0,
                bestWpm = 0,
                bestAcc = 0,
                updatedAtMs = now
            ),
            CustomWorkbookItem(
                id = "cw_seed_2",
                title = "职场周报高效模板",
                tag = "办公表达",
                content = "本周已完成核心模块联调与文档归档，重点梳理了高并发场景下的异常回退路径；下周计划推进自动化回归用例补充，并与产品团队对齐阶段交付节点，确保按期稳妥上线。",
                difficultyLabel = "进阶",
                practicedCount = 0,
                bestWpm = 0,
                bestAcc = 0,
                updatedAtMs = now - 60_000L
            )
        )
        saveCustomWorkbooks(seeds)
        MMKVStore.putBoolean(KEY_CUSTOM_SEEDED, true)
    }
}
