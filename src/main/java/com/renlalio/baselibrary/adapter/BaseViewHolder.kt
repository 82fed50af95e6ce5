package com.renlalio.baselibrary.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Holder with a generic view lookup. Each call runs findViewById again, and a mismatched type
 * throws ClassCastException where the result is used.
 */
class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    fun <T : View> getView(id: Int): T = itemView.findViewById(id)

    fun setText(id: Int, text: CharSequence?) {
        getView<TextView>(id).text = text
    }

    fun setImage(id: Int, resId: Int) {
        getView<ImageView>(id).setImageResource(resId)
    }
}
