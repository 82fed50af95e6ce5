package com.gardalix.position.model

import android.app.Dialog
import android.view.Gravity
import android.view.View

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModel

import com.gardalix.position.OneClickLogin
import com.gardalix.position.R

class HomeActivityViewModel(activity: ComponentActivity): ViewModel() {
    internal val oneClickLogin by lazy { OneClickLogin(activity) }

    /**
     * The dialog is built on first show and then reused. Its buttons keep dismissing the same
     * instance.
     */
    private val tipLoginDialog by lazy {
        Dialog(activity).apply {
            window?.decorView?.setBackgroundColor(0)
            window?.decorView?.setPadding(0, 0, 0, 0)
            window?.setGravity(Gravity.BOTTOM)
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full-width bottom sheet sized to its
            // content.
            window?.setLayout(-1, -2)
            setContentView(R.layout.dialog_tip_login)
            findViewById<View>(R.id.cancel_action).apply {
                setOnClickListener {
                    dismiss()
                }
            }
            findViewById<View>(lib.oppo.R.id.confirm).apply {
                setOnClickListener {
                    // The token request starts before dismiss, so closing the dialog doesn't stop
                    // the login flow.
                    oneClickLogin.getLoginToken()
                    dismiss()
                }
            }
        }
    }

    fun showLoginDialog() {
        tipLoginDialog.show()
    }
}
