/*
 * Holds a bottom-anchored dialog that prompts the user to log in and, on confirmation, asks
 * one-click login for a token. Both the dialog and the login helper are built lazily from the
 * activity passed in, so nothing is created until showLoginDialog or oneClickLogin is first
 * touched.
 */
package com.gardalix.position.model

import android.app.Dialog
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModel

import com.gardalix.position.OneClickLogin
import com.gardalix.position.R

class HomeActivityViewModel(activity: ComponentActivity): ViewModel() {
    internal val oneClickLogin by lazy { OneClickLogin(activity) }

    private val tipLoginDialog by lazy {
        Dialog(activity).apply {
            // Clearing the window's background and padding lets the layout's own shape fill the
            // width.
            window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
            window?.decorView?.setPadding(0, 0, 0, 0)
            window?.setGravity(Gravity.BOTTOM)
            // A full-width bottom sheet sized to its content.
            window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setContentView(R.layout.dialog_tip_login)
            findViewById<View>(R.id.cancel_action).apply {
                setOnClickListener {
                    dismiss()
                }
            }
            findViewById<View>(lib.oppo.R.id.confirm).apply {
                setOnClickListener {
                    // The token is requested before the dialog closes; if oneClickLogin was never
                    // touched, this tap creates it.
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
