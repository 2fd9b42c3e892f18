/*
 * Shows a filterable list of pinyin drills or poetry texts, picked by the intent's mode extra,
 * with a row of filter chips above a RecyclerView. onCreate reads the mode and an optional sub
 * filter, sets the titles, then calls bindPinyin or bindPoetry. Each of these loads its sections,
 * rebuilds the chips and refills the shared rows list that the adapter reads, then refreshes it.
 * Tapping a chip sets selectedFilter and reruns the same bind function, so chips and rows are
 * always rebuilt together.
 */
package com.mitezo.jianweitypedaily.ui.typing

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mitezo.jianweitypedaily.R
import com.mitezo.jianweitypedaily.model.ExtendedAssets
import com.mitezo.jianweitypedaily.model.PinyinDrill
import com.mitezo.jianweitypedaily.model.PinyinSection
import com.mitezo.jianweitypedaily.model.PoetryItem
import com.mitezo.jianweitypedaily.util.SystemBars

/**
 * 内容中心：按模式列出拼音或古诗词课文，上方标签按分组筛选，点击进入练习；
 * 听打模式直接转到听打训练室。
 */
class ContentHubActivity : AppCompatActivity() {

    /**
     * One list entry; onClick is built per row, so it captures that row's own section and item.
     */
    data class Row(
        val title: String,
        val desc: String,
        val meta: String = "",
        val onClick: () -> Unit
    )

    /**
     * The same list instance is handed to the Adapter, so bind functions must clear and refill it
     * in place rather than assign a new list.
     */
    private val rows = mutableListOf<Row>()
    private lateinit var recycler: RecyclerView
    private lateinit var chipContainer: LinearLayout

    /**
     * Must equal a chip label; "全部" means every section is listed, and any other label that
     * matches no chip is reset by the bind functions.
     */
    private var selectedFilter = "全部"

    // 列表图标，按位置循环使用。
    private val hubIcons = intArrayOf(
        R.mipmap.ic_library_btn_1, R.mipmap.ic_library_btn_2, R.mipmap.ic_library_btn_3,
        R.mipmap.ic_library_btn_4, R.mipmap.ic_library_btn_5, R.mipmap.ic_library_btn_6,
        R.mipmap.ic_library_btn_7, R.mipmap.ic_library_btn_8
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        with(SystemBars) { enableEdgeToEdge() }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_content_hub)
        with(SystemBars) { findViewById<View>(R.id.typingToolbar).applySystemBarInsets(padTop = true, padSides = true) }

        recycler = findViewById(R.id.recycler)
        chipContainer = findViewById(R.id.hubChipContainer)
        findViewById<View>(R.id.btnBack).setOnClickListener { onBackPressedDispatcher.onBackPressed() }

        // A missing mode becomes an empty string, which gets the fallback titles and matches no
        // bind branch, leaving the list empty.
        val mode = intent.getStringExtra(EXTRA_MODE).orEmpty()
        val sub = intent.getStringExtra(EXTRA_SUB_FILTER)
        if (!sub.isNullOrBlank()) selectedFilter = sub
        findViewById<TextView>(R.id.tvToolbarTitle).text = when {
            mode == MODE_POETRY && sub == null -> "古诗词文库"
            mode == MODE_POETRY -> sub
            mode == MODE_PINYIN && sub == null -> "拼音练习"
            mode == MODE_PINYIN -> sub
            mode == MODE_LISTEN -> "听打训练室"
            else -> "练习"
        }
        findViewById<TextView>(R.id.tvHubBannerTitle).text = when {
            mode == MODE_POETRY -> "古诗词抄写文库"
            mode == MODE_PINYIN -> "拼音声韵专项集"
            else -> "书页专项练习"
        }

        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = Adapter(rows, hubIcons)

