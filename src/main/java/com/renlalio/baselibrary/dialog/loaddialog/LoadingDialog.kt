/*
 * Thin wrapper over a Dialog showing dialog_loading. titleText reads and writes the loadingTitle
 * view directly, and the setters return this so calls can chain before show.
 */
package com.renlalio.baselibrary.dialog.loaddialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.widget.TextView
import com.renlalio.baselibrary.R

/**
 * 加载中对话框：一个转圈和一行标题
 */
class LoadingDialog(context: Context) {
    private val dialog = Dialog(context).apply {
        // The transparent decor background lets the layout's own shape show instead of the default
        // dialog frame.
        window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
        setContentView(R.layout.dialog_loading)
    }

    var titleText: String
        get() = dialog.findViewById<TextView>(R.id.loadingTitle).text.toString()
        set(value) {
            dialog.findViewById<TextView>(R.id.loadingTitle).text = value
        }

    fun setTitleText(text: String) = apply { titleText = text }

    fun setCancelable(cancelable: Boolean) = apply { dialog.setCancelable(cancelable) }

    fun show() = dialog.show()

    fun dismiss() = dialog.dismiss()
}
