/*
 * A full-width confirmation dialog with a transparent background and caller-supplied title, text,
 * button labels and actions. Its content view is set in the constructor, so the text setters and
 * isConfirm can be called before show(). The button listeners are attached in onCreate. They read
 * the stored actions at click time, so actions set before or after showing both take effect. A
 * ViewSwitcher in the layout chooses between the view holding ok and another child.
 */
package com.renlalio.baselibrary

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.ViewSwitcher

class MyDialog(context: Context) : Dialog(context) {
    private var confirmAction: ( () -> Unit)? = null
    private var cancelAction: ( () -> Unit)? = null

    /**
     * Setting the content view here lets findViewById work straight after construction.
     */
    init {
        //设置背景为空
        window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
        window?.decorView?.setPadding(0,0,0,0)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)
        setContentView(R.layout.dialog_my)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window?.decorView?.setPadding(0,0,0,0)
        //设置背景为空
        window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)
        // Each button runs its stored action, if one is set, and then dismisses the dialog.
        // Confirm and ok share the same confirm action.
        findViewById<View>(R.id.cancel_action).setOnClickListener { cancelAction?.invoke(); dismiss(); }
        findViewById<View>(R.id.confirm).setOnClickListener { confirmAction?.invoke(); dismiss(); }
        findViewById<View>(R.id.ok).setOnClickListener { confirmAction?.invoke(); dismiss(); }
    }
    fun isConfirm(b: Boolean){
        // The switch happens only when the wanted state differs from the current one. For example,
        // with b = true and the ok view current, true xor true = false, so nothing changes. With b
        // = false in that same state, the result is true and showNext moves to the other child.
        if (
            b xor (findViewById<ViewSwitcher>(R.id.viewSwitcher).currentView
                    == findViewById<TextView>(R.id.ok))
        )
            findViewById<ViewSwitcher>(R.id.viewSwitcher)
                .showNext()
    }
    fun setTitle(text: String) {
        findViewById<TextView>(R.id.titleContent).text = text
    }

    fun setContextText(text: String) {
        findViewById<TextView>(R.id.contentText).text = text
    }

    fun setCancelAction(action: (() -> Unit)) {
        cancelAction = action
    }

    fun setConfirmAction(action: (() -> Unit)) {
        confirmAction = action
    }

    fun setConfirmText(text: String) {
        // Both confirm buttons get the same label, whichever one the switcher is showing.
        findViewById<TextView>(R.id.confirm)?.text = text
        findViewById<TextView>(R.id.ok)?.text = text
    }

    fun setCancelText(text: String) {
        findViewById<TextView>(R.id.cancel_action)?.text = text
    }
}
