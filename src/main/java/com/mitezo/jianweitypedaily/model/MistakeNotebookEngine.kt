/*
 * Keeps a per-character mistake notebook for typing practice. Each session's error counts are
 * merged into the stored entries, and clean practice raises a character's streak. Entries are then
 * ranked by a forgetting weight built from the mastery gap, the total wrong count and the hours
 * since the last mistake. buildReviewDrillText uses the same ranking to pick focus characters and
 * builds a drill of 40 to 100 characters from practice-data clauses that contain them. No state is
 * held, and time comes in as nowMs, so the same inputs give the same result.
 */
package com.mitezo.jianweitypedaily.model

object MistakeNotebookEngine {
    const val MASTERY_THRESHOLD = 80
    const val REVIEW_PASS_ACCURACY = 90
    private const val HOUR_MS = 60L * 60L * 1000L
    private const val MAX_REVIEW_TEXT_LENGTH = 100
    private const val MIN_REVIEW_TEXT_LENGTH = 40

    /**
     * Entries are keyed by their char string, so a later duplicate in entries replaces an earlier
     * one. A mistaken character adds to its wrongCount, resets its streak to 0 and stamps nowMs.
     * For example, an old count of 2 plus 3 new mistakes gives 5, and calculateMastery(5, 0) is
     * 16.
     */
    fun applyPracticeResult(
        entries: List<MistakeEntry>,
        typedMistakes: Map<Char, Int>,
        accuracy: Int,
        practicedChars: Set<Char>? = null,
        nowMs: Long = System.currentTimeMillis()
    ): List<MistakeEntry> {
        val merged = LinkedHashMap<String, MistakeEntry>()
        entries.forEach { merged[it.char] = it }

        val mistakenChars = LinkedHashSet<String>()
        typedMistakes.forEach { (ch, n) ->
            if (n <= 0 || ch.isWhitespace()) return@forEach
            val key = ch.toString()
            mistakenChars += key
            val old = merged[key]
            val newWrong = (old?.wrongCount ?: 0) + n
            merged[key] = MistakeEntry(
                char = key,
                wrongCount = newWrong,
                correctStreak = 0,
                lastWrongAtMs = nowMs,
                masteryPercent = calculateMastery(newWrong, 0)
            )
        }

        // A streak grows only when accuracy is at least 90, the character had no mistake this
        // session, and it is in practicedChars (null counts every entry). Replacing the value of
        // an existing key does not change the map's structure, so updating during forEach is
        // allowed.
        if (accuracy >= REVIEW_PASS_ACCURACY) {
            merged.forEach { (ch, entry) ->
                if (ch in mistakenChars) return@forEach
                // Only the first char of the key is tested, and an empty key never counts as
                // practiced.
                val practiced = (if (ch.isEmpty()) null else ch[0])?.let { value ->
                    practicedChars == null || value in practicedChars
                } ?: false
                if (practiced) {
                    val newStreak = entry.correctStreak + 1
                    merged[ch] = entry.copy(
                        correctStreak = newStreak,
                        masteryPercent = calculateMastery(entry.wrongCount, newStreak)
                    )
                }
            }
        }

        return rankForReview(merged.values.toList(), nowMs)
    }

    /**
     * Orders by highest forgetting weight first, then by the most recent mistake, then by char
     * ascending.
     */
    fun rankForReview(entries: List<MistakeEntry>, nowMs: Long = System.currentTimeMillis()): List<MistakeEntry> {
        return entries.sortedWith { a, b ->
            val ra = forgettingWeight(b, nowMs).compareTo(forgettingWeight(a, nowMs))
            if (ra != 0) {
                ra
            } else {
                val timeCompare = b.lastWrongAtMs.compareTo(a.lastWrongAtMs)
                if (timeCompare != 0) timeCompare else a.char.compareTo(b.char)
            }
        }
    }

