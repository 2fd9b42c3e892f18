/*
 * One bottom navigation tab: an icon over a label. Selecting it swaps in the selected icon and
 * the accent colour.
 */
package com.mitezo.jianweitypedaily.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.mitezo.jianweitypedaily.R

class BottomNavTabView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val icon = ImageView(context)
    private val label = TextView(context)
    /**
     * Icon resources for the normal and selected states. A value of 0 means not yet bound, and
     * refresh then leaves the icon as it is.
     */
    private var norRes = 0
    private var selRes = 0

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        // The icon is a 24 dp square, converted to pixels from the screen density.
        val size = (24 * resources.displayMetrics.density).toInt()
        addView(icon, LayoutParams(size, size))
        addView(label)
        label.gravity = Gravity.CENTER
    }

    fun bind(norRes: Int, selRes: Int, label: String) {
        this.norRes = norRes
        this.selRes = selRes
        this.label.text = label
        refresh()
    }

    /**
     * Keeps the icon and the label colour in step with the selected state whenever that state
     * changes.
     */
    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        refresh()
    }

    private fun refresh() {
        val res = if (isSelected) selRes else norRes
        if (res != 0) icon.setImageResource(res)
        // A selected label takes the toolbar colour; an unselected one takes the unselected chip
        // text colour.
        val color = if (isSelected) R.color.toolbar else R.color.chip_unselected_text
        label.setTextColor(ContextCompat.getColor(context, color))
    }
}
