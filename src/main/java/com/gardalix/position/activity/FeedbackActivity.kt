/*
 * Shows a contact screen whose rows each open one feedback channel: an in-app feedback form, an
 * email composer, or a web chat page. Two icons copy a contact value to the clipboard. All
 * listeners are attached once in onCreate through initListener, and the activity keeps no state of
 * its own. Each external launch is wrapped in try/catch, so a device with no matching app gets a
 * toast or an in-app web view instead of a crash.
 */
package com.gardalix.position.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.net.toUri
import com.gardalix.position.R
import com.renlalio.baselibrary.ui.WebViewActivity
import com.renlalio.baselibrary.utils.toast

class FeedbackActivity : AppCompatActivity(R.layout.activity_feedback) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initListener()
    }

    private fun initListener() {
        findViewById<RelativeLayout>(R.id.sendFeedback).setOnClickListener {
            startActivity(Intent(this, SendFeedbackActivity::class.java))
        }

        findViewById<RelativeLayout>(R.id.sendMail).setOnClickListener {
            try {
                // ACTION_SENDTO with a mailto: URI offers only apps that handle mail addresses;
                // when none is installed, startActivity throws ActivityNotFoundException, which
                // the catch turns into a toast.
                val intent = Intent(Intent.ACTION_SENDTO).apply {
                    data = Uri.parse("mailto:feedback@support.example")
                }
                startActivity(intent)
            }catch (e : Exception){
                toast("请先安装邮箱应用")
            }

        }

        findViewById<ImageView>(R.id.endIcon2).setOnClickListener {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Copies whatever the email TextView shows at click time, so the copied address
            // follows the layout text rather than the mailto URI above.
            val clip = ClipData.newPlainText("邮箱", findViewById<TextView>(R.id.email).text.toString())
            clipboard.setPrimaryClip(clip)
            toast("复制成功")
        }

        findViewById<RelativeLayout>(R.id.sendQQ).setOnClickListener {
            try {
                val intent =
                    Intent(
                        Intent.ACTION_VIEW,
                        "https://support.example/webim/im.html?configId=YOUR_CONFIG_ID".toUri()
                    )
                // Opens the chat URL in an external app; if no app handles ACTION_VIEW, the catch
                // loads the same URL in WebViewActivity.
                startActivity(intent)

            }catch (e : Exception){
                WebViewActivity.gotoH5(this,"https://support.example/webim/im.html?configId=YOUR_CONFIG_ID")
            }
        }
        findViewById<ImageView>(R.id.endIcon3).setOnClickListener {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Copies a fixed literal, unlike the email icon, which reads its value from a view.
            val clip = ClipData.newPlainText("QQ", "123456789")
            clipboard.setPrimaryClip(clip)
            toast("复制成功")
        }
    }
}
