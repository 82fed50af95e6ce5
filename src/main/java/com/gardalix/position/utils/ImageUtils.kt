/*
 * Saves a bitmap as a PNG into shared DCIM storage and reports the outcome through two callbacks.
 * saveQRCode picks the route by API level: below Q a File is written straight into DCIM, and from
 * Q on a MediaStore row is inserted under a DCIM subfolder and the PNG is streamed into its Uri.
 * Both routes pick the first unused name by adding a counter and pass successAction the path with
 * the external storage root removed; exceptions reach failAction as a message.
 */
package com.gardalix.position.utils

import android.content.ContentValues
import android.graphics.Bitmap
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.utils.iLog
import java.io.File
import java.io.FileOutputStream

object ImageUtils {

    fun saveQRCode(bitmap: Bitmap, successAction: (String) -> Unit, failAction: (String) -> Unit) {
        // RELATIVE_PATH, which the MediaStore route sets, exists only from Q, so older devices
        // take the direct file route.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            saveImage(bitmap, successAction, failAction)
        } else {
            saveImageAndroidQ(bitmap, successAction, failAction)
        }
    }

    /**
     * 保存bitmap到本地
     *
     */
    fun saveImage(bitmap: Bitmap, successAction: (String) -> Unit, failAction: (String) -> Unit) {
        var saveImagePath = ""
        val filePath = File(
            Environment.getExternalStorageDirectory().absolutePath +
                    File.separator + Environment.DIRECTORY_DCIM
        )

        if (!filePath.exists()) {
            filePath.mkdirs()
        }

        var imgFile = File(filePath, "防丢码.png")
        var i = 0
        // Counts up until a free name is found: if the base name and its (1) variant both exist,
        // the loop ends with i = 2.
        while (imgFile.exists()) {
            imgFile = File(filePath, "防丢码(${++i}).png")
        }

        try {
            val fos = FileOutputStream(imgFile)
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
            fos.close()
            saveImagePath = imgFile.absolutePath
            // Only the part below the storage root is reported, so /storage/emulated/0/DCIM/x.png
            // becomes /DCIM/x.png.
            successAction(saveImagePath.removePrefix(Environment.getExternalStorageDirectory().absolutePath))
        } catch (e: Exception) {
            e.printStackTrace()
            failAction("保存失败${e.message}")
        }
    }

    /**
     * android Q的适配方法
     * @param bitmap：图片
     */
    fun saveImageAndroidQ(bitmap: Bitmap, successAction: (String) -> Unit, failAction: (String) -> Unit) {
        val relativePath = Environment.DIRECTORY_DCIM + "/ccc"
        var name = "Image.png"
        var queryFile = File(
            Environment.getExternalStorageDirectory().absolutePath + File.separator + relativePath, name
        )
        var i = 0
        // The free-name check looks only at the file system; the chosen name becomes DISPLAY_NAME
        // and TITLE, and queryFile is the path reported on success.
        while (queryFile.exists()) {
            name = "Image(${++i}).png"
            queryFile = File(
                Environment.getExternalStorageDirectory().absolutePath + File.separator + relativePath, name
            )
        }
        // 设置保存参数到ContentValues中
        val cv = ContentValues().apply {
            put(MediaStore.Images.ImageColumns.DESCRIPTION, "防丢码")
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
            put(MediaStore.MediaColumns.TITLE, name)
            put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
        }

        val contentResolver = BaseConstant.context.contentResolver
        val uri =
            contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv)

        // When the insert gives no Uri, neither callback is invoked.
        uri ?: return

        iLog("insertUri: $uri")

        try {
            // use closes the stream after compress; since successAction returns Unit, the elvis
            // branch runs only when openOutputStream yields null.
            contentResolver.openOutputStream(uri)?.use {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
                successAction(queryFile.absolutePath.removePrefix(Environment.getExternalStorageDirectory().absolutePath))
            } ?: failAction("保存失败")
        } catch (e: Exception) {
            e.printStackTrace()
            failAction("保存失败${e.message}")
        }
    }
}
