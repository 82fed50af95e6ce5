/*
 * Collects a feedback text, a contact and optional images, and sends them through SendViewModel.
 * Each picked image is added to the MultiPictureView at once and uploaded. A successful upload
 * appends the returned string to imageUrls, and a failed upload removes the image from the view
 * again, so the view and imageUrls hold the same images in the same order. Sending needs a
 * non-blank text and a non-blank contact; on success the screen closes, and on failure it stays
 * open and shows the error.
 */
package com.gardalix.position.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.gardalix.position.R
import com.gardalix.position.model.SendViewModel
import com.goyourfly.multi_picture.ImageLoader
import com.goyourfly.multi_picture.MultiPictureView
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.utils.toast

/**
 * 发送反馈
 */
class SendFeedbackActivity : AppCompatActivity(R.layout.activity_send_feedback) {

    companion object {
        /**
         * Links the gallery pick to the code that handles it in onActivityResult.
         */
        private const val PICK_IMAGE_CODE = 11
    }

    private val sendViewModel by lazy {
        ViewModelProvider(this).get(SendViewModel::class.java)
    }


    /**
     * It cannot be cancelled, so it stays on screen until an upload callback dismisses it.
     */
    private val uploadLoadingDialog: LoadingDialog by lazy {
        LoadingDialog(this).apply {
            titleText = "上传中..."
            setCancelable(false)
        }
    }

    internal val loadingDialog by lazy {
        LoadingDialog(
            this
        )
    }


    private val imageUrls= arrayListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered before any item is added; the picture view uses it to load each uri with
        // Glide.
        MultiPictureView.setImageLoader(object: ImageLoader{
            override fun loadImage(image: ImageView, uri: Uri) {
                Glide.with(image.context).load(uri).into(image)
            }
        })
        initListener()
    }

    private fun initListener() {
        findViewById<EditText>(R.id.inputText).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Shows the current length out of 255; for example, 12 typed characters show
                // 12/255. The count is only shown and does not limit the input.
                findViewById<TextView>(R.id.textCount).text =
                    "${s?.length ?: 0}/255字"
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
        findViewById<MultiPictureView>(R.id.multiImageView).setAddClickCallback(object :MultiPictureView.AddClickCallback{
            override fun onAddClick(view: View) {
                val pickIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                startActivityForResult(pickIntent, PICK_IMAGE_CODE)
            }
        })
        findViewById<TextView>(R.id.sendFeedback).setOnClickListener {
            val text = findViewById<EditText>(R.id.inputText).text.toString()
            val phone = findViewById<EditText>(R.id.callText).text.toString()
            if(text.isBlank()){
                toast(this, "请输入您的问题")
                return@setOnClickListener
            }
            if(phone.isBlank()){
                toast(this, "请输入联系方式")
                return@setOnClickListener
            }
            loadingDialog.titleText="请稍后..."
            loadingDialog.show()
            // When there is no user info, -1 is sent as the user id. Both callbacks dismiss the
            // dialog.
            sendViewModel.send(UserInfo2.getUserInfo()?.user_id ?: -1, text, phone, imageUrls, {
                toast(this, "反馈成功")
                loadingDialog.dismiss()
                finish()
            }, {
                loadingDialog.dismiss()
                toast(this, it)
            })
        }

        findViewById<MultiPictureView>(R.id.multiImageView).setDeleteClickCallback(object :MultiPictureView.DeleteClickCallback{
            override fun onDeleted(view: View, index: Int) {
                findViewById<MultiPictureView>(R.id.multiImageView).removeItem(index)
                // The view index is also used on imageUrls, so both lists must stay aligned
                // one-to-one and in the same order.
                imageUrls.removeAt(index)
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when(requestCode){
            PICK_IMAGE_CODE->{
                // A cancelled pick has no data uri and adds nothing.
                val uri = data?.data
                if(uri!=null){
                    findViewById<MultiPictureView>(R.id.multiImageView).addItem(uri,true)
                    uploadLoadingDialog.show()
                    // Both callbacks move to the UI thread before they touch the dialog, the
                    // picture view or imageUrls.
                    sendViewModel.uploadImage(uri,{
                        runOnUiThread {
                            uploadLoadingDialog.dismiss()
                            imageUrls.add(it)
                        }
                    },{
                        runOnUiThread {
                            // Removing the last item undoes the addItem above, because the dialog
                            // stays up during the upload and blocks picking another image. Nothing
                            // was added to imageUrls for this image, so imageUrls is not changed.
                            findViewById<MultiPictureView>(R.id.multiImageView).removeItem(findViewById<MultiPictureView>(R.id.multiImageView).count-1)
                            uploadLoadingDialog.dismiss()
                            toast(this,it)
                        }
                    })
                }
            }
        }
    }


}
