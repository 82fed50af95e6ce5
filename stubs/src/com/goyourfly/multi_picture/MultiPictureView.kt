// Stand-in for MultiPictureView: a plain row of image views, one for each held image, with an
// add button at the end; a long press on an image reports its index for deletion.
package com.goyourfly.multi_picture

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

interface ImageLoader {
    fun loadImage(image: ImageView, uri: Uri)
}

class MultiPictureView(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    interface AddClickCallback {
        fun onAddClick(view: View)
    }

    interface DeleteClickCallback {
        fun onDeleted(view: View, index: Int)
    }

    companion object {
        private var imageLoader: ImageLoader? = null

        @JvmStatic
        fun setImageLoader(loader: ImageLoader) {
            imageLoader = loader
        }
    }

    private val images = mutableListOf<Uri>()
    private var deleteClickCallback: DeleteClickCallback? = null
    private val addView = TextView(context).apply { text = "+ 添加图片"; setPadding(24, 24, 24, 24) }

    init {
        orientation = HORIZONTAL
        addView(addView)
    }

    val count: Int get() = images.size

    fun setAddClickCallback(callback: AddClickCallback) {
        addView.setOnClickListener { callback.onAddClick(it) }
    }

    fun setDeleteClickCallback(callback: DeleteClickCallback) {
        deleteClickCallback = callback
    }

    fun addItem(uri: Uri, reload: Boolean) {
        images.add(uri)
        val image = ImageView(context)
        image.setOnLongClickListener { v -> deleteClickCallback?.onDeleted(v, indexOfChild(v)); true }
        addView(image, images.size - 1, LayoutParams(160, 160))
        if (reload) imageLoader?.loadImage(image, uri)
    }

    fun removeItem(index: Int) {
        images.removeAt(index)
        removeViewAt(index)
    }
}
