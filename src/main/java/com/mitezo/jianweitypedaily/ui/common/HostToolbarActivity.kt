/*
 * Hosts a single fragment under a shared toolbar. onCreate lays the screen out edge to edge, pads
 * the toolbar and the fragment container for the system bars, and makes the back button finish the
 * activity. Callers then use showFragment to set the title and place the first fragment.
 */
package com.mitezo.jianweitypedaily.ui.common

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import com.mitezo.jianweitypedaily.R
import com.mitezo.jianweitypedaily.util.SystemBars

open class HostToolbarActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        with(SystemBars) {
            enableEdgeToEdge()
            // Edge-to-edge is turned on before super.onCreate, and the with(SystemBars) scope lets
            // the inset extensions be called on these views.
            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_host_toolbar)

            val toolbar = findViewById<View>(R.id.typingToolbar)
            // Only the toolbar takes top and side insets, while the container below takes only the
            // bottom one.
            toolbar.applySystemBarInsets(padTop = true, padSides = true)
            ViewCompat.requestApplyInsets(toolbar)

            val content = findViewById<View>(R.id.hostFragmentContainer)
            content.applySystemBarInsets(padBottom = true)
            ViewCompat.requestApplyInsets(content)

            findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        }
    }

    /** 设置顶部标题 */
    fun setToolbarTitle(title: CharSequence) {
        findViewById<TextView>(R.id.tvToolbarTitle).text = title
    }

    /** 显示 Fragment 并更新标题 */
    fun showFragment(fragment: Fragment, title: CharSequence) {
        setToolbarTitle(title)
        // The fragment is added only when the container is empty. If one is already there, such as
        // a fragment restored after recreation, the new fragment is dropped and only the title
        // changes.
        if (supportFragmentManager.findFragmentById(R.id.hostFragmentContainer) == null) {
            supportFragmentManager.beginTransaction().replace(R.id.hostFragmentContainer, fragment).commit()
        }
    }
}
