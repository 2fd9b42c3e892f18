/*
 * Opens the profile tab's plain pages (contact, about, privacy center, complaints). Each page is a
 * MinePageFragment shown under the shared toolbar through HostToolbarActivity.showFragment.
 */
package com.mitezo.jianweitypedaily.ui.mine

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.mitezo.jianweitypedaily.R
import com.mitezo.jianweitypedaily.ui.common.HostToolbarActivity
import com.mitezo.jianweitypedaily.ui.webview.WebViewActivity

object MineRoutes {
    /**
     * Key for both the intent extra and the fragment argument that carry one of the four page
     * names below.
     */
    private const val EXTRA_PAGE = "extra_page"
    private const val PAGE_CONTACT = "contact"
    private const val PAGE_ABOUT = "about"
    private const val PAGE_PRIVACY = "privacy"
    private const val PAGE_COMPLAIN = "complain"

    /**
     * Toolbar titles keyed by page name; an unknown name gets an empty title.
     */
    private val titles = mapOf(
        PAGE_CONTACT to "联系与反馈",
        PAGE_ABOUT to "关于我们",
        PAGE_PRIVACY to "隐私中心",
        PAGE_COMPLAIN to "举报投诉",
    )

    fun openContact(context: Context) = open(context, PAGE_CONTACT)

    fun openAbout(context: Context) = open(context, PAGE_ABOUT)

    fun openPrivacyCenter(context: Context) = open(context, PAGE_PRIVACY)

    fun openComplainList(context: Context) = open(context, PAGE_COMPLAIN)

    /**
     * Every route starts the same activity and differs only in the page-name extra.
     */
    private fun open(context: Context, page: String) {
        context.startActivity(Intent(context, MinePageActivity::class.java).putExtra(EXTRA_PAGE, page))
    }

    class MinePageActivity : HostToolbarActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // A missing extra becomes an empty page name. That name has no title here and produces
            // no rows in the fragment.
            val page = intent.getStringExtra(EXTRA_PAGE).orEmpty()
            // The page name is passed on as a fragment argument, so the fragment chooses its
            // content from its own arguments rather than from the activity intent.
            showFragment(MinePageFragment().apply { arguments = bundleOf(EXTRA_PAGE to page) }, titles[page].orEmpty())
        }
    }

    class MinePageFragment : Fragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            val ctx = requireContext()
            // Vertical column with 16 dp padding on every side, converted to pixels from the
            // screen density.
            val root = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                val pad = (16 * resources.displayMetrics.density).toInt()
                setPadding(pad, pad, pad, pad)
            }
            // Appends one 16sp text row to the column. When onClick is given, the row becomes
            // tappable and runs it.
            fun line(text: String, onClick: (() -> Unit)? = null) {
                root.addView(TextView(ctx).apply {
                    this.text = text
                    textSize = 16f
                    setPadding(0, 12, 0, 12)
                    onClick?.let { action -> setOnClickListener { action() } }
                })
            }
            // A page name with no matching branch leaves the column empty.
            when (requireArguments().getString(EXTRA_PAGE)) {
                PAGE_ABOUT -> {
                    line(getString(R.string.app_name))
                    // Reads the installed version name of this app from the package manager.
                    line("版本 " + ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName)
                }
                PAGE_CONTACT -> line("使用中遇到问题或有建议，请在应用商店评论区留言，我们会尽快回复。")
                PAGE_PRIVACY -> {
                    // Each row opens its document in WebViewActivity with its own toolbar title.
                    line("用户协议 >") { WebViewActivity.start(ctx, USER_AGREEMENT_URL, "用户协议") }
                    line("隐私政策 >") { WebViewActivity.start(ctx, PRIVACY_POLICY_URL, "隐私政策") }
                }
                PAGE_COMPLAIN -> line("暂无举报记录。")
            }
            return root
        }
    }

    private const val USER_AGREEMENT_URL = "https://api.legal.example/agreement/APP_ID/user"
    private const val PRIVACY_POLICY_URL = "https://api.legal.example/agreement/APP_ID/privacy"
}
