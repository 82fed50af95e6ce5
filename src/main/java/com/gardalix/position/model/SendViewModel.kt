/*
 * Sends feedback and uploads images. uploadImage turns a content Uri into a Base64 form field and
 * hands back the stored address. send posts the text, the phone and those addresses joined by
 * commas, so ["a","b"] becomes "a,b" and an empty list an empty string.
 */
package com.gardalix.position.model

import android.net.Uri
import android.util.Base64
import androidx.lifecycle.ViewModel
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.network.LocationNetworkUtil

class SendViewModel : ViewModel() {
    /** 提交反馈，images 为已上传图片的地址 */
    fun send(
        userId: Int, text: String, phone: String, images: List<String>,
        successAction: () -> Unit, failAction: (String) -> Unit
    ) {
        LocationNetworkUtil.sendPostSecret(
            "http://api.example/weilaixing/first/feedback",
            mapOf("user_id" to userId, "content" to text, "phone" to phone, "images" to images.joinToString(",")),
            { handleResponse(it, failAction) { successAction() } },
            { failAction("提交失败") }
        )
    }

    /** 上传一张图片，成功时收到图片地址 */
    fun uploadImage(uri: Uri, successAction: (String) -> Unit, failAction: (String) -> Unit) {
        // The whole image is read into memory. A null stream or any read exception becomes null,
        // and the elvis reports 读取图片失败 without sending anything.
        val bytes = try {
            BaseConstant.context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        } catch (e: Exception) {
            null
        } ?: return failAction("读取图片失败")
        // NO_WRAP keeps the Base64 text free of line breaks inside the form value.
        LocationNetworkUtil.sendPostSecret(
            "http://api.example/weilaixing/first/uploadImage",
            mapOf("image" to Base64.encodeToString(bytes, Base64.NO_WRAP)),
            { handleResponse(it, failAction) { json -> successAction(json.getString("data")) } },
            { failAction("上传失败") }
        )
    }
}
