/*
 * Shows the detail page for one text of three kinds (listen lesson, poem or daily recommendation),
 * picked by the kind extra and filled from the intent or from ExtendedAssets, and then starts the
 * matching practice through TypingRoutes. The companion factories write the extras, and onCreate
 * sends control to one bind method. Each bind method fills the shared fields through bindCommon
 * and wires the start button. Listen lessons with an audio URL also get a preview button, backed
 * by a lazily created MediaPlayer that is released on completion, on starting listen practice and
 * in onDestroy.
 */
package com.mitezo.jianweitypedaily.ui.typing

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.mitezo.jianweitypedaily.R
import com.mitezo.jianweitypedaily.model.AssetsJsonUtil
import com.mitezo.jianweitypedaily.model.ExtendedAssets
import com.mitezo.jianweitypedaily.model.ListenLesson
import com.mitezo.jianweitypedaily.model.RecommendItem
import com.mitezo.jianweitypedaily.util.SystemBars

/**
 * 选文详情：古诗词 / 听打原文 / 今日推荐，点开始按钮后经 [TypingRoutes] 进入练习。
 */
class ArticleDetailActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_KIND = "detail_kind"
        const val EXTRA_ID = "detail_id"
        const val EXTRA_TITLE = "detail_title"
        const val EXTRA_AUTHOR = "detail_author"
        const val EXTRA_CONTENT = "detail_content"
        const val EXTRA_TAG = "detail_tag"

        const val KIND_LISTEN = "listen"
        const val KIND_POETRY = "poetry"
        const val KIND_RECOMMEND = "recommend"

        /**
         * Listen and recommend pages pass only an id and look the text up again; poetry pages
         * carry the whole text in the intent.
         */
        fun openListen(context: Context, lessonId: Int) {
            context.startActivity(
                Intent(context, ArticleDetailActivity::class.java).apply {
                    putExtra(EXTRA_KIND, KIND_LISTEN)
                    putExtra(EXTRA_ID, lessonId)
                }
            )
        }

        fun openPoetry(
            context: Context,
            title: String,
            author: String,
            content: String,
            tag: String
        ) {
            context.startActivity(
                Intent(context, ArticleDetailActivity::class.java).apply {
                    putExtra(EXTRA_KIND, KIND_POETRY)
                    putExtra(EXTRA_TITLE, title)
                    putExtra(EXTRA_AUTHOR, author)
                    putExtra(EXTRA_CONTENT, content)
                    putExtra(EXTRA_TAG, tag)
                }
            )
        }

        fun openRecommend(context: Context, recommendedId: Int) {
            context.startActivity(
                Intent(context, ArticleDetailActivity::class.java).apply {
                    putExtra(EXTRA_KIND, KIND_RECOMMEND)
                    putExtra(EXTRA_ID, recommendedId)
                }
            )
        }
    }

    /**
     * Null until the first preview tap, and set back to null by every release, so the next tap
     * builds a new player.
     */
    private var previewPlayer: MediaPlayer? = null
    /** True once the held player has finished preparing, so start is called only then. */
    private var previewReady = false
    /**
     * An empty value means no preview; togglePreview returns at once while it is blank.
     */
    private var previewUrl: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        with(SystemBars) {
            enableEdgeToEdge()
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_article_detail)
        with(SystemBars) {
            findViewById<View>(R.id.typingToolbar).applySystemBarInsets(
                padTop = true
            )
        }

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<View>(R.id.btnPreviewAudio).setOnClickListener { togglePreview() }

        // A missing or unknown kind closes the page before anything is shown.
        when (intent.getStringExtra(EXTRA_KIND).orEmpty()) {
            KIND_LISTEN -> bindListen()
            KIND_POETRY -> bindPoetry()
            KIND_RECOMMEND -> bindRecommend()
            else -> finish()
        }
    }

    private fun bindListen() {
        // A missing id reads as 0, so the page closes unless a lesson really has id 0.
        val id = intent.getIntExtra(EXTRA_ID, 0)
        // The return inside run leaves bindListen, so nothing below runs for an unknown id.
        val lesson = ExtendedAssets.listenPack(this).lessons.find { it.id == id } ?: run {
            finish()
            return
        }
        // Falls back to a fixed label when no category matches the lesson's category.
        val catLabel = ExtendedAssets.listenPack(this).categories
            .find { it.type == lesson.category }
            ?.title ?: "听打训练"
        // 时长按分钟向上取整
        val durationMin = ((lesson.durationSec + 59) / 60)
        bindCommon(
            tag = catLabel,
            title = lesson.title,
            minutes = durationMin,
            content = lesson.text,
            sourceLine = buildString {
                append("来自:")
                if (!lesson.author.isBlank()) append(lesson.author)
                if (!lesson.subtitle.isBlank()) {
                    if (!lesson.author.isBlank()) append(" · ")
                    append(lesson.subtitle)
                }
            }
        )
        findViewById<TextView>(R.id.tvToolbarTitle).text = "听打详情"

        findViewById<TextView>(R.id.btnStart).text = "开始听打"
        findViewById<TextView>(R.id.btnStart).setOnClickListener {
            startListenPractice(lesson)
        }

        // The button is shown only here, and previewUrl is set first so togglePreview has a
        // source.
        if (!lesson.audioUrl.isBlank()) {
            previewUrl = lesson.audioUrl
            findViewById<View>(R.id.btnPreviewAudio).visibility = View.VISIBLE
        } else {
            hideAudioPreview()
        }
    }

    private fun bindPoetry() {
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        val author = intent.getStringExtra(EXTRA_AUTHOR).orEmpty()
        val content = intent.getStringExtra(EXTRA_CONTENT).orEmpty()
        val tag = intent.getStringExtra(EXTRA_TAG).orEmpty()
        hideAudioPreview()
        // Estimates one minute per 120 characters, rounded down and at least 1; 250 characters
        // give 2 and 100 give 1.
        val minutes = maxOf(1, content.length / 120)
        bindCommon(
            tag = tag,
            title = title,
            minutes = minutes,
            content = content,
            sourceLine = if (!author.isBlank()) "作者：$author" else "来自：古诗词文库"
        )
        findViewById<TextView>(R.id.tvToolbarTitle).text = "诗词详情"
        // Poetry practice uses a fixed type key and index with a countdown of 0.
        findViewById<TextView>(R.id.btnStart).setOnClickListener {
            TypingRoutes.openPractice(
                this, "poetry", 3, content,
                title = "$title · $author",
                countdownSec = 0
            )
        }
    }

    private fun bindRecommend() {
        val id = intent.getIntExtra(EXTRA_ID, 0)
        // Closes the page when no recommendation has this id, and the return leaves bindRecommend.
        val item = ExtendedAssets.recommendById(this, id) ?: run {
            finish()
            return
        }
        hideAudioPreview()
        bindCommon(
            tag = item.tag,
            title = item.title,
            minutes = item.minutes,
            content = item.content,
            sourceLine = item.sourceLine.ifEmpty { "来自:${item.subtitle}" }
        )
        findViewById<TextView>(R.id.tvToolbarTitle).text = "今日推荐"
        findViewById<TextView>(R.id.btnStart).setOnClickListener {
            startRecommendPractice(item)
        }
    }

    private fun bindCommon(
        tag: String,
        title: String,
        minutes: Int,
        content: String,
        sourceLine: String
    ) {
        findViewById<TextView>(R.id.tvTag).text = tag
        findViewById<TextView>(R.id.tvTitle).text = title
        findViewById<TextView>(R.id.tvMinutes).text = "约${minutes}分钟"
        // The count is the string length in UTF-16 units, not a count of words.
        findViewById<TextView>(R.id.tvWordCount).text = "${content.length}字"
        findViewById<TextView>(R.id.tvSource).text = sourceLine
        findViewById<TextView>(R.id.tvBody).text = content
    }

    private fun hideAudioPreview() {
        previewUrl = ""
        findViewById<View>(R.id.btnPreviewAudio).visibility = View.GONE
    }

    /**
     * Three cases: a playing player is paused; with no player a new one is prepared asynchronously
     * and starts when ready; otherwise the existing player is resumed once prepared.
     */
    private fun togglePreview() {
        if (previewUrl.isBlank()) return
        val btn = findViewById<TextView>(R.id.btnPreviewAudio)
        val player = previewPlayer
        if (player != null && player.isPlaying) {
            player.pause()
            btn.text = "试听音频"
            return
        }
        if (previewPlayer == null) {
            try {
                val mp = MediaPlayer()
                previewPlayer = mp
                mp.setDataSource(previewUrl)
                mp.setOnPreparedListener {
                    previewReady = true
                    mp.start()
                    btn.text = "暂停试听"
                }
                // Finishing playback frees the player, so the next tap streams from the start.
                mp.setOnCompletionListener {
                    btn.text = "试听音频"
                    releasePreview()
                }
                mp.prepareAsync()
            } catch (_: Exception) {
                Toast.makeText(this, "音频加载失败", Toast.LENGTH_SHORT).show()
                releasePreview()
            }
        } else if (previewReady) {
            previewPlayer?.start()
            btn.text = "暂停试听"
        }
    }

    private fun releasePreview() {
        previewPlayer?.release()
        previewPlayer = null
        previewReady = false
    }

    private fun startListenPractice(lesson: ListenLesson) {
        // Stops the preview before the practice screen plays the same lesson audio.
        releasePreview()
        TypingRoutes.openListenPractice(
            this,
            title = lesson.title,
            content = lesson.text,
            audioUrl = lesson.audioUrl
        )
    }

    private fun startRecommendPractice(item: RecommendItem) {
        TypingRoutes.openPractice(
            context = this,
            source = "recommend",
            selectType = 5,
            content = item.content,
            title = item.title,
            countdownSec = AssetsJsonUtil.calcCountdownSec(item.content)
        )
    }

    override fun onDestroy() {
        // Frees any preview player still held when the page goes away.
        releasePreview()
        super.onDestroy()
    }
}
