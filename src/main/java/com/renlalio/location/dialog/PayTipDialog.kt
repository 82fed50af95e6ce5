/*
 * A promotional dialog whose icon, button label, title and description come from one PayTipType
 * entry. The close icon always dismisses it. The next button runs nextBtnAction and dismisses
 * unless that returns false. Dismiss listeners are kept in a field and reached through one
 * forwarder registered with the base class. doNotVipShowDialog shows the dialog only to non-VIP
 * users while the alert switch is on, and otherwise runs the action at once.
 */
package com.renlalio.location.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.location.R

class PayTipDialog(context: Context, val payType: PayTipType) : Dialog(context) {

    /**
     * A false result keeps the dialog open, while null or true lets it dismiss.
     */
    var nextBtnAction: (() -> Boolean)? = null
    private var dismissListener: DialogInterface.OnDismissListener? = null

    init {
        window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
        window?.decorView?.setPadding(0, 0, 0, 0)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setContentView(R.layout.dialog_pay_tip)
        // A failed icon load is only logged, so the dialog still shows its texts.
        try {
            Glide.with(context).load(payType.resIcon).into(findViewById<ImageView>(R.id.payTip))
        }catch (e:Exception){
            eLog(e.stackTraceToString())
        }

        findViewById<TextView>(R.id.payTipNext).text = payType.nextBtnText
        findViewById<TextView>(R.id.dialogTitle).text = payType.title
        findViewById<TextView>(R.id.dialogDes).text = payType.des

        // The forwarder is registered once, and the override below only swaps the stored listener,
        // so each dismissal reaches whichever listener was set last.
        super.setOnDismissListener {
            dismissListener?.onDismiss(it)
        }
    }

    override fun show() {
        super.show()
    }

    override fun setOnDismissListener(listener: DialogInterface.OnDismissListener?) {
        dismissListener = listener
    }


    /**
     * Click handlers are attached in onCreate, which the base class runs when the dialog is first
     * shown.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<ImageView>(R.id.closeDialog)
            .setOnClickListener {
                dismiss()
            }

        findViewById<TextView>(R.id.payTipNext)
            .setOnClickListener {
                // A null action gives null, which is not false, so the dialog dismisses; only an
                // explicit false keeps it open.
                if (nextBtnAction?.invoke() != false) {
                    dismiss()
                }
            }
    }

    fun doNotVipShowDialog(action: () -> Boolean) {
        if (!UserInfo2.isVip() && PagerEnum.alertSwitch.state) {
            nextBtnAction = action
            show()
        } else {
            // Here the action's Boolean result is ignored, because there is no dialog to keep
            // open.
            action()
        }
    }

    enum class PayTipType(val resIcon: Int, val nextBtnText: String, val title: String, val des: String) {
        leave(R.mipmap.ic_pay_leave_friend, "继续定位", "您即将定位到好友位置", "确定要离开吗？"),
        /**
         * The place entry has an empty description.
         */
        place(R.mipmap.ic_pay_place, "立即查看", "原来ta都去过这些地方", ""),
        suoding(R.mipmap.ic_pay_suoding,"去解锁", "您关心的人即将锁定","赶紧解锁查看实时位置"),
        location(R.mipmap.ic_pay_location, "去解锁", "即将帮您定位到ta的位置","即刻获取权限解锁")
    }
}
