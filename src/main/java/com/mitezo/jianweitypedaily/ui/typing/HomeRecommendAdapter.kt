/*
 * Horizontal cards of the home tab's recommendations. Tapping a card calls onItemClick, its
 * practice button onPracticeClick.
 */
package com.mitezo.jianweitypedaily.ui.typing

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mitezo.jianweitypedaily.R
import com.mitezo.jianweitypedaily.model.RecommendItem

class HomeRecommendAdapter(
    private val onItemClick: (RecommendItem) -> Unit,
    private val onPracticeClick: (RecommendItem) -> Unit,
) : RecyclerView.Adapter<HomeRecommendAdapter.VH>() {

    /**
     * The adapter keeps its own copy of the shown items. Because submit replaces the contents of
     * this list, later changes to the caller's list do not reach the adapter.
     */
    private val items = mutableListOf<RecommendItem>()

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.tvRecommendTitle)
        val subtitle: TextView = view.findViewById(R.id.tvRecommendSubtitle)
        val minutes: TextView = view.findViewById(R.id.tvRecommendMinutes)
        val practice: View = view.findViewById(R.id.btnRecommendPractice)
    }

    /**
     * Replaces all items and rebinds every row, with no per-item diff.
     */
    fun submit(list: List<RecommendItem>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_home_recommend, parent, false))

    /**
     * Listeners are set again on every bind, so a recycled holder reports the item it now shows
     * rather than one it showed earlier.
     */
    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        holder.title.text = item.title
        holder.subtitle.text = item.subtitle
        // Joins the tag and the reading time. For example, tag 散文 with minutes 5 shows "散文 ·
        // 约5分钟".
        holder.minutes.text = "${item.tag} · 约${item.minutes}分钟"
        holder.itemView.setOnClickListener { onItemClick(item) }
        holder.practice.setOnClickListener { onPracticeClick(item) }
    }

    override fun getItemCount(): Int = items.size
}
