// Stand-in for AgentWeb on a plain WebView: the builder chain places a WebView in the given
// parent, loads the page and calls page functions through evaluateJavascript.
package com.just.agentweb

import android.app.Activity
import android.view.ViewGroup
import android.webkit.WebView
import org.json.JSONObject

open class WebViewClient : android.webkit.WebViewClient()

class AgentWeb private constructor(private val webView: WebView) {
    companion object {
        @JvmStatic
        fun with(activity: Activity) = Builder(activity)
    }

    class Builder(private val activity: Activity) {
        private var parent: ViewGroup? = null
        private var layoutParams: ViewGroup.LayoutParams? = null
        private var client: android.webkit.WebViewClient? = null

        fun setAgentWebParent(parent: ViewGroup, layoutParams: ViewGroup.LayoutParams) =
            apply { this.parent = parent; this.layoutParams = layoutParams }

        /**
         * No progress indicator is drawn in this stub, unlike AgentWeb, whose default indicator is
         * a progress bar over the page.
         */
        fun useDefaultIndicator() = this

        fun setWebViewClient(client: android.webkit.WebViewClient) = apply { this.client = client }

        fun createAgentWeb() = this

        fun ready() = this

        fun go(url: String): AgentWeb {
            val webView = WebView(activity)
            webView.settings.javaScriptEnabled = true
            client?.let { webView.webViewClient = it }
            parent?.addView(webView, layoutParams)
            webView.loadUrl(url)
            return AgentWeb(webView)
        }
    }

    val jsAccessEntrace = JsAccessEntrace()

    inner class JsAccessEntrace {
        /** 调用页面中的函数，参数以 JSON 字符串传入 */
        fun quickCallJs(method: String, vararg params: String) {
            val args = params.joinToString(",") { JSONObject.quote(it) }
            webView.evaluateJavascript("$method($args)", null)
        }
    }

    fun back(): Boolean = webView.canGoBack().also { if (it) webView.goBack() }
}