    fun buildReviewDrillText(
        entries: List<MistakeEntry>,
        allPracticeData: List<DataBean>,
        nowMs: Long = System.currentTimeMillis()
    ): String {
        val ranked = rankForReview(entries, nowMs)
        // Unmastered characters in rank order come first, and every ranked character is used when
        // all are mastered.
        val focus = ranked.filterNot { it.isMastered }
            .ifEmpty { ranked }
            .mapNotNull { if (it.char.isEmpty()) null else it.char[0] }
            .distinct()

        // This happens only when there are no entries or every key is empty. The first clause is
        // used only if it reaches 40 characters; otherwise the fixed sentence is returned.
        if (focus.isEmpty()) {
            val fallback = extractClauses(allPracticeData).firstOrNull()
            if (fallback != null && !fallback.isBlank() && fallback.length >= MIN_REVIEW_TEXT_LENGTH) {
                return fallback.take(MAX_REVIEW_TEXT_LENGTH)
            }
            return "春风拂过纸页，指尖轻落键盘，一字一句稳健抄写，让节奏与准确率同步提升。"
        }

        val clauses = extractClauses(allPracticeData)
        val textBuilder = StringBuilder()
        val used = LinkedHashSet<String>()

        for (ch in focus) {
            if (textBuilder.length >= MAX_REVIEW_TEXT_LENGTH) break

            // Takes the first unused clause that contains the character and is 6 to 48 long,
            // counting its added full stop. A character with no such clause is skipped.
            val bestClause = clauses.firstOrNull { clause ->
                clause !in used &&
                    clause.indexOf(ch) >= 0 &&
                    clause.length in 6..48
            } ?: continue

            // Try full sentence first, then trim to fit the remaining space.
            if (textBuilder.length + bestClause.length <= MAX_REVIEW_TEXT_LENGTH) {
                used += bestClause
                textBuilder.append(bestClause)
                continue
            }

            // If clause is too long but text is short, take what fits.
            val remaining = MAX_REVIEW_TEXT_LENGTH - textBuilder.length
            if (textBuilder.length < MIN_REVIEW_TEXT_LENGTH) {
                used += bestClause
                textBuilder.append(bestClause.take(remaining))
            }
        }

        // If the review is still short, synthesize a reinforcement sentence
        // from the focus characters.
        if (textBuilder.length < MIN_REVIEW_TEXT_LENGTH) {
            // The synthesized text is at least needed + 8 long, and with length under 40 there are
            // more than 60 characters of room, so this append reaches the minimum.
            val needed = MIN_REVIEW_TEXT_LENGTH - textBuilder.length
            val synthesized = buildFocusReinforcement(focus, needed)
            // Append synthesized text but don't exceed MAX_REVIEW_TEXT_LENGTH
            val remaining = MAX_REVIEW_TEXT_LENGTH - textBuilder.length
            if (remaining > 0) {
                textBuilder.append(synthesized.take(remaining))
            }
        }

        // Pad with the focus characters until the minimum length is reached.
        while (textBuilder.length < MIN_REVIEW_TEXT_LENGTH) {
            val padSource = focus.joinToString("")
            val needed = MIN_REVIEW_TEXT_LENGTH - textBuilder.length
            val chunk = if (padSource.length >= needed) padSource.take(needed) else padSource
            textBuilder.append(chunk)
        }

        return textBuilder.toString().take(MAX_REVIEW_TEXT_LENGTH)
    }

    /**
     * The base falls by 8 for each wrong beyond the first, from 48 down to a floor of 8. Each
     * streak adds 22, or 18 once there are 4 or more wrongs. For example, wrong 2 and streak 2
     * give 40 + 44 = 84.
     */
    fun calculateMastery(wrongCount: Int, correctStreak: Int): Int {
        val safeWrong = wrongCount.coerceAtLeast(1)
        val safeStreak = correctStreak.coerceAtLeast(0)
        val base = (48 - (safeWrong - 1) * 8).coerceIn(8, 48)
        val boostPerStreak = if (safeWrong >= 4) 18 else 22
        return (base + safeStreak * boostPerStreak).coerceIn(0, 100)
    }

    /**
     * The delay counts as 0 when the mistake time is unset or in the future, and it is capped at
     * 168 hours. For example, mastery 16, 5 wrongs and 10 hours give 168 + 70 + 6 = 244.
     */
    fun forgettingWeight(entry: MistakeEntry, nowMs: Long = System.currentTimeMillis()): Double {
        val delayHours = if (entry.lastWrongAtMs <= 0L || entry.lastWrongAtMs > nowMs) {
            0.0
        } else {
            ((nowMs - entry.lastWrongAtMs) / HOUR_MS.toDouble()).coerceAtMost(24.0 * 7.0)
        }
        val mastered = entry.masteryPercent.coerceIn(0, 100)
        val masteryGap = (100 - mastered).toDouble()
        val wrongWeight = entry.wrongCount.coerceAtLeast(1).toDouble()
        return (masteryGap * 2.0) + (wrongWeight * 14.0) + (delayHours * 0.6)
    }

    /**
     * Expects a non-empty focus list. It cycles through up to the first 6 characters and adds a
     * comma after every 4th one until the length reaches need + 8. For example, [a, b] with need
     * 10 gives "abab，abab，abab，aba。".
     */
    private fun buildFocusReinforcement(focus: List<Char>, need: Int): String {
        val sb = StringBuilder()
        val len = focus.size.coerceAtMost(6).coerceAtLeast(1)
        var idx = 0
        // Cycle through the first focus characters.
        while (sb.length < need + 8) {
            val ch = focus[idx % len]
            sb.append(ch)
            idx++
            // comma after every 4 chars
            if (idx % 4 == 0) sb.append('，')
        }
        // ensure finishes with period
        val s = sb.toString()
        return if (s.isNotEmpty() && s.last() == '，') s.dropLast(1) + '。' else s + '。'
    }

    /**
     * Clauses keep the order of the data and its categories. Pieces shorter than 4 characters
     * after trimming are dropped, and each kept piece gets a full stop.
     */
    private fun extractClauses(fullText: List<DataBean>): List<String> {
        val clauses = mutableListOf<String>()
        fullText.forEach { item ->
            item.categories.forEach { category ->
                val plain = category.content.trim()
                if (plain.isEmpty()) return@forEach
                plain
                    .split('。', '，', '；', '！', '？', '\n')
                    .map { it.trim() }
                    .filter { it.length >= 4 }
                    .forEach { clauses += "$it。" }
            }
        }
        return clauses
    }
}
