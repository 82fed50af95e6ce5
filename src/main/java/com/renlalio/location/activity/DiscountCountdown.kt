/*
 * Counts down a discount window in a dialog, refreshing the minute and second fields about once a
 * second from the wall clock, then toasts and dismisses the dialog when the window is over.
 */
package com.renlalio.location.activity

import android.app.Dialog
import android.widget.TextView

import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R

import java.text.NumberFormat

import kotlinx.coroutines.delay

suspend fun runDiscountCountdown(dialog: Dialog, activity: OpenMemberActivity) {

    val formatDouble = NumberFormat.getInstance().apply {
        minimumIntegerDigits = 2
    }
    // If discountStartTime is already more than three minutes ago, t starts at or below zero, the
    // loop is skipped and the dialog closes at once.
    val time = OpenMemberActivity.discountStartTime
    // The discount is valid for three minutes after discountStartTime
    var t = 180000 + time - System.currentTimeMillis()
    while (t > 0) {
        // t is in milliseconds; for t = 125000 the minute field shows 02 and the second field
        // shows 05, zero-padded by minimumIntegerDigits.
        dialog.findViewById<TextView>(R.id.discountMinute).text = formatDouble.format(t / 1000 / 60)
        dialog.findViewById<TextView>(R.id.discountSecond).text = formatDouble.format(t / 1000 % 60)
        delay(1000)
        // Recomputed from the clock rather than subtracted by 1000, so delay drift does not build
        // up.
        t = 180000 + time - System.currentTimeMillis()
    }
    activity.toast("折扣已到期")
    dialog.dismiss()

}
