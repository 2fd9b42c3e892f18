/*
 * Checks the three split kinds of TypingLineSplitter on traced widths. Idioms fill a 12-wide line
 * two at a time, since 5+5 fits and a third would make 15. An overlong sentence is cut at 6 and
 * its remainder is kept on the next line. Text without punctuation resolves to FIXED, even for
 * type 1.
 */
package com.mitezo.jianweitypedaily.model

import com.mitezo.jianweitypedaily.model.TypingLineSplitter.SplitType
import org.junit.Assert.assertEquals
import org.junit.Test

class TypingLineSplitterTest {

    @Test
    fun idiomsBreakOnlyBetweenItems() {
        val content = "一心一意，三心二意，四面八方，五湖四海，七上八下，"
        assertEquals(SplitType.PHRASE, TypingLineSplitter.resolveSplitType(1, content))
        assertEquals(listOf("一心一意，三心二意，", "四面八方，五湖四海，", "七上八下，"), TypingLineSplitter.split(content, 12, 1))
    }

    @Test
    fun sentencesBreakAfterPunctuationAndOverlongOnesAtTheWidth() {
        val content = "春风吹，\n绿了江南岸边的柳树。"
        assertEquals(SplitType.SENTENCE, TypingLineSplitter.resolveSplitType(3, content))
        assertEquals(listOf("春风吹，", "绿了江南岸边", "的柳树。"), TypingLineSplitter.split(content, 6, SplitType.SENTENCE))
    }

    @Test
    fun plainTextIsCutAtTheWidth() {
        assertEquals(SplitType.FIXED, TypingLineSplitter.resolveSplitType(1, "abcdefghij"))
        // The space and newline are dropped first, leaving ten letters that are cut into 4, 4 and
        // 2.
        assertEquals(listOf("abcd", "efgh", "ij"), TypingLineSplitter.split("ab cdefgh\nij", 4, SplitType.FIXED))
    }
}
