/*
 * Hosts one practice fragment under a custom toolbar. Launch extras written by TypingRoutes are
 * copied into the fragment's arguments under the same keys, with defaults for missing values. The
 * toolbar falls back to a fixed label when no title was passed. System bar insets are split so
 * that the toolbar pads its top and sides and the fragment container pads its bottom.
 */
package com.mitezo.jianweitypedaily.ui.typing

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import com.mitezo.jianweitypedaily.R
import com.mitezo.jianweitypedaily.util.SystemBars

class TypingPracticeActivity : AppCompatActivity() {

    private lateinit var tvToolbarTitle: TextView

    /**
     * The view is looked up on every access and not cached; it only works after setContentView,
     * and it gives hosted code the toolbar's right-hand container.
     */
    val toolbarRight: FrameLayout get() = findViewById(R.id.toolbarRight)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge is switched on before super.onCreate, so the window is set up before any
        // content is attached.
        with(SystemBars) { enableEdgeToEdge() }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_typing_practice)
        findViewById<View>(R.id.typingToolbar).apply {
            with(SystemBars) { applySystemBarInsets(padTop = true, padSides = true) }
            ViewCompat.requestApplyInsets(this)
        }
        findViewById<View>(R.id.practiceFragmentContainer).apply {
            with(SystemBars) { applySystemBarInsets(padBottom = true) }
            ViewCompat.requestApplyInsets(this)
        }
        tvToolbarTitle = findViewById(R.id.tvToolbarTitle)
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        // The raw title, which may be empty, goes to the fragment; only the toolbar gets the
        // fallback label.
        val title = intent.getStringExtra(TypingRoutes.EXTRA_TITLE).orEmpty()
        setToolbarTitle(title.ifEmpty { "打字练习" })
        // On recreation the fragment manager restores the existing fragment, so adding one only on
        // first creation avoids a second copy stacked in the container.
        if (savedInstanceState == null) {
            val fragment = TypingPracticeFragment().apply {
                arguments = TypingRoutes.practiceArgs(
                    source = intent.getStringExtra(TypingRoutes.EXTRA_SOURCE).orEmpty().ifEmpty { "choose" },
                    selectType = intent.getIntExtra(TypingRoutes.EXTRA_SELECT_TYPE, 0),
                    content = intent.getStringExtra(TypingRoutes.EXTRA_CONTENT).orEmpty(),
                    title = title,
                    countdownSec = intent.getIntExtra(TypingRoutes.EXTRA_COUNTDOWN, 0),
                    index = intent.getIntExtra(TypingRoutes.EXTRA_INDEX, 0),
                    audioUrl = intent.getStringExtra(TypingRoutes.EXTRA_AUDIO_URL).orEmpty(),
                    customId = intent.getStringExtra(TypingRoutes.EXTRA_CUSTOM_ID).orEmpty(),
                )
            }
            supportFragmentManager.beginTransaction()
                .replace(R.id.practiceFragmentContainer, fragment)
                .commit()
        }
    }

    /**
     * This writes to the lateinit field, so calling it before onCreate throws.
     */
    fun setToolbarTitle(title: CharSequence) {
        tvToolbarTitle.text = title
    }
}
