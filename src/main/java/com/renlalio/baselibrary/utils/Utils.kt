/*
 * Assorted UI helpers: click statistics sent to the log and Umeng, dp conversion through the
 * display density, phone-number cleanup, a full-width dialog, and a permission request preceded by
 * an explanation dialog.
 */
package com.renlalio.baselibrary.utils

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import com.renlalio.baselibrary.BaseConstant
import com.umeng.analytics.MobclickAgent

/** 统计点击事件 */
fun clickStatistics(eventId: String) {
    iLog(eventId, "点击统计")
    MobclickAgent.onEvent(BaseConstant.context, eventId)
}

fun Float.dp2Px(): Float = this * BaseConstant.displayMetrics.density

/**
 * Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 2.75 is 27.5, plus
 * 0.5 gives 28.
 */
fun dp2Px(dp: Float): Int = (dp.dp2Px() + 0.5f).toInt()

/** 去掉号码中的非数字字符和 86 国家码，如 "+86 138-0013-8000" 得 "13800138000" */
fun String.formatPhoneNum(): String {
    val digits = filter { it.isDigit() }
    return if (digits.length == 13 && digits.startsWith("86")) digits.substring(2) else digits
}

/** 透明背景、宽度铺满的对话框 */
fun createDialog(activity: Activity, layout: Int): Dialog = Dialog(activity).apply {
    window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
    // Zero padding removes the decor's inset, so the MATCH_PARENT width reaches the screen edges.
    window?.decorView?.setPadding(0, 0, 0, 0)
    setContentView(layout)
    window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
}

/** 先说明用途，同意后申请权限；拒绝时执行 negativeAction */
fun Activity.requestPermission(
    permissions: Array<String>,
    message: String,
    requestCode: Int,
    negativeAction: (() -> Unit)? = null
) {
    // Dismissing the dialog with back presses neither button, so negativeAction does not run. The
    // grant result arrives in the activity's permission result callback under requestCode.
    AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton("去申请") { _, _ ->
            ActivityCompat.requestPermissions(this, permissions, requestCode)
        }
        .setNegativeButton("取消") { _, _ -> negativeAction?.invoke() }
        .show()
}

/** 同上，以 activity 为第一个参数 */
fun requestPermission(activity: Activity, permissions: Array<String>, message: String, requestCode: Int) =
    activity.requestPermission(permissions, message, requestCode)
