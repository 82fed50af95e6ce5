/*
 * Draws a QR code from a string passed in the launching Intent and lets the user save it as an
 * image. The bitmap is built only after the ImageView has been laid out, so its size matches the
 * view. The save button works only once that bitmap exists. Below Android Q the button first asks
 * for storage permission. The bitmap is recycled when the activity is destroyed.
 */
package com.renlalio.location.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.hjq.permissions.XXPermissions
import com.renlalio.baselibrary.utils.longToast
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R
import com.renlalio.location.utils.ImageUtils
import com.renlalio.location.utils.QRCodeUtil

class QRCodeResultActivity : AppCompatActivity(R.layout.activity_qrcode_result) {
    private var qrCodeBitmap: Bitmap? = null

    // 防丢码内容
    private val content by lazy {
        // Used when the activity was started without the extra, for example not through getIntent.
        intent?.getStringExtra(CONTENT_KEY) ?: "没有内容"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Posting waits for layout, because before it the view's width and height are 0.
        findViewById<ImageView>(R.id.qrCode).post {
            // If the util returns null, qrCodeBitmap stays null and the save button reports that
            // the code has not been generated yet.
            qrCodeBitmap = QRCodeUtil.createQRCodeBitmap(content, findViewById<ImageView>(R.id.qrCode).width, findViewById<ImageView>(R.id.qrCode).height)?.also {
                findViewById<ImageView>(R.id.qrCode).setImageBitmap(it)
            }
        }
        initListener()
    }

    private fun initListener() {
        findViewById<TextView>(R.id.saveQRCode).setOnClickListener {
            // The local copy gives the save callbacks a non-null bitmap that cannot change under
            // them.
            val previewQRCode = qrCodeBitmap
            if (previewQRCode == null) {
                toast("防丢码还没生成")
                return@setOnClickListener
            }
            // From Q onward the image is saved without requesting a permission. Below Q, saving
            // happens only when `all` is true, which means every requested permission was granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ImageUtils.saveQRCode(previewQRCode, { longToast("保存成功,目录:$it") }, { toast("保存失败") })
            } else {
                XXPermissions.with(this).permission(Manifest.permission.WRITE_EXTERNAL_STORAGE).request { _, all ->
                    if (all) {
                        ImageUtils.saveQRCode(previewQRCode, { longToast("保存成功,目录:$it") }, { toast("保存失败") })
                    } else {
                        toast("保存失败，没有存储权限")
                    }
                }
            }
        }
    }


    companion object {
        private const val CONTENT_KEY = "content_key"

        /**
         * putExtra returns the same Intent, so run hands back the filled Intent.
         */
        fun getIntent(context: Context, content: String) = Intent(context, QRCodeResultActivity::class.java).run {
            putExtra(CONTENT_KEY, content)
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // Recycling frees the pixel memory, so the bitmap must not be used after this point.
        qrCodeBitmap?.recycle()
    }

}
