/*
 * Checks ScoreStorage's per-day records: a daily check-in, summed words and minutes across
 * sessions, and reading a day that has no sessions. ChineseNumberUtils is also tested for level
 * names written in Chinese numerals.
 */
package com.mitezo.jianweitypedaily.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ScoreStorageTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun checkInSticksForTheDay() {
        assertFalse(ScoreStorage.isCheckedInToday(app))
        // The first check-in of the day returns true; a second one returns false and adds no
        // second date.
        assertTrue(ScoreStorage.checkInToday(app))
        assertFalse(ScoreStorage.checkInToday(app))
        assertTrue(ScoreStorage.isCheckedInToday(app))
        assertEquals(1, ScoreStorage.getCheckInDates(app).size)
    }

    @Test
    fun sessionsAddUpAndPartMinutesCountWhole() {
        ScoreStorage.saveScore(app, 30, 90, 61, 25, false, "practice")
        ScoreStorage.saveScore(app, 40, 100, 30, 15, true, "daily")
        // Words come from the fourth number of each session: 25 + 15 = 40.
        assertEquals(40, ScoreStorage.getTodayWords(app))
        // 61 s and 30 s, 91 s in all, are reported as 2 minutes, so a part minute counts as a
        // whole one.
        assertEquals(2, ScoreStorage.getTodayTimeMin(app))
        // A day with no saved sessions reads 0.
        assertEquals(0, ScoreStorage.getWordsOnDate(app, "2000-01-01"))
    }

    @Test
    fun levelNamesInChineseNumerals() {
        val names = listOf(1, 10, 12, 20, 105).map(ChineseNumberUtils::toChinese)
        // Ten is written without a leading one, and a zero tens digit becomes 零, as in 105.
        assertEquals(listOf("一", "十", "十二", "二十", "一百零五"), names)
    }
}
