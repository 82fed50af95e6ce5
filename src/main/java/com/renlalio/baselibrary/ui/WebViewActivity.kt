/*
 * One activity shows both the bundled agreement pages and arbitrary web pages. The companion puts
 * a title and a URL into the Intent extras, and onCreate fills the title bar and loads the URL
 * into a JavaScript-enabled WebView.
 */
package com.renlalio.baselibrary.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.renlalio.baselibrary.R

/**
 * 网页：协议文本（在 assets 的 protocol 目录中）或任意 H5 地址
 */
class WebViewActivity : AppCompatActivity(R.layout.activity_web_view) {
    /**
     * Each entry pairs a page title with its HTML file in the assets protocol folder.
     */
    enum class ProtocolEnum(val title: String, val file: String) {
        ua("用户服务协议", "ua.html"),
        pp("隐私政策", "pp.html"),
        sdk("第三方SDK目录", "sdk.html"),
        permissions("个人信息收集清单", "permissions.html"),
        pay_protocol("会员服务协议", "pay_protocol.html")
    }

    companion object {
        private const val TITLE_KEY = "title"
        private const val URL_KEY = "url"

        fun gotoProtocolText(context: Context, type: ProtocolEnum) =
            start(context, type.title, "file:///android_asset/protocol/${type.file}")

        fun gotoH5(context: Context, url: String) = start(context, "", url)

        private fun start(context: Context, title: String, url: String) {
            // Starting an activity from a non-Activity context without FLAG_ACTIVITY_NEW_TASK
            // throws, so the flag is added only in that case.
            context.startActivity(
                Intent(context, WebViewActivity::class.java)
                    .putExtra(TITLE_KEY, title).putExtra(URL_KEY, url)
                    .addFlags(if (context is android.app.Activity) 0 else Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.webTitle).text = intent.getStringExtra(TITLE_KEY)
        findViewById<android.view.View>(R.id.goBack).setOnClickListener { finish() }
        findViewById<WebView>(R.id.webView).apply {
            settings.javaScriptEnabled = true
            // A plain WebViewClient keeps link clicks inside this WebView. The back control
            // finishes the activity rather than stepping back through page history.
            webViewClient = WebViewClient()
            loadUrl(intent.getStringExtra(URL_KEY) ?: "")
        }
    }
}
