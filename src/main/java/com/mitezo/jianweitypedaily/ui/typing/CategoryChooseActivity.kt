/*
 * Lists the levels of one practice type as numbered rows, each with stars and best accuracy from
 * stored progress, and opens choose practice for the tapped level. The type and optional title
 * come from the intent; the rows are the categories of the first data entry returned by
 * AssetsJsonUtil.getDataByType. LevelAdapter reads progress from MistakeNotebookStorage on every
 * bind, so onResume rebinds all rows to show results from a practice run that just ended.
 */
package com.mitezo.jianweitypedaily.ui.typing

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mitezo.jianweitypedaily.R
import com.mitezo.jianweitypedaily.model.AssetsJsonUtil
import com.mitezo.jianweitypedaily.model.CategoriesBean
import com.mitezo.jianweitypedaily.util.ChineseNumberUtils
import com.mitezo.jianweitypedaily.util.MistakeNotebookStorage
import com.mitezo.jianweitypedaily.util.SystemBars

class CategoryChooseActivity : AppCompatActivity() {
    private var selectType: Int = 0
    private var adapter: LevelAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        with(SystemBars) {
            enableEdgeToEdge()
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_category_choose)

        with(SystemBars) {
            findViewById<View>(R.id.typingToolbar).applySystemBarInsets(padTop = true)
            findViewById<View>(R.id.recyclerView).applySystemBarInsets(padBottom = true)
        }

        // A missing extra gives type 0.
        selectType = intent.getIntExtra(TypingRoutes.EXTRA_SELECT_TYPE, 0)
        val extraTitle = intent.getStringExtra(TypingRoutes.EXTRA_TITLE).orEmpty()
        val data = AssetsJsonUtil.getDataByType(this, selectType)

        // With no title extra, the first entry's file field is used; with no data either, the
        // title stays empty.
        findViewById<TextView>(R.id.tvToolbarTitle).text =
            if (extraTitle.isEmpty() && data.isNotEmpty()) data[0].file else extraTitle
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }

        // Only the first data entry is shown; no data gives an empty list.
        val categories = data.firstOrNull()?.categories ?: emptyList()

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = LevelAdapter(
            selectType = selectType,
            items = categories,
            onPick = { level ->
                TypingRoutes.openChoosePractice(this, selectType, level.index)
            }
        )
        recyclerView.adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        // Rebinding reloads stored progress, because the adapter keeps no copy of it.
        adapter?.notifyDataSetChanged()
    }

    class LevelAdapter(
        private val selectType: Int,
        private val items: List<CategoriesBean>,
        private val onPick: (CategoriesBean) -> Unit
    ) : RecyclerView.Adapter<LevelVH>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LevelVH {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_choose_level, parent, false)
            return LevelVH(view)
        }

        override fun onBindViewHolder(holder: LevelVH, position: Int) {
            val item = items[position]

            // Pads to two digits, for example 7 becomes "07".
            holder.number.text = String.format("%02d", item.index)
            // A blank category name falls back to a numbered label.
            holder.name.text = item.category.ifBlank { "第 ${item.index} 节抄写" }

            val chapterText = holder.itemView.context.getString(
                R.string.choose_level_stage,
                ChineseNumberUtils.toChinese(item.index)
            )
            val wordCount = item.content.length
            holder.subtitle.text = "$chapterText · 约 $wordCount 字"

            val progress = MistakeNotebookStorage.getLevelProgress(selectType, item.index)
            // No stored progress counts as zero stars.
            val stars = progress?.masteryStars() ?: 0
            // 三颗星，已掌握的显示为实心
            holder.stars.text = buildString {
                // For example 2 stars gives ★★☆; values above 3 still show three filled stars.
                repeat(3) { idx ->
                    append(if (idx < stars) "★" else "☆")
                }
            }
            // Best accuracy is shown only after at least one practice run.
            holder.bestAcc.text = if (progress != null && progress.practiceCount > 0) {
                "最佳 ${progress.bestAccuracy}%"
            } else {
                "待抄写"
            }

            holder.itemView.setOnClickListener { onPick(item) }
        }

        override fun getItemCount(): Int = items.size
    }

    /**
     * Looks up each row's views once so binding does not search for them again.
     */
    class LevelVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val number: TextView = itemView.findViewById(R.id.numberTv)
        val name: TextView = itemView.findViewById(R.id.nameTv)
        val subtitle: TextView = itemView.findViewById(R.id.subtitleTv)
        val stars: TextView = itemView.findViewById(R.id.starsTv)
        val bestAcc: TextView = itemView.findViewById(R.id.bestAccTv)
    }
}
