/*
 * Shows a full-width confirmation dialog anchored to the bottom of the screen. Its cancel and
 * confirm buttons each run an optional callback and then close it. The text setters return the
 * dialog, so calls can be chained before show(). The callbacks are read at tap time, so they may
 * be assigned at any point before the user taps.
 */
package com.gardalix.position.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.gardalix.position.R

class AskConfirmDialog(context: Context) : Dialog(context) {
    /**
     * Called before dismiss on a confirm tap. When it is null, the tap only closes the dialog.
     */
    var positiveListener: (() -> Unit)? = null
    var negativeListener: (() -> Unit)? = null

    init {
        // Clearing the window's background and padding lets the layout's own drawable span the
        // full width at the bottom edge.
        window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
        window?.decorView?.setPadding(0, 0, 0, 0)
        window?.setGravity(Gravity.BOTTOM)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        setContentView(R.layout.dialog_ask_confirm)
        findViewById<View>(R.id.cancel_action).setOnClickListener {
            negativeListener?.invoke()
            dismiss()
        }
        findViewById<View>(R.id.confirm).setOnClickListener {
            positiveListener?.invoke()
            dismiss()
        }
    }

    fun setTitle(title: String): AskConfirmDialog {
        findViewById<TextView>(R.id.titleContent).text = title
        return this
    }

    fun setMsg(msg: String): AskConfirmDialog {
        findViewById<TextView>(R.id.contentText).text = msg
        return this
    }

    fun setConfirmText(text: String): AskConfirmDialog {
        findViewById<TextView>(R.id.confirm).text =text
        return this
    }

}
