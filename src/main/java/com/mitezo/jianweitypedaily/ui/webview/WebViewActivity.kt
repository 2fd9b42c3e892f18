/*
 * Shows one web page under the shared toolbar; the toolbar title is the page's given title.
 */
package com.mitezo.jianweitypedaily.ui.webview

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.mitezo.jianweitypedaily.R
import com.mitezo.jianweitypedaily.ui.common.HostToolbarActivity

open class WebViewActivity : HostToolbarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarTitle(intent.getStringExtra(EXTRA_TITLE).orEmpty())
        val webView = WebView(this)
        // Links open inside this page rather than in a browser.
        webView.webViewClient = WebViewClient()
        findViewById<FrameLayout>(R.id.hostFragmentContainer).addView(webView)
        webView.loadUrl(intent.getStringExtra(EXTRA_URL).orEmpty())
    }

    companion object {
        const val EXTRA_URL = "extra_url"
        const val EXTRA_TITLE = "extra_title"

        fun start(context: Context, url: String, title: String) {
            context.startActivity(
                Intent(context, WebViewActivity::class.java)
                    .putExtra(EXTRA_URL, url)
                    .putExtra(EXTRA_TITLE, title)
            )
        }
    }
}
