/*
 * Collects a name, phone number, address and message from four text fields and opens
 * QRCodeResultActivity with them joined into one text.
 */
package com.gardalix.position.activity

import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.gardalix.position.R

class LossCodeActivity : AppCompatActivity(R.layout.activity_loss_code) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initListener()
    }

    private fun initListener() {
        findViewById<TextView>(R.id.generateQRCode).setOnClickListener {
            val name = findViewById<EditText>(R.id.nameEditText).text.toString()
            val phoneNumber = findViewById<EditText>(R.id.phoneNumberEditText).text.toString()
            val address = findViewById<EditText>(R.id.addressEditText).text.toString()
            val message = findViewById<EditText>(R.id.messageEditText).text.toString()

            // Each field gets one labelled line, with an extra blank line before the message;
            // empty fields still produce their label.
            val qrContent =
                "姓名:$name\n" + "手机号码:$phoneNumber\n" + "居住地址:$address\n\n" + "留言:$message"
            startActivity(QRCodeResultActivity.getIntent(this, qrContent))
        }
    }
}
