/*
 * The agreement page that the ad configuration names: a web page under the shared toolbar, started
 * with WebViewActivity's url and title extras.
 */
package com.mitezo.jianweitypedaily.ui.juhe

import com.mitezo.jianweitypedaily.ui.webview.WebViewActivity

class JuheAgreementWebViewActivity : WebViewActivity()
