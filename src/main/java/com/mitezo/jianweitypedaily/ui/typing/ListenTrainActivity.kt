/*
 * Runs the listening-practice hub: it loads the whole listen pack once, shows a lesson count per
 * category, and lists lessons filtered by a row of category chips. The selected key lives in
 * selectedCategory. Every chip tap goes through selectCategory to applyCategoryFilter, which
 * restyles all chips and hands the filtered list to LessonAdapter. The random button draws from
 * the same filter, and the category cards open ListenLessonListActivity for one category. A lesson
 * tap, whether from the list or at random, opens that lesson in listen mode by its id.
 */
package com.mitezo.jianweitypedaily.ui.typing

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mitezo.jianweitypedaily.R
import com.mitezo.jianweitypedaily.model.ExtendedAssets
import com.mitezo.jianweitypedaily.model.ListenLesson
import com.mitezo.jianweitypedaily.util.SystemBars

class ListenTrainActivity : AppCompatActivity() {

    /**
     * Set once in onCreate from the listen pack and never changed afterwards; both the filter and
     * the random pick read from it.
     */
    private lateinit var allLessons: List<ListenLesson>
    private lateinit var lessonAdapter: LessonAdapter
    /**
     * Maps each category key, including all, to its chip. The keys must match the category strings
     * on lessons for a chip to select anything.
     */
    private lateinit var chipMap: Map<String, TextView>
    /**
     * all means no filtering; any other value is compared with each lesson's category.
     */
    private var selectedCategory = "all"

    override fun onCreate(savedInstanceState: Bundle?) {
        with(SystemBars) { enableEdgeToEdge() }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_listen_train)
        with(SystemBars) { findViewById<View>(R.id.typingToolbar).applySystemBarInsets(true, false, true) }
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvToolbarTitle).text = "听打训练室"

        val pack = ExtendedAssets.listenPack(this)
        allLessons = pack.lessons

        findViewById<View>(R.id.btnRandomLesson).setOnClickListener { openRandomLesson() }
        // Each count scans the full pack for one category, so a lesson whose category is none of
        // the three is counted nowhere.
        findViewById<TextView>(R.id.tvCountNews).text =
            pack.lessons.count { it.category == "news" }.toString() + "篇"
        findViewById<TextView>(R.id.tvCountSpeech).text =
            pack.lessons.count { it.category == "speech" }.toString() + "篇"
        findViewById<TextView>(R.id.tvCountMusic).text =
            pack.lessons.count { it.category == "music" }.toString() + "篇"

        findViewById<View>(R.id.categoryNews).setOnClickListener { openNewsList() }
        findViewById<View>(R.id.categorySpeech).setOnClickListener { openSpeechList() }
        findViewById<View>(R.id.categoryMusic).setOnClickListener { openMusicList() }

        val recycler = findViewById<RecyclerView>(R.id.lessonList)
        recycler.layoutManager = LinearLayoutManager(this)
        lessonAdapter = LessonAdapter { lesson ->
            ArticleDetailActivity.openListen(this, lesson.id)
        }
        recycler.adapter = lessonAdapter

        chipMap = mapOf(
            "all" to findViewById<TextView>(R.id.chipListenAll),
            "news" to findViewById<TextView>(R.id.chipListenNews),
            "speech" to findViewById<TextView>(R.id.chipListenSpeech),
            "music" to findViewById<TextView>(R.id.chipListenMusic),
        )
        chipMap.forEach { (key, chip) ->
            chip.setOnClickListener { selectCategory(key) }
        }
        // Must run after lessonAdapter and chipMap are set, since it reads both lateinit fields;
        // it fills the list for the initial all selection.
        applyCategoryFilter()
    }

    private fun openRandomLesson() {
        // Honors the current chip, so with news selected only news lessons are drawn. An empty
        // pool makes randomOrNull return null, and then the tap does nothing.
        val pool = if (selectedCategory == "all") allLessons
        else allLessons.filter { it.category == selectedCategory }
        val lesson = pool.randomOrNull() ?: return
        ArticleDetailActivity.openListen(this, lesson.id)
    }

    private fun selectCategory(category: String) {
        selectedCategory = category
        applyCategoryFilter()
    }

    private fun applyCategoryFilter() {
        // The selected chip takes white as its text color and the others take the unselected chip
        // color. Backgrounds switch between the two chip drawables.
        val selectedTextColor = ContextCompat.getColor(this, R.color.white)
        val unselectedTextColor = ContextCompat.getColor(this, R.color.chip_unselected_text)
        chipMap.forEach { (key, chip) ->
            val selected = key == selectedCategory
            chip.setBackgroundResource(
                if (selected) R.drawable.bg_chip_selected else R.drawable.bg_chip_unselected,
            )
            chip.setTextColor(if (selected) selectedTextColor else unselectedTextColor)
        }
        // The adapter copies the entries into its own list, so the filtered list built here is not
        // kept.
        lessonAdapter.submit(
            if (selectedCategory == "all") allLessons
            else allLessons.filter { it.category == selectedCategory },
        )
    }

    private fun openNewsList() {
        startActivity(ListenLessonListActivity.intent(this, "news", "新闻播报"))
    }

    private fun openSpeechList() {
        startActivity(ListenLessonListActivity.intent(this, "speech", "演讲实录"))
    }

    private fun openMusicList() {
        startActivity(ListenLessonListActivity.intent(this, "music", "歌曲片段"))
    }

    /**
     * Owns a mutable list that submit replaces wholesale, and adds a category icon to each row.
     */
    class LessonAdapter(
        private val onPick: (ListenLesson) -> Unit,
    ) : RecyclerView.Adapter<LessonAdapter.VH>() {

        private val items = ArrayList<ListenLesson>()

        class VH(view: View) : RecyclerView.ViewHolder(view) {
            val iconWrap: View = view.findViewById(R.id.iconWrap)
            val categoryIcon: ImageView = view.findViewById(R.id.ivCategory)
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

        fun submit(list: List<ListenLesson>) {
            items.clear()
            items.addAll(list)
            // Redraws every row, because any filter change may replace the whole list.
            notifyDataSetChanged()
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val lesson = items[position]
            holder.title.text = lesson.title
            // Rounds up to whole minutes, so 90 seconds gives (90+59)/60 = 2.
            holder.duration.text = "约${(lesson.durationSec + 59) / 60}分钟"
            holder.author.text = lesson.author.ifBlank { lesson.subtitle }
            holder.preview.text = lesson.text
            // Speech and music get their own icon and tint. Every other category, including
            // unknown ones, shows the news icon on the blue tint.
            val (iconRes, bgRes) = when (lesson.category) {
                "speech" -> R.drawable.ic_cat_speech to R.drawable.bg_icon_tint_coral
                "music" -> R.drawable.ic_cat_music to R.drawable.bg_icon_tint_violet
                else -> R.drawable.ic_cat_news to R.drawable.bg_icon_tint_blue
            }
            holder.categoryIcon.setImageResource(iconRes)
            holder.iconWrap.setBackgroundResource(bgRes)
            // The listener is reset on each bind so that a recycled row opens the lesson it now
            // shows.
            holder.itemView.setOnClickListener { onPick(lesson) }
        }
    }

    companion object {
        /**
         * Takes no extras, so the screen always starts with the all chip selected.
         */
        fun intent(context: Context): Intent {
            return Intent(context, ListenTrainActivity::class.java)
        }
    }
}
