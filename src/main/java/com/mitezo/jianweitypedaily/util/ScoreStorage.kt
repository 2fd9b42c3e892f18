/*
 * Daily practice records: correct characters and seconds practised per day, and the days checked
 * in. Days are keyed as yyyy-MM-dd in the device's time zone.
 */
package com.mitezo.jianweitypedaily.util

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object ScoreStorage {
    private const val PREFS = "typing_scores"
    private const val KEY_CHECK_INS = "check_in_dates"

    /**
     * Uses the application context, so the same prefs file is reached whatever context the caller
     * passes.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * A new formatter is made on each call, since SimpleDateFormat is not thread-safe.
     */
    private fun dayKey(date: Date): String = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date)

    private fun today(): String = dayKey(Date())

    /** 保存一次练习成绩：正确字数与用时计入当天 */
    fun saveScore(
        context: Context,
        wpm: Int,
        acc: Int,
        timeSec: Int,
        correctChars: Int,
        isChallenge: Boolean,
        mode: String,
    ) {
        val p = prefs(context)
        val day = today()
        // Adds to the day's running totals stored under words_<day> and time_<day>. apply writes
        // them in the background.
        p.edit()
            .putInt("words_$day", p.getInt("words_$day", 0) + correctChars)
            .putInt("time_$day", p.getInt("time_$day", 0) + timeSec)
            .apply()
    }

    /** 今日打卡；已打过卡时返回 false */
    fun checkInToday(context: Context): Boolean {
        val dates = getCheckInDates(context)
        val day = today()
        if (day in dates) return false
        // Writes a new set holding the old dates plus today, rather than changing the set that was
        // read.
        prefs(context).edit().putStringSet(KEY_CHECK_INS, dates + day).apply()
        return true
    }

    fun isCheckedInToday(context: Context): Boolean = today() in getCheckInDates(context)

    /**
     * Returns a copy, so callers never hold the set instance that SharedPreferences returned.
     */
    fun getCheckInDates(context: Context): Set<String> =
        prefs(context).getStringSet(KEY_CHECK_INS, emptySet()).orEmpty().toSet()

    fun getWordsOnDate(context: Context, date: String): Int = prefs(context).getInt("words_$date", 0)

    fun getTodayWords(context: Context): Int = getWordsOnDate(context, today())

    /** 今日练习分钟数，不足一分钟按一分钟计 */
    fun getTodayTimeMin(context: Context): Int = (prefs(context).getInt("time_${today()}", 0) + 59) / 60

    /** 本周（周一起）到今天的累计字数 */
    fun getWeekWords(context: Context): Int {
        // Starts at today and walks back one day at a time, stopping once Monday has been added.
        // On a Monday only today counts; on a Sunday seven days are summed.
        val cal = Calendar.getInstance()
        var sum = 0
        while (true) {
            sum += getWordsOnDate(context, dayKey(cal.time))
            if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) break
            cal.add(Calendar.DAY_OF_YEAR, -1)
        }
        return sum
    }
}
