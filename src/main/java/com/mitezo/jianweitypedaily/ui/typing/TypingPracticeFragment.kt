/*
 * Runs one typing-practice session inside a host activity. Text comes from the arguments, from
 * bundled assets, or from a random article, and is split into lines; each line gets an
 * original-text row and an input box. Every keystroke goes through one shared watcher path: record
 * new mistakes, recolour the line, advance the current line, then refresh the statistics. A
 * main-thread runnable ticks every 500 ms, either counting time up or counting down and ending the
 * session at zero. Scores and mistakes are saved at most once per session, and the result dialog
 * finishes the host activity.
 */
package com.mitezo.jianweitypedaily.ui.typing

import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputFilter
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.mitezo.jianweitypedaily.R
import com.mitezo.jianweitypedaily.model.AssetsJsonUtil
import com.mitezo.jianweitypedaily.model.TypingLineSplitter
import com.mitezo.jianweitypedaily.ui.main.MainActivity
import com.mitezo.jianweitypedaily.util.ChineseNumberUtils
import com.mitezo.jianweitypedaily.util.MistakeNotebookStorage
import com.mitezo.jianweitypedaily.util.ScoreStorage
import kotlin.math.roundToInt

/**
 * 单节打字练习（内容模块 Fragment，Toolbar 由 Activity 承载）
 */
class TypingPracticeFragment : Fragment() {

    private lateinit var progressChapter: ProgressBar
    private lateinit var tvProgressPercent: TextView
    private lateinit var tvTime: TextView
    private lateinit var tvWpm: TextView
    private lateinit var tvAccuracy: TextView
    private lateinit var tvMistakeBadge: TextView
    private lateinit var lineContainer: LinearLayout
    private lateinit var scrollView: ScrollView
    private lateinit var btnStartPause: ImageView
    private lateinit var btnReset: ImageView
    private lateinit var btnEnd: ImageView

    /**
     * Selects how text is loaded, how a session ends and which score mode is saved; the code
     * compares it with "choose", "daily", "accuracy", "timed", "listen" and "custom".
     */
    private var source = "choose"
    private var selectType = 0
    /**
     * Section index within the selected type; it is matched against each category's index and
     * against the highest index to detect the last section.
     */
    private var index = 0
    /**
     * Zero means the timer counts up into elapsedMs; a positive value switches the timer, the time
     * label and the elapsed-time calculation to countdown.
     */
    private var countdownSec = 0
    private var remainingSec = 0
    private var title = ""
    private var originalContent = ""
    private var customId = ""
    /**
     * Entry i pairs with lineHolders[i] and with key i in prevLineInputs, so all three must be
     * rebuilt together.
     */
    private var originalLines = listOf<String>()

    private val lineHolders = mutableListOf<LineHolder>()
    /**
     * The only line whose input box is enabled while running; it moves forward only, in
     * checkLineComplete.
     */
    private var currentLine = 0
    private var isRunning = false
    private var isPaused = false
    /**
     * Wall-clock start in ms; on resume it is shifted back by the time already used, so the same
     * subtraction keeps working across pauses.
     */
    private var startTimeMs = 0L
    private var elapsedMs = 0L
    /**
     * Set once the current session has been written, so repeated end paths and onPause do not save
     * twice; reset and moving to the next section clear it.
     */
    private var sessionPersisted = false

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Re-posts itself every 500 ms; pausing or stopping removes pending callbacks, and the early
     * return also breaks the chain if one tick is already queued.
     */
    private val timerRunnable = object : Runnable {
        override fun run() {
            if (!isRunning || isPaused) return
            if (countdownSec > 0) {
                // Only whole seconds are subtracted: with countdownSec 60 and 15.8 s passed,
                // remainingSec becomes 45.
                remainingSec = countdownSec - ((System.currentTimeMillis() - startTimeMs) / 1000).toInt()
                if (remainingSec <= 0) {
                    remainingSec = 0
                    autoEnd()
                    return
                }
            } else {
                elapsedMs = System.currentTimeMillis() - startTimeMs
            }
            updateStats()
            handler.postDelayed(this, 500)
        }
    }

    /**
     * Views for one line: the coloured original text and the box the user types into.
     */
    data class LineHolder(
        val tvOriginal: TextView,
        val etInput: EditText,
    )

