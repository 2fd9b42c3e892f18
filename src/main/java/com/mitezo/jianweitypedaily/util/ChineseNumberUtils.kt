/*
 * Writes small non-negative numbers in Chinese numerals for level and section names.
 */
package com.mitezo.jianweitypedaily.util

object ChineseNumberUtils {
    private const val DIGITS = "零一二三四五六七八九"

    /** 1 → 一, 10 → 十, 12 → 十二, 20 → 二十, 105 → 一百零五；0 到 9999 之外按阿拉伯数字返回 */
    fun toChinese(number: Int): String {
        if (number !in 0..9999) return number.toString()
        if (number < 10) return DIGITS[number].toString()
        // Teens drop the leading 一: 10 becomes 十 and 15 becomes 十五.
        if (number < 20) return "十" + if (number % 10 == 0) "" else DIGITS[number % 10].toString()
        val units = listOf(1000 to "千", 100 to "百", 10 to "十", 1 to "")
        val out = StringBuilder()
        // Set when a zero digit follows a digit already written. A single 零 is written before the
        // next non-zero digit, so a run of zeros collapses and trailing zeros write nothing. For
        // example, 2010 becomes 二千零一十 and 1000 becomes 一千.
        var pendingZero = false
        for ((value, unit) in units) {
            val digit = number / value % 10
            if (digit == 0) {
                if (out.isNotEmpty()) pendingZero = true
                continue
            }
            if (pendingZero) out.append('零')
            pendingZero = false
            out.append(DIGITS[digit]).append(unit)
        }
        return out.toString()
    }
}
