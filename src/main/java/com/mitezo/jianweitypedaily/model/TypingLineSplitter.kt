/*
 * Splits a practice text into lines of at most width characters. Word and idiom lists break only
 * between their items, poems and other texts with punctuation break after it where they can, and
 * anything else is cut at the width. Line breaks and spaces in the text are dropped.
 */
package com.mitezo.jianweitypedaily.model

object TypingLineSplitter {

    enum class SplitType(val breakAfter: String) {
        FIXED(""),
        PHRASE("，、；,; "),
        SENTENCE("，。！？；：、,.!?;:")
    }

    /** 成语、词语按词切分；其他含标点的文本按标点切分 */
    fun resolveSplitType(type: Int, content: String): SplitType = when {
        (type == 1 || type == 2) && content.any { it in SplitType.PHRASE.breakAfter } -> SplitType.PHRASE
        content.any { it in SplitType.SENTENCE.breakAfter } -> SplitType.SENTENCE
        else -> SplitType.FIXED
    }

    fun split(content: String, width: Int, typingId: Int): List<String> =
        split(content, width, resolveSplitType(typingId, content))

    fun split(content: String, width: Int, splitType: SplitType): List<String> {
        val pieces = mutableListOf<String>()
        val piece = StringBuilder()
        for (c in content) {
            if (c == '\n' || c == '\r' || c == '\t') continue
            if (c == ' ' && splitType != SplitType.PHRASE) continue
            if (c != ' ') piece.append(c)
            if (c in splitType.breakAfter && piece.isNotEmpty()) {
                pieces.add(piece.toString())
                piece.clear()
            }
        }
        if (piece.isNotEmpty()) pieces.add(piece.toString())

        val lines = mutableListOf<String>()
        val line = StringBuilder()
        for (p in pieces) {
            if (line.length + p.length > width && line.isNotEmpty()) {
                lines.add(line.toString())
                line.clear()
            }
            line.append(p)
            while (line.length > width) {
                lines.add(line.substring(0, width))
                line.delete(0, width)
            }
        }
        if (line.isNotEmpty()) lines.add(line.toString())
        return lines
    }
}
