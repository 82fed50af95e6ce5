/*
 * Shows agreement text on its own screen. Callers build the launch Intent with getIntent, which
 * stores the AgreementType's enum name as an extra. onCreate reads that name back, and for fuwu
 * fills the content TextView from the userAgreement string. The back image closes the screen.
 */
package com.renlalio.baselibrary.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.renlalio.baselibrary.R

/**
 * 协议查看
 */
class AgreementContentActivity : AppCompatActivity() {

    companion object {
        private const val TYPE_KEY = "agreement_flag"//协议类型
        private const val companyName = "Example Co., Ltd."
        fun getIntent(context: Context?, type: AgreementType): Intent {
            val intent = Intent(context, AgreementContentActivity::class.java)
            intent.putExtra(TYPE_KEY, type.name)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agreement_content_base)
        val stringExtra = intent.getStringExtra(TYPE_KEY)
        // A missing extra falls back to fuwu; a name matching no constant makes valueOf throw
        // IllegalArgumentException.
        val type =
            if (stringExtra == null) AgreementType.fuwu else AgreementType.valueOf(stringExtra)
        // Only fuwu sets text; other types keep the layout's own content.
        when (type) {
            AgreementType.fuwu -> {
                showUserAgreement()
            }
            else -> {
            }
        }
        findViewById<ImageView>(R.id.goBack).setOnClickListener {
            finish()
        }
    }

    private fun showUserAgreement() {
        val appName = packageManager.getApplicationLabel(applicationInfo)
        // The app label and companyName fill the string's format arguments in that order.
        findViewById<TextView>(R.id.agreementContent).text =
            getString(
                R.string.userAgreement,
                appName,
                companyName
            )
    }

}
