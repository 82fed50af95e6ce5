/*
 * Displays a QR code for text passed in through the intent and lets the user save it as an image.
 * getIntent starts it with that text. onCreate builds the bitmap once the image view is laid out
 * and keeps it in qrCodeBitmap, which the save button reads and onDestroy recycles. On Android 10
 * and later saving goes straight to ImageUtils, while older versions first ask for write-storage
 * permission.
 */
package com.gardalix.position.activity

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.gardalix.position.R
import com.gardalix.position.utils.ImageUtils
import com.gardalix.position.utils.QRCodeUtil
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.renlalio.baselibrary.utils.longToast
import com.renlalio.baselibrary.utils.toast

class QRCodeResultActivity : AppCompatActivity(R.layout.activity_qrcode_result) {
    companion object {
        private const val CONTENT_KEY = "content_key"
        /**
         * Callers should start the activity through this so the text is stored under the same key
         * the activity reads back.
         */
        fun getIntent(context: Context, content: String) =
            Intent(context, QRCodeResultActivity::class.java).apply {
                putExtra(CONTENT_KEY, content)
            }
    }

    /**
     * Stays null until the posted task has built the bitmap, and also if generation returns null.
     */
    private var qrCodeBitmap: Bitmap? = null

    /**
     * Read once on first use; a missing extra falls back to a fixed placeholder text, so the code
     * always has something to encode.
     */
    private val content by lazy { intent?.getStringExtra(CONTENT_KEY) ?: "没有内容" }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Posted so it runs after layout, when the view's width and height are measured instead of
        // still being zero as during onCreate.
        findViewById<ImageView>(R.id.qrCode).post {
            qrCodeBitmap = QRCodeUtil.createQRCodeBitmap(
                content,
                findViewById<ImageView>(R.id.qrCode).width,
                findViewById<ImageView>(R.id.qrCode).height,
            )?.apply {
                findViewById<ImageView>(R.id.qrCode).setImageBitmap(this)
            }
        }
        initListener()
    }

    private fun initListener() {
        findViewById<TextView>(R.id.saveQRCode).setOnClickListener {
            // Copied to a local val so the null check smart-casts, since the property is a mutable
            // var.
            val curQRCodeBitmap = qrCodeBitmap

            if (curQRCodeBitmap == null) {
                toast("防丢码还没生成")
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ImageUtils.saveQRCode(
                    curQRCodeBitmap,
                    {
                        longToast("保存成功,目录:$it")
                    },
                    {
                        toast("保存失败")
                    })
            } else {
                // Below Android 10 the save runs only when every requested permission is granted;
                // otherwise a failure toast is shown.
                XXPermissions.with(this)
                    .permission(Permission.WRITE_EXTERNAL_STORAGE)
                    .request { permissions, allGranted ->
                        if (allGranted) {
                            ImageUtils.saveQRCode(
                                curQRCodeBitmap,
                                {
                                    longToast("保存成功,目录:$it")
                                },
                                {
                                    toast("保存失败")
                                })
                        } else {
                            toast("保存失败，没有存储权限")
                        }
                    }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Frees the bitmap's pixel memory when the screen goes away.
        qrCodeBitmap?.recycle()
    }
}
