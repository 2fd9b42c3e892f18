/*
 * Shows the listen lessons of one category in a scrolling list and opens the chosen lesson in the
 * article detail screen. Callers build the launch intent through the companion's intent function,
 * which stores the category key and the toolbar title as extras. onCreate reads those extras back,
 * loads that category's lessons from ExtendedAssets once, and hands them to a fixed-list adapter.
 * The adapter's click callback starts listen mode for the tapped lesson's id.
 */
package com.mitezo.jianweitypedaily.ui.typing

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mitezo.jianweitypedaily.R
import com.mitezo.jianweitypedaily.model.ExtendedAssets
import com.mitezo.jianweitypedaily.model.ListenLesson
import com.mitezo.jianweitypedaily.util.SystemBars

class ListenLessonListActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_CATEGORY = "category"
        private const val EXTRA_TITLE = "title"

        /**
         * Packs the category key used to look up lessons and the text shown in the toolbar.
         * onCreate reads both back under the same extra keys, so the keys here and there must stay
         * in step.
         */
        fun intent(context: Context, category: String, title: String): Intent {
            return Intent(context, ListenLessonListActivity::class.java).apply {
                putExtra(EXTRA_CATEGORY, category)
                putExtra(EXTRA_TITLE, title)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge is turned on before super.onCreate, and the toolbar then has the system bar
        // insets applied so its content is laid out around the bars.
        with(SystemBars) { enableEdgeToEdge() }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_content_hub)
        with(SystemBars) { findViewById<View>(R.id.typingToolbar).applySystemBarInsets(true, false, true) }
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }

        // A missing extra becomes an empty string rather than null, so both the lesson lookup and
        // the toolbar title always get a non-null value.
        val category = intent.getStringExtra(EXTRA_CATEGORY).orEmpty()
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        findViewById<TextView>(R.id.tvToolbarTitle).text = title

        val lessons = ExtendedAssets.lessonsForCategory(this, category)
        val adapter = Adapter(lessons) { lesson ->
            ArticleDetailActivity.openListen(this, lesson.id)
        }
        findViewById<RecyclerView>(R.id.recycler).apply {
            layoutManager = LinearLayoutManager(this@ListenLessonListActivity)
            this.adapter = adapter
        }
    }

    /**
     * Takes its list once at construction and never replaces it, so the rows stay as loaded in
     * onCreate.
     */
    class Adapter(
        private val items: List<ListenLesson>,
        private val onPick: (ListenLesson) -> Unit,
    ) : RecyclerView.Adapter<Adapter.VH>() {

        class VH(view: View) : RecyclerView.ViewHolder(view) {
            val title: TextView = view.findViewById(R.id.tvTitle)
            val duration: TextView = view.findViewById(R.id.tvDuration)
            val author: TextView = view.findViewById(R.id.tvAuthor)
            val preview: TextView = view.findViewById(R.id.tvPreview)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_listen_lesson, parent, false)
            return VH(view)
        }

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val lesson = items[position]
            holder.title.text = lesson.title
            // Rounds the duration up to whole minutes: 61 seconds gives (61+59)/60 = 2, 60 gives
            // 1, and 0 gives 0.
            holder.duration.text = "约${(lesson.durationSec + 59) / 60}分钟"
            // Falls back to the subtitle when the author is empty or only whitespace.
            holder.author.text = lesson.author.ifBlank { lesson.subtitle }
            holder.preview.text = lesson.text
            holder.itemView.setOnClickListener { onPick(lesson) }
        }
    }
}
