/*
 * Shows a bundled HTML asset full-screen in an AgentWeb view and, after each page finishes
 * loading, passes the app's display label to a JavaScript function on that page. The back button
 * moves back through the web history first and only closes the screen when no history remains.
 */
package com.renlalio.baselibrary

import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.just.agentweb.AgentWeb
import com.just.agentweb.WebViewClient

class PrivacyStatementActivity : AppCompatActivity() {
    /**
     * Null until initWebView assigns it; the page-finished callback reads it through a safe call.
     */
    private var agentWeb: AgentWeb? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initWebView()
    }

    private fun initWebView() {
        agentWeb = AgentWeb
            .with(this)
            .setAgentWebParent(
                findViewById<ViewGroup>(android.R.id.content),
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            )
            .useDefaultIndicator()
            .setWebViewClient(object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // Runs on every page finish, so each loaded page gets the call again.
                    agentWeb?.jsAccessEntrace?.quickCallJs(
                        "androidSetAppName",
                        applicationInfo.loadLabel(packageManager).toString()
                    )
                }
            })
            .createAgentWeb()
            .ready()
            .go("file:///android_asset/隐私政策.html")
    }

    override fun onBackPressed() {
        // A false result from back() or a null agentWeb both fall through to the default close.
        if (agentWeb?.back() != true) {
            super.onBackPressed()
        }
    }
}
