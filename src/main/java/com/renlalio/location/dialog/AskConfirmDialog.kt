/*
 * A full-width dialog pinned to the bottom of the screen, with cancel and confirm buttons that
 * each run an optional callback and then dismiss. The content view is set in init, so the
 * chainable setters can change the title, message and confirm label as soon as the dialog is
 * built.
 */
package com.renlalio.location.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.renlalio.location.R

class AskConfirmDialog(context: Context) : Dialog(context) {

    /**
     * Both callbacks are read when a button is clicked, so they can be set at any time before
     * then; if one is null, its button only dismisses.
     */
    var positiveListener: (() -> Unit)? = null
    var negativeListener: (() -> Unit)? = null

    init {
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
        // This is the same confirm button whose click handler runs positiveListener, so only its
        // label changes.
        findViewById<TextView>(R.id.confirm).text = text
        return this
    }

}
