/*
 * Builds a practice summary and a 14-day timeline from stored scores and mistake-notebook data,
 * all computed once in onCreate. It first works out the check-in streak and mastery rate. It then
 * collects one (date key, label, words) triple per day, newest first. Those triples feed both the
 * 14-day total and the per-day rows inflated into the timeline container.
 */
package com.mitezo.jianweitypedaily.ui.typing

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.mitezo.jianweitypedaily.R
import com.mitezo.jianweitypedaily.util.MistakeNotebookStorage
import com.mitezo.jianweitypedaily.util.ScoreStorage
import com.mitezo.jianweitypedaily.util.SystemBars

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class PracticeCalendarActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        with(SystemBars) {
            enableEdgeToEdge()
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_practice_calendar)
        val toolbar = findViewById<View>(R.id.typingToolbar)
        with(SystemBars) {
            toolbar.applySystemBarInsets(padTop = true, padSides = true)
        }
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvToolbarTitle).text = "14天练习手账"

        val checkIns = ScoreStorage.getCheckInDates(this)
        val weekWords = ScoreStorage.getWeekWords(this)
        val todayWords = ScoreStorage.getTodayWords(this)
        val todayMin = ScoreStorage.getTodayTimeMin(this)
        val mistakes = MistakeNotebookStorage.getMistakes()
        val masteredCount = mistakes.count { it.isMastered }
        // Integer division truncates, so 2 of 3 mastered shows 66%. An empty notebook counts as
        // 100%.
        val masteryRate = if (mistakes.isEmpty()) 100 else (masteredCount * 100 / mistakes.size)
        // The same yyyy-MM-dd key is used for check-in lookups and for per-day word reads.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val labelFormat = SimpleDateFormat("M月d日 E", Locale.CHINA)
        val calendar = Calendar.getInstance()
        // The streak may start yesterday if today has no check-in yet
        if (!checkIns.contains(dateFormat.format(calendar.time))) {
            calendar.add(Calendar.DAY_OF_YEAR, -1)
        }
        var streakDays = 0
        // Walks back one day at a time until a day has no check-in. For example, check-ins today,
        // yesterday and three days ago give a streak of 2.
        while (checkIns.contains(dateFormat.format(calendar.time))) {
            streakDays++
            calendar.add(Calendar.DAY_OF_YEAR, -1)
        }

        val days = mutableListOf<Triple<String, String, Int>>()
        val dayCal = Calendar.getInstance()
        val totalDays = 14
        var fourteenWords = 0
        // The floor of 100 means bars are scaled against at least 100 words, so a light busiest
        // day does not fill its bar.
        var maxWords = 100
        // Index 0 is today, and each pass moves dayCal back one day, so the list runs from newest
        // to oldest.
        repeat(totalDays) { idx ->
            val key = dateFormat.format(dayCal.time)
            val label = if (idx == 0) "今天 · ${labelFormat.format(dayCal.time)}" else labelFormat.format(dayCal.time)
            val words = ScoreStorage.getWordsOnDate(this, key)
            fourteenWords += words
            if (words > maxWords) maxWords = words
            days.add(Triple(key, label, words))
            dayCal.add(Calendar.DAY_OF_YEAR, -1)
        }

        findViewById<TextView>(R.id.tvStreakDays).text = "${streakDays}天"
        findViewById<TextView>(R.id.tvFourteenWords).text = "${fourteenWords}字"
        findViewById<TextView>(R.id.tvMasteryRate).text = "${masteryRate}%"
        findViewById<TextView>(R.id.tvSummary).text =
            "本周累计 $weekWords 字 · 今日 $todayWords 字（$todayMin 分钟） · 累计打卡 ${checkIns.size} 天"

        val timelineContainer = findViewById<LinearLayout>(R.id.calendarGrid)
        // Clears existing rows so that inflating the timeline does not append to stale content.
        timelineContainer.removeAllViews()

        days.forEachIndexed { index, (date, label, words) ->
            val item = layoutInflater.inflate(R.layout.item_timeline_day, timelineContainer, false)
            val lineTop = item.findViewById<View>(R.id.lineTop)
            val lineBottom = item.findViewById<View>(R.id.lineBottom)
            val node = item.findViewById<View>(R.id.nodeDot)
            val dateView = item.findViewById<TextView>(R.id.tvTimelineDate)
            val badgeView = item.findViewById<TextView>(R.id.tvTimelineBadge)
            val wordsView = item.findViewById<TextView>(R.id.tvTimelineWords)
            val progressView = item.findViewById<ProgressBar>(R.id.progressTimelineWords)

            // Hides the connector line above the first row and below the last row, so the timeline
            // has clean ends.
            lineTop.visibility = if (index == 0) View.INVISIBLE else View.VISIBLE
            lineBottom.visibility = if (index == days.lastIndex) View.INVISIBLE else View.VISIBLE

            val checked = checkIns.contains(date)
            // A node turns active with either a check-in or any typed words. The check-in badge,
            // however, shows only for check-ins.
            val hasPractice = checked || words > 0
            node.setBackgroundResource(
                if (hasPractice) R.drawable.bg_timeline_node_active else R.drawable.bg_timeline_node
            )

            dateView.text = label
            badgeView.visibility = if (checked) View.VISIBLE else View.GONE
            wordsView.text = "${words}字"
            // With maxWords 200, 50 words gives 25. 3 words gives 1, which is raised to the
            // minimum of 6 so that any practice stays visible. Zero words leaves the bar empty.
            progressView.progress = if (words <= 0) 0 else (words * 100 / maxWords).coerceIn(6, 100)

            timelineContainer.addView(item)
        }
    }
}
