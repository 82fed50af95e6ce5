/*
 * Collects name, phone, address and message from the form and opens QRCodeResultActivity with them
 * joined into one labelled block of text.
 */
package com.renlalio.location.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.renlalio.location.R
import kotlinx.android.synthetic.main.activity_loss_code.*

class LossCodeActivity : AppCompatActivity(R.layout.activity_loss_code) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initListener()
    }

    private fun initListener() {
        generateQRCode.setOnClickListener {
            val name = nameEditText.text.toString()
            val phone = phoneNumberEditText.text.toString()
            val address = addressEditText.text.toString()
            val message = messageEditText.text.toString()

            //拼接成一个带换行的字符串
            val displayText = buildString {
                append("姓名:").append(name).append("\n")
                append("手机号码:").append(phone).append("\n")
                append("居住地址:").append(address).append("\n\n")
                append("留言:").append(message)
            }

            startActivity(QRCodeResultActivity.getIntent(this, displayText))
        }
    }
}