        // Any mode other than these three binds nothing.
        when (mode) {
            MODE_POETRY -> bindPoetry(sub)
            MODE_PINYIN -> bindPinyin(sub)
            MODE_LISTEN -> { // 听打模式直接跳转训练室并关闭本页
                // finish() follows the launch so that going back skips this page.
                startActivity(ListenTrainActivity.intent(this))
                finish()
            }
        }
    }

    private fun bindPinyin(filter: String?) {
        val pack = ExtendedAssets.pinyinPack(this)
        val chips = listOf("全部") + pack.sections.map { it.title }
        // A null filter keeps the current selection; tapping "全部" passes null, and the chip's
        // click handler has already set selectedFilter to "全部".
        selectedFilter = filter ?: selectedFilter
        // A sub filter that matches no section title, for example one passed in the intent, falls
        // back to "全部", so exactly one chip is highlighted.
        if (selectedFilter !in chips) selectedFilter = "全部"
        // The chips are drawn from selectedFilter after the fallback above has been applied.
        renderChips(chips) { value ->
            bindPinyin(if (value == "全部") null else value)
        }
        rows.clear()
        if (selectedFilter == "全部") {
            pack.sections.forEach { section ->
                section.items.forEach { drill -> rows += pinyinRow(section, drill) }
            }
        } else {
            // Only the first section with a matching title is listed; other sections with the same
            // title appear only under "全部".
            pack.sections.firstOrNull { it.title == selectedFilter }?.let { section ->
                section.items.forEach { drill -> rows += pinyinRow(section, drill) }
            }
        }
        // A full refresh, since every row may have changed.
        recycler.adapter?.notifyDataSetChanged()
    }

    /**
     * Follows the same steps as bindPinyin, but chips and filtering use each section's type
     * instead of its title.
     */
    private fun bindPoetry(filter: String?) {
        val sections = ExtendedAssets.poetrySections(this)
        val chips = listOf("全部") + sections.map { it.type }
        selectedFilter = filter ?: selectedFilter
        if (selectedFilter !in chips) selectedFilter = "全部"
        renderChips(chips) { value ->
            bindPoetry(if (value == "全部") null else value)
        }
        rows.clear()
        if (selectedFilter == "全部") {
            sections.forEach { section ->
                section.items.forEach { item -> rows += poetryRow(item, section.type) }
            }
        } else {
            sections.firstOrNull { it.type == selectedFilter }?.let { section ->
                section.items.forEach { item -> rows += poetryRow(item, section.type) }
            }
        }
        recycler.adapter?.notifyDataSetChanged()
    }

    private fun pinyinRow(section: PinyinSection, drill: PinyinDrill) = Row(
        title = drill.title,
        desc = section.title,
        meta = "${drill.content.length}字"
    ) {
        TypingRoutes.openPractice(
            this,
            "pinyin",
            2,
            drill.content,
            "${section.title} · ${drill.title}",
            0
        )
    }

    private fun poetryRow(item: PoetryItem, sectionType: String): Row {
        val text = item.textForTyping()
        // Takes the first 32 characters and adds an ellipsis only when the text is longer; a
        // 40-character text gives 32 characters plus "…", while a 32-character one gets none.
        val preview = text.take(32) + if (text.length > 32) "…" else ""
        return Row(
            title = item.title,
            desc = "$sectionType · ${item.author.ifEmpty { preview }}",
            meta = "${text.length}字"
        ) {
            ArticleDetailActivity.openPoetry(this, item.title, item.author, text, sectionType)
        }
    }

    private fun renderChips(chips: List<String>, onSelect: (String) -> Unit) {
        // Old chips are removed first, because every bind call draws the whole row again.
        chipContainer.removeAllViews()
        val activeText = ContextCompat.getColor(this, R.color.white)
        val inactiveText = ContextCompat.getColor(this, R.color.chip_unselected_text)
        // Converts dp to pixels; at a density of 2.0, 14 becomes 28 px.
        val pad = (14 * resources.displayMetrics.density).toInt()
        val height = (34 * resources.displayMetrics.density).toInt()
        val marginEnd = (8 * resources.displayMetrics.density).toInt()
        chips.forEachIndexed { index, label ->
            val selected = label == selectedFilter
            val tv = TextView(this).apply {
                text = label
                textSize = 13f
                gravity = Gravity.CENTER
                setPadding(pad, 0, pad, 0)
                setBackgroundResource(if (selected) R.drawable.bg_chip_selected else R.drawable.bg_chip_unselected)
                setTextColor(if (selected) activeText else inactiveText)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    height
                ).apply {
                    // Only the last chip gets no trailing gap.
                    if (index < chips.lastIndex) this.marginEnd = marginEnd
                }
                setOnClickListener {
                    // Set before the callback, because for "全部" the callback passes null and the
                    // bind function then keeps this value.
                    selectedFilter = label
                    onSelect(label)
                }
            }
            chipContainer.addView(tv)
        }
    }

    class Adapter(
        private val data: List<Row>,
        private val icons: IntArray
    ) : RecyclerView.Adapter<Adapter.VH>() {
        class VH(view: View) : RecyclerView.ViewHolder(view) {
            val icon: ImageView = view.findViewById(R.id.ivIcon)
            val title: TextView = view.findViewById(R.id.tvTitle)
            val desc: TextView = view.findViewById(R.id.tvDesc)
            val meta: TextView = view.findViewById(R.id.tvMeta)
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_content_hub, parent, false))
        override fun getItemCount(): Int = data.size
        override fun onBindViewHolder(holder: VH, position: Int) {
            val row = data[position]
            holder.title.text = row.title
            holder.desc.text = row.desc
            holder.meta.text = row.meta
            // Icons repeat in order by position; with 8 icons, position 9 uses ic_library_btn_2.
            holder.icon.setImageResource(icons[position % icons.size])
            // The listener is set again on every bind, so a reused holder runs the lambda of the
            // row now shown.
            holder.itemView.setOnClickListener { row.onClick() }
        }
    }

    companion object {
        const val EXTRA_MODE = "hub_mode"
        const val EXTRA_SUB_FILTER = "hub_sub"
        const val MODE_LISTEN = "listen"
        const val MODE_PINYIN = "pinyin"
        const val MODE_POETRY = "poetry"

        /**
         * The sub extra is only added when non-null, so onCreate then sees null and shows the
         * default titles.
         */
        fun newIntent(context: Context, mode: String, subFilter: String? = null) =
            Intent(context, ContentHubActivity::class.java).apply {
                putExtra(EXTRA_MODE, mode)
                if (subFilter != null) putExtra(EXTRA_SUB_FILTER, subFilter)
            }
    }
}