    /**
     * testedChars holds the expected characters at every position the user has reached, correct or
     * not.
     */
    data class ScoreSnapshot(
        val wpm: Int,
        val accuracy: Int,
        val timeSec: Int,
        val correctChars: Int,
        val testedChars: Set<Char>,
    )

    /**
     * Mistake counts keyed by the expected character, not the typed one; insertion order is kept
     * and the dialog re-sorts it by count.
     */
    private val sessionMistakes = linkedMapOf<Char, Int>()
    /**
     * Last input seen for each line; recordLineMistakes compares against it so an unchanged wrong
     * character is not counted again.
     */
    private val prevLineInputs = mutableMapOf<Int, String>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.include_typing_practice_body, container, false)
    }

    /**
     * readArgs must run first because loading depends on source, type and content; line views must
     * exist before updateStats, which indexes lineHolders by line.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        readArgs()

        progressChapter = view.findViewById(R.id.progressChapter)
        tvProgressPercent = view.findViewById(R.id.tvProgressPercent)
        tvTime = view.findViewById(R.id.tvTime)
        tvWpm = view.findViewById(R.id.tvWpm)
        tvAccuracy = view.findViewById(R.id.tvAccuracy)
        tvMistakeBadge = view.findViewById(R.id.tvMistakeBadge)
        lineContainer = view.findViewById(R.id.lineContainer)
        scrollView = view.findViewById(R.id.scrollView)
        btnStartPause = view.findViewById(R.id.btnStartPause)
        btnReset = view.findViewById(R.id.btnReset)
        btnEnd = view.findViewById(R.id.btnEnd)

        if (source == "choose") {
            updateLevelBadge()
        }
        loadOriginalText()
        createLineViews()
        setupButtons()
        updateToolbarTitle()
        updateStats()
    }

    /**
     * Releases the player and cancels the timer so no tick touches views after they are destroyed.
     */
    override fun onDestroyView() {
        stopListenAudio()
        handler.removeCallbacks(timerRunnable)
        super.onDestroyView()
    }

    /**
     * Leaving the screen saves the session; sessionPersisted stops a second save if it already
     * ended.
     */
    override fun onPause() {
        persistSessionStats()
        super.onPause()
    }

    private fun hostActivity(): TypingPracticeActivity? = activity as? TypingPracticeActivity

    private fun isHomeChallenge(): Boolean =
        source == "daily" ||
            source == "accuracy" ||
            source == "timed"

    private fun isListenMode(): Boolean =
        source == "listen" && audioUrl.isNotBlank()

    private var audioUrl = ""
    private var mediaPlayer: MediaPlayer? = null

    /**
     * In choose mode the text is the content of the category whose index matches, taken from the
     * first data entry of the type; if nothing matches it stays empty.
     */
    private fun loadOriginalText() {
        if (source == "choose") {
            val typeDatas = AssetsJsonUtil.getDataByType(requireContext(), selectType)
            if (typeDatas.isNotEmpty()) {
                val bean = typeDatas[0]
                originalContent = bean.categories.find { it.index == index }?.content ?: ""
            }
        }
        // 首页挑战没有传入内容时随机选一篇文章
        if (isHomeChallenge() && originalContent.isBlank()) {
            applyRandomArticleForChallenge()
        }
        // Splits at width 20 using a split type resolved from the section type and the content.
        originalLines = splitIntoLines(originalContent, 20, selectType)
    }

    private fun applyRandomArticleForChallenge() {
        val ctx = requireContext()
        val (type, content) = AssetsJsonUtil.randomArticle(ctx)
        selectType = type
        originalContent = content
        when (source) {
            "daily",
            "accuracy" -> {
                // Daily and accuracy challenges replace any passed countdown with one derived from
                // the chosen article; timed keeps the value from the arguments.
                countdownSec = AssetsJsonUtil.calcCountdownSec(content)
            }
            "timed" -> {
                // 定时模式保持原有倒计时
            }
            else -> {}
        }
    }

    /**
     * Rebuilds every line from scratch, clearing holders, stored inputs and views, so it can be
     * called again when the section changes.
     */
    private fun createLineViews() {
        lineHolders.clear()
        prevLineInputs.clear()
        lineContainer.removeAllViews()
        val inflater = LayoutInflater.from(requireContext())

        originalLines.forEachIndexed { lineIndex, lineText ->
            val itemView = inflater.inflate(R.layout.item_typing_line, lineContainer, false)
            val tvOriginal = itemView.findViewById<TextView>(R.id.tvOriginal)
            val etInput = itemView.findViewById<EditText>(R.id.etInput)

            tvOriginal.text = lineText
            // Input can never be longer than its original line, so filling the box means the line
            // is complete.
            etInput.filters = arrayOf(InputFilter.LengthFilter(lineText.length))
            // The watcher reads the line number back from this tag.
            etInput.tag = lineIndex
            prevLineInputs[lineIndex] = ""

            // Clicking a box that cannot take input only shows a hint about why; the current line
            // just gets focus.
            etInput.setOnClickListener {
                val message = when {
                    !isRunning -> "请先点击开始"
                    isPaused -> "已暂停，请先继续"
                    lineIndex > currentLine -> "请先完成上一行（含标点符号）"
                    lineIndex < currentLine -> "该行已完成"
                    else -> { etInput.requestFocus(); return@setOnClickListener }
                }
                Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
            }

            etInput.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    // Both flags are set around programmatic text changes (clearing on reset,
                    // re-applying coloured spans), which would otherwise re-enter this path and
                    // count mistakes or advance lines.
                    if (isResetting || stylingInputColors) return
                    val lineIdx = etInput.tag as? Int ?: return
                    recordLineMistakes(lineIdx, s?.toString() ?: "")
                    updateLineColor(lineIdx)
                    checkLineComplete(lineIdx)
                    updateStats()
                }
            })

            lineContainer.addView(itemView)
            lineHolders.add(LineHolder(tvOriginal, etInput))
        }
        syncInputEnabledState()
    }

    /**
     * 串行进度：只允许当前行输入；完成后点亮下一行。
     */
    private fun syncInputEnabledState() {
        // Computed once for all lines: every box except the current one is disabled and loses
        // focus, and none is enabled while stopped or paused.
        val canType = isRunning && !isPaused
        lineHolders.forEachIndexed { idx, holder ->
            val enabled = canType && idx == currentLine
            holder.etInput.isEnabled = enabled
            if (!enabled) holder.etInput.clearFocus()
        }
        if (canType && currentLine < lineHolders.size) {
            lineHolders[currentLine].etInput.requestFocus()
        }
    }
    private fun setupButtons() {
        btnStartPause.setOnClickListener { toggleStartPause() }
        btnReset.setOnClickListener { resetTyping() }
        btnEnd.setOnClickListener { onClickEnd() }
    }

    private fun readArgs() {
        // With no arguments, every field keeps its initial value, so the fragment acts as choose
        // mode for type 0, section 0.
        val args = arguments ?: return
        source = args.getString(TypingRoutes.EXTRA_SOURCE, "choose")
        selectType = args.getInt(TypingRoutes.EXTRA_SELECT_TYPE, 0)
        index = args.getInt(TypingRoutes.EXTRA_INDEX, 0)
        countdownSec = args.getInt(TypingRoutes.EXTRA_COUNTDOWN, 0)
        title = args.getString(TypingRoutes.EXTRA_TITLE) ?: ""
        originalContent = args.getString(TypingRoutes.EXTRA_CONTENT) ?: ""
        audioUrl = args.getString(TypingRoutes.EXTRA_AUDIO_URL) ?: ""
        customId = args.getString(TypingRoutes.EXTRA_CUSTOM_ID) ?: ""
        remainingSec = 0
    }

    /**
     * Any earlier player is released first; playback starts only once asynchronous preparation
     * finishes, and failures thrown while setting up show a hint that text typing can go on.
     */
    private fun startListenAudio() {
        if (audioUrl.isBlank()) return
        try {
            mediaPlayer?.release()
            MediaPlayer().apply {
                mediaPlayer = this
                setDataSource(audioUrl)
                prepareAsync()
                setOnPreparedListener { start() }
            }
        } catch (_: Exception) {
            mediaPlayer?.release()
            mediaPlayer = null
            Toast.makeText(requireContext(), "音频加载失败，可继续文字听打", Toast.LENGTH_SHORT).show()
        }
    }

    private fun stopListenAudio() {
        mediaPlayer?.stop()
        mediaPlayer?.release()
        mediaPlayer = null
    }

    private fun toggleStartPause() {
        if (!isRunning) {
            isRunning = true
            isPaused = false
            startTimeMs = System.currentTimeMillis()
            remainingSec = countdownSec
            btnStartPause.setImageResource(R.drawable.ic_tz_pause)
            currentLine = 0
            syncInputEnabledState()
            if (isListenMode()) startListenAudio()
        } else if (!isPaused) {
            isPaused = true
            handler.removeCallbacks(timerRunnable)
            btnStartPause.setImageResource(R.drawable.ic_tz_start)
            enableCurrentLine(false)
            if (isListenMode()) mediaPlayer?.pause()
            return
        } else {
            isPaused = false
            // Moves the start back by the time already used: countdown 60 paused at 45 remaining
            // gives now minus 15000 ms, so the next tick shows 45 again.
            startTimeMs = System.currentTimeMillis() -
                if (countdownSec > 0) (countdownSec - remainingSec) * 1000L else elapsedMs
            btnStartPause.setImageResource(R.drawable.ic_tz_pause)
            enableCurrentLine(true)
            if (isListenMode()) mediaPlayer?.start()
        }
        handler.post(timerRunnable)
    }

    /**
     * Both branches end in syncInputEnabledState; disabling also clears focus from the current box
     * first.
     */
    private fun enableCurrentLine(enable: Boolean) {
        if (!enable) {
            if (currentLine < lineHolders.size) lineHolders[currentLine].etInput.clearFocus()
            syncInputEnabledState()
            return
        }
        syncInputEnabledState()
    }

    private var stylingInputColors = false

    /**
     * Colours both views of one line; it is called after each edit and on reset, when inputs are
     * empty and every original character gets the untyped colour.
     */
    private fun updateLineColor(lineIndex: Int) {
        if (lineIndex >= lineHolders.size) return
        val holder = lineHolders[lineIndex]
        val original = originalLines[lineIndex]
        val input = holder.etInput.text?.toString() ?: ""

        val untypedColor = ContextCompat.getColor(requireContext(), R.color.color_text_untyped)
        val greenColor = ContextCompat.getColor(requireContext(), R.color.color_text_correct)
        val redColor = ContextCompat.getColor(requireContext(), R.color.color_text_wrong)

        // 原文：未输入部分为未输入色，已输入部分按对错标绿/红
        val originalSpannable = SpannableString(original).apply {
            for (i in original.indices) {
                val color = when {
                    // Positions not reached yet keep the untyped colour; reached positions are
                    // green when they match and red when they do not.
                    i >= input.length -> untypedColor
                    else -> if (input[i] == original[i]) greenColor else redColor
                }
                setSpan(ForegroundColorSpan(color), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        holder.tvOriginal.setText(originalSpannable, TextView.BufferType.SPANNABLE)

        if (input.isEmpty()) {
            // The outer check makes this branch a no-op in practice; it only clears the box under
            // the styling flag so the watcher ignores it.
            if (holder.etInput.text?.isNotEmpty() == true) {
                stylingInputColors = true
                holder.etInput.text?.clear()
                stylingInputColors = false
            }
            return
        }

        // Caret position is saved before setText and restored afterwards, clamped to the new text
        // length.
        val cursor = holder.etInput.selectionStart.coerceAtLeast(0).coerceAtMost(input.length)
        val spannable = SpannableString(input).apply {
            for (i in input.indices) {
                val inBounds = i < original.length
                val color = if (inBounds && input[i] == original[i]) greenColor else redColor
                setSpan(ForegroundColorSpan(color), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        // setText fires afterTextChanged again; the flag makes that nested call return at once.
        stylingInputColors = true
        holder.etInput.setText(spannable, TextView.BufferType.SPANNABLE)
        holder.etInput.setSelection(cursor)
        stylingInputColors = false
    }

    private fun checkLineComplete(lineIndex: Int) {
        if (lineIndex >= lineHolders.size) return
        val input = lineHolders[lineIndex].etInput.text?.toString() ?: ""
        // A line counts as done once its length matches, even with wrong characters; correctness
        // only affects accuracy and colours.
        if (input.length < originalLines[lineIndex].length) return

        val nextIndex = lineIndex + 1
        if (nextIndex >= lineHolders.size) {
            // The last line ends the session only while running; choose mode goes to the
            // section-end flow, every other source to the challenge result.
            if (!isRunning) return
            if (source == "choose") handleChooseEnd()
            else finishChallengeAndShowResult()
            return
        }
        // 串行：只允许从当前行推进
        if (nextIndex <= currentLine) return

        currentLine = nextIndex
        syncInputEnabledState()
        // Posted so the scroll runs after the layout change caused by enabling the next line.
        scrollView.post { scrollView.smoothScrollTo(0, lineHolders[nextIndex].etInput.bottom) }
    }

    private fun updateStats() {
        var totalChars = 0
        var typedChars = 0
        var correctChars = 0

        originalLines.forEachIndexed { i, line ->
            totalChars += line.length
            // Only positions inside the original line are counted, so typed characters can never
            // exceed the total.
            val input = lineHolders[i].etInput.text.toString()
            input.forEachIndexed { j, c ->
                if (j < line.length) {
                    typedChars++
                    if (c == line[j]) correctChars++
                }
            }
        }

        // Integer percent: 50 characters reached out of 200 gives 25.
        val progress = if (totalChars > 0) ((typedChars * 100) / totalChars).coerceIn(0, 100) else 0
        progressChapter.progress = progress
        tvProgressPercent.text = "$progress%"

        // In countdown mode the label shows the remaining time, not time used.
        val showSec = if (countdownSec > 0) remainingSec else (elapsedMs / 1000).toInt()
        tvTime.text = String.format("用时 %02d:%02d", showSec / 60, showSec % 60)

        // At least one second keeps the division finite: 90 correct characters in 45 s is 90 /
        // 0.75 = 120 WPM.
        val elapsedMin = (elapsedSecForStats().coerceAtLeast(1)) / 60.0
        val wpm = if (correctChars > 0) (correctChars / elapsedMin).toInt() else 0
        tvWpm.text = "$wpm WPM"

        // Integer division truncates: 47 correct out of 50 reached gives 94.
        val accuracy = if (typedChars > 0) (correctChars * 100) / typedChars else 0
        tvAccuracy.text = "准确率 $accuracy%"
        tvMistakeBadge.text = "错字 ${sessionMistakes.values.sum()}"
    }

    /**
     * Countdown uses seconds used so far; count-up prefers the value stored by the timer and falls
     * back to a live reading from startTimeMs.
     */
    private fun elapsedSecForStats(): Int = when {
        countdownSec > 0 -> countdownSec - remainingSec
        elapsedMs > 0 -> (elapsedMs / 1000).toInt()
        startTimeMs > 0 -> ((System.currentTimeMillis() - startTimeMs) / 1000).toInt()
        else -> 0
    }

    private var isResetting = false

    /**
     * Saves the session in progress before wiping it, then clears the flag so the next run can be
     * saved on its own.
     */
    private fun resetTyping() {
        persistSessionStats()
        sessionPersisted = false
        sessionMistakes.clear()
        prevLineInputs.clear()
        // Keeps the watcher from reacting while the boxes are cleared below.
        isResetting = true
        isRunning = false
        isPaused = false
        handler.removeCallbacks(timerRunnable)
        elapsedMs = 0
        currentLine = 0
        btnStartPause.setImageResource(R.drawable.ic_tz_start)
        remainingSec = countdownSec
        lineHolders.forEachIndexed { idx, holder ->
            prevLineInputs[idx] = ""
            holder.etInput.text?.clear()
            holder.etInput.isEnabled = false
        }
        // Repaints every original row in the untyped colour now that all inputs are empty.
        originalLines.indices.forEach { updateLineColor(it) }
        syncInputEnabledState()
        updateStats()
        isResetting = false
    }

    private fun onClickEnd() {
        if (source == "choose") handleChooseEnd()
        else showEndDialog()
    }

    /**
     * The last section skips the question and settles at once; any other section lets the user
     * choose between the next section and settling.
     */
    private fun handleChooseEnd() {
        val ctx = requireContext()
        val typeDatas = AssetsJsonUtil.getDataByType(ctx, selectType)
        val dataBean = typeDatas.firstOrNull()
        // Highest category index in the type; if no data is found, the current index is used,
        // which makes this the last section.
        val total = dataBean?.categories?.maxByOrNull { it.index }?.index ?: index
        if (index >= total) {
            val score = calcScore()
            isRunning = false
            handler.removeCallbacks(timerRunnable)
            persistSessionStats()
            showResultDialog(score, "practice")
            return
        }
        AlertDialog.Builder(requireContext())
            .setTitle("本节完成")
            .setMessage("是否进入下一节抄写？（取消可留在本节或结算）")
            .setPositiveButton("下一节") { _, _ ->
                persistSessionStats()
                // The next section starts a new session, so its results are saved separately.
                sessionPersisted = false
                goToNextLevel()
            }
            .setNegativeButton("结算本节") { _, _ ->
                val score = calcScore()
                isRunning = false
                handler.removeCallbacks(timerRunnable)
                persistSessionStats()
                showResultDialog(score, "practice")
            }
            .show()
    }

    /**
     * Advances to the next section and rebuilds its lines while the watcher is muted; the timer
     * and run state go back to not started.
     */
    private fun goToNextLevel() {
        index++
        sessionMistakes.clear()
        prevLineInputs.clear()
        isResetting = true
        isRunning = false
        isPaused = false
        handler.removeCallbacks(timerRunnable)
        elapsedMs = 0
        currentLine = 0
        btnStartPause.setImageResource(R.drawable.ic_tz_start)
        updateLevelBadge()
        loadOriginalText()
        createLineViews()
        updateStats()
        isResetting = false
    }

    private fun updateToolbarTitle() {
        val host = hostActivity() ?: return
        val displayTitle: CharSequence = if (title.isEmpty()) "打字练习" else title
        val resolved = if (source == "choose") {
            val ctx = requireContext()
            // In choose mode the data entry's file value becomes the title when available;
            // otherwise the passed title, or a default when it is empty.
            AssetsJsonUtil.getDataByType(ctx, selectType).firstOrNull()?.file ?: displayTitle
        } else {
            displayTitle
        }
        host.setToolbarTitle(resolved)
    }

    /**
     * Replaces whatever is in the toolbar's right area with a single section label.
     */
    private fun updateLevelBadge() {
        val host = hostActivity() ?: return
        val right = host.toolbarRight
        right.removeAllViews()
        val tv = TextView(requireContext()).apply {
            text = "第${ChineseNumberUtils.toChinese(index)}节"
            setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
            textSize = 15f
            setPadding(dp(10), dp(3), dp(14), dp(3))
        }
        right.addView(tv)
    }

    /**
     * Converts dp to pixels and rounds: 10 at density 2.75 gives 28.
     */
    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density).roundToInt()

    /**
     * Same counting rule as updateStats, but it also gathers the expected characters reached and
     * reports the elapsed seconds it used.
     */
    private fun calcScore(): ScoreSnapshot {
        var correctChars = 0
        var totalChars = 0
        val testedChars = linkedSetOf<Char>()
        originalLines.forEachIndexed { i, line ->
            val input = lineHolders[i].etInput.text.toString()
            line.forEachIndexed { j, c ->
                if (j < input.length) {
                    totalChars++
                    testedChars.add(c)
                    if (input[j] == c) correctChars++
                }
            }
        }
        val elapsedSec = elapsedSecForStats()
        val minutes = elapsedSec.coerceAtLeast(1) / 60.0
        val wpm = if (correctChars > 0) (correctChars / minutes).toInt() else 0
        val accuracy = if (totalChars > 0) (correctChars * 100) / totalChars else 0
        return ScoreSnapshot(
            wpm = wpm,
            accuracy = accuracy,
            timeSec = elapsedSec,
            correctChars = correctChars,
            testedChars = testedChars,
        )
    }

    // 只记录与上次该位置输入不同的新错字，跳过空白字符
    private fun recordLineMistakes(lineIndex: Int, input: String) {
        // Only positions inside the original line are checked.
        if (lineIndex >= originalLines.size) return
        val original = originalLines[lineIndex]
        val prev = prevLineInputs[lineIndex].orEmpty()
        input.forEachIndexed { idx, c ->
            if (idx >= original.length) return@forEachIndexed
            val prevChar = if (idx < prev.length) prev[idx] else null
            // Example: original "abc", previous "ax", new "axy". Index 1 is still 'x', so it is
            // skipped; index 2 'y' differs from 'c' and has no previous char, so 'c' gains one.
            // Deleting and retyping a wrong character counts it again.
            if (c != original[idx] && (prevChar == null || c != prevChar)) {
                val key = original[idx]
                if (!key.isWhitespace()) {
                    sessionMistakes[key] = (sessionMistakes[key] ?: 0) + 1
                }
            }
        }
        // Stored even when nothing was counted, so the next edit compares against this input.
        prevLineInputs[lineIndex] = input
    }

    private fun persistSessionStats() {
        if (sessionPersisted) return
        val score = calcScore()
        val hasMistakes = sessionMistakes.isNotEmpty()
        // A session with no correct characters and no mistakes is skipped and stays unsaved, so a
        // later call can still save it.
        if (score.correctChars <= 0 && !hasMistakes) return

        if (score.correctChars > 0) {
            val isChallenge = isHomeChallenge()
            // Home challenges save under their own source; every other source, listen and custom
            // included, saves as practice.
            val scoreMode = if (isChallenge) source else "practice"
            ScoreStorage.saveScore(
                requireContext(),
                score.wpm,
                score.accuracy,
                score.timeSec,
                score.correctChars,
                isChallenge,
                scoreMode,
            )
            if (source == "choose") {
                MistakeNotebookStorage.recordLevelProgress(selectType, index, score.wpm, score.accuracy)
            }
            if (source == "custom" && customId.isNotBlank()) {
                MistakeNotebookStorage.recordCustomWorkbookResult(customId, score.wpm, score.accuracy)
            }
        }
        // Mistake and tested-character statistics are saved even when no character was correct.
        if (hasMistakes || score.testedChars.isNotEmpty()) {
            MistakeNotebookStorage.recordPracticeSession(sessionMistakes, score.testedChars, score.accuracy)
        }
        sessionPersisted = true
    }

    private fun finishChallengeAndShowResult() {
        isRunning = false
        handler.removeCallbacks(timerRunnable)
        // Disables every box, including the current one, so nothing can be typed behind the
        // dialog.
        lineHolders.forEach { it.etInput.isEnabled = false }
        val score = calcScore()
        persistSessionStats()
        btnStartPause.setImageResource(R.drawable.ic_tz_start)
        showResultDialog(score, source)
    }

    /**
     * Mistakes are passed sorted from most to least frequent.
     */
    private fun showResultDialog(score: ScoreSnapshot, mode: String) {
        val mistakes = sessionMistakes.entries
            .sortedByDescending { it.value }
            .map { it.key to it.value }
        val ctx = requireContext()
        ChallengeResultDialog(
            ctx,
            score.wpm,
            score.accuracy,
            score.timeSec,
            mode,
            mistakes,
            {
                // The first action opens the library tab of the main screen and closes this
                // activity; the second only closes it.
                MainActivity.openTab(requireContext(), R.id.tab_library)
                requireActivity().finish()
            },
            { requireActivity().finish() },
        ).show()
    }

    /**
     * Runs from the timer tick when the countdown reaches zero; it saves and shows the result in
     * the same way as the challenge finish path.
     */
    private fun autoEnd() {
        isRunning = false
        handler.removeCallbacks(timerRunnable)
        lineHolders.forEach { it.etInput.isEnabled = false }
        val score = calcScore()
        persistSessionStats()
        showResultDialog(score, source)
    }

    private fun showEndDialog() {
        AlertDialog.Builder(requireContext())
            .setTitle("提示")
            .setMessage("是否结束抄写并保存记录？")
            .setPositiveButton("确定保存") { _, _ -> saveAndShowResult() }
            .setNegativeButton("继续练习", null)
            .show()
    }

    /**
     * Used by the confirm button of the end dialog.
     */
    private fun saveAndShowResult() {
        finishChallengeAndShowResult()
    }

    /**
     * Line layout is decided by TypingLineSplitter.
     */
    private fun splitIntoLines(content: String, width: Int, type: Int): List<String> {
        val splitType = TypingLineSplitter.resolveSplitType(type, content)
        return TypingLineSplitter.split(content, width, splitType)
    }
}
