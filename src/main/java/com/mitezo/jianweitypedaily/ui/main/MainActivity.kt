/*
 * Hosts three bottom-navigation tabs, each a fragment kept alive and shown or hidden inside one
 * container. The starting tab comes from the intent extra, then the saved state, then the first
 * entry of tabs. Every tab change goes through switchTab, which hides all other tab fragments,
 * then shows the target or adds it from its factory. It then records currentTabId and redraws the
 * nav selection. Outside callers reach it through selectTab, or through openTab, which sends the
 * extra back into an existing instance.
 */
package com.mitezo.jianweitypedaily.ui.main

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.annotation.IdRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.mitezo.jianweitypedaily.R
import com.mitezo.jianweitypedaily.ui.typing.HomeTypingFragment
import com.mitezo.jianweitypedaily.ui.typing.MistakeWorkbookFragment
import com.mitezo.jianweitypedaily.ui.typing.ProfileTypingFragment
import com.mitezo.jianweitypedaily.ui.widget.BottomNavTabView
import com.mitezo.jianweitypedaily.util.SystemBars

class MainActivity : AppCompatActivity() {

    /**
     * norRes and selRes are the unselected and selected icons passed to the tab view. factory runs
     * only when no fragment with this tag exists yet.
     */
    data class Tab(
        @IdRes val id: Int,
        val tag: String,
        val norRes: Int,
        val selRes: Int,
        val labelRes: Int,
        val factory: () -> Fragment,
    )

    /**
     * Saved on rotation and compared in switchTab to skip a repeat switch. On a fresh launch it
     * stays at the home id until the first switch.
     */
    @IdRes
    private var currentTabId: Int = R.id.tab_home

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        with(SystemBars) {
            enableEdgeToEdge()
        }
        setContentView(R.layout.activity_main)

        applyInsets()
        setupBottomTabs()

        // A missing extra yields INVALID_TAB_ID (0), and takeIf filters it out because no tab id
        // matches it. Any other unknown id also becomes null here.
        val targetTabId = intent
            ?.getIntExtra(EXTRA_TARGET_TAB, INVALID_TAB_ID)
            ?.takeIf { id -> tabs.any { it.id == id } }
        val startTab =
            targetTabId ?: if (savedInstanceState == null) tabs.first().id else savedInstanceState.getInt(KEY_TAB_ID, tabs.first().id)
        // On restore, setting this before switchTab lets the early-return check see the restored
        // tab as current.
        if (savedInstanceState != null) {
            currentTabId = startTab
        }
        switchTab(startTab)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see these extras rather than the
        // launch ones.
        setIntent(intent)
        val targetTabId = intent.getIntExtra(EXTRA_TARGET_TAB, INVALID_TAB_ID)
        if (tabs.any { it.id == targetTabId }) {
            switchTab(targetTabId)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_TAB_ID, currentTabId)
    }

    private fun applyInsets() {
        with(SystemBars) {
            findViewById<View>(R.id.fragment_container).applySystemBarInsets(padTop = true, padSides = true)
            findViewById<View>(R.id.bottom_nav_bar).applySystemBarInsets(padBottom = true, padSides = true)
        }
    }

    private fun setupBottomTabs() {
        tabs.forEach { tab ->
            findViewById<BottomNavTabView>(tab.id).apply {
                bind(tab.norRes, tab.selRes, getString(tab.labelRes))
                setOnClickListener { switchTab(tab.id) }
            }
        }
    }

    /**
     * Returns null for ids not in tabs, which makes switchTab a no-op.
     */
    private fun tagFor(tabId: Int): String? = tabs.firstOrNull { it.id == tabId }?.tag

    private fun createFragment(tabId: Int): Fragment =
        tabs.firstOrNull { it.id == tabId }?.factory?.invoke()
            ?: throw IllegalStateException("Unknown tab id: $tabId")

    private fun switchTab(tabId: Int) {
        val tag = tagFor(tabId) ?: return
        val fragmentManager = supportFragmentManager
        val target = fragmentManager.findFragmentByTag(tag)
        // Clicking the already-visible current tab does nothing, so no transaction is built.
        if (target != null && target.isVisible && currentTabId == tabId) return

        val transaction = fragmentManager.beginTransaction()
        // Iterates the known tags rather than every fragment in the manager, so only tab fragments
        // are hidden.
        allTags.forEach { existingTag ->
            val existing = fragmentManager.findFragmentByTag(existingTag)
            if (existing != null && existing !== target) {
                transaction.hide(existing)
            }
        }
        // Fragments are added once and afterwards only shown or hidden, so each keeps its view and
        // state between switches.
        if (target == null) {
            transaction.add(R.id.fragment_container, createFragment(tabId), tag)
        } else {
            transaction.show(target)
        }
        // commit is asynchronous, but currentTabId and the selection update immediately.
        transaction.commit()
        currentTabId = tabId
        updateNavSelection(tabId)
    }

    private fun updateNavSelection(tabId: Int) {
        tabs.forEach { tab ->
            findViewById<BottomNavTabView>(tab.id).isSelected = tab.id == tabId
        }
    }

    /**
     * Public entry for fragments or other code; ids not in tabs are ignored.
     */
    fun selectTab(@IdRes tabId: Int) {
        if (tabs.any { it.id == tabId }) {
            switchTab(tabId)
        }
    }

    companion object {
        private const val KEY_TAB_ID = "key_tab_id"
        private const val INVALID_TAB_ID = 0
        const val EXTRA_TARGET_TAB = "extra_target_tab"

        private val tabs = listOf(
            Tab(R.id.tab_home, "tag_home", R.mipmap.ic_home_nor, R.mipmap.ic_home_sel, R.string.tab_home) { HomeTypingFragment() },
            Tab(R.id.tab_library, "tag_library", R.mipmap.ic_library_nor, R.mipmap.ic_library_sel, R.string.tab_library) { MistakeWorkbookFragment() },
            Tab(R.id.tab_mine, "tag_mine", R.mipmap.ic_mine_nor, R.mipmap.ic_mine_sel, R.string.tab_mine) { ProfileTypingFragment() },
        )

        private val allTags = tabs.map { it.tag }

        fun openTab(context: Context, @IdRes tabId: Int) {
            val intent = Intent(context, MainActivity::class.java).apply {
                // Together these flags bring an existing MainActivity to the front and deliver the
                // intent to onNewIntent instead of stacking a new instance.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                putExtra(EXTRA_TARGET_TAB, tabId)
            }
            context.startActivity(intent)
        }
    }
}
