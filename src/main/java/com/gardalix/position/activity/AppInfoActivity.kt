/*
 * Shows the app information page and opens the library's AboutActivity when the about row is
 * tapped.
 */
package com.gardalix.position.activity

import android.content.Intent
import android.os.Bundle
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity

import com.gardalix.position.R
import com.renlalio.baselibrary.AboutActivity

class AppInfoActivity : AppCompatActivity(R.layout.activity_appinfo) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initListener()
    }

    private fun initListener() {
        findViewById<RelativeLayout>(R.id.aboutUs).setOnClickListener {
            startActivity(Intent(this, AboutActivity::class.java))
        }
    }

}
