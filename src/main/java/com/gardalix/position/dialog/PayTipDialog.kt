/*
 * Builds a full-width upsell dialog whose icon and texts come from one PayTipType entry. The
 * caller decides what the action button does. The action returns a Boolean: the dialog closes
 * unless it returns false. doNotVipShowDialog either shows the dialog carrying the action, or runs
 * the action at once for VIP users or when the alert switch is off.
 */
package com.gardalix.position.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.gardalix.position.R
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.utils.eLog

class PayTipDialog(context: Context, val payType: PayTipType) : Dialog(context) {
    /**
     * The base class keeps the forwarding listener registered in init, so the overridden
     * setOnDismissListener only replaces this field.
     */
    private var dismissListener: DialogInterface.OnDismissListener? = null
    private var nextBtnAction: (() -> Boolean)? = null

    fun getNextBtnAction(): (() -> Boolean)? = nextBtnAction

    fun setNextBtnAction(nextBtnAction: (() -> Boolean)?) {
        this.nextBtnAction = nextBtnAction
    }

    init {
        window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
        window?.decorView?.setPadding(0, 0, 0, 0)
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)

        setContentView(R.layout.dialog_pay_tip)
        try {
            // A load failure is logged instead of thrown, so the dialog still opens with its
            // texts.
            Glide.with(context).load(payType.resIcon).into(findViewById<ImageView>(R.id.payTip))
        } catch (e: Exception) {
            eLog(e.stackTraceToString())
        }
        findViewById<TextView>(R.id.payTipNext).text = payType.nextBtnText
        findViewById<TextView>(R.id.dialogTitle).text = payType.title
        findViewById<TextView>(R.id.dialogDes).text = payType.des

        //监听关闭
        super.setOnDismissListener {
            dismissListener?.onDismiss(it)
        }

    }

    override fun show() {
        super.show()
    }

    override fun setOnDismissListener(listener: DialogInterface.OnDismissListener?) {
        this.dismissListener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //关闭按钮
        findViewById<ImageView>(R.id.closeDialog).setOnClickListener { dismiss() }
        //去解锁
        findViewById<TextView>(R.id.payTipNext).setOnClickListener {
            // With no action set, the call yields null, which is not false, so the dialog closes.
            // Only an explicit false keeps it open.
            if (nextBtnAction?.invoke() != false) dismiss()
        }
    }

    //点击不是会员时 弹出付费弹窗,是会员时执行action

    fun doNotVipShowDialog(action: () -> Boolean) {
        // When this branch is skipped, the action's Boolean result is ignored and no dialog
        // appears.
        if (!UserInfo2.isVip() && PagerEnum.alertSwitch.state) {
            this.nextBtnAction = action
            show()
        } else {
            action()
        }
    }

    enum class PayTipType(
        val resIcon: Int,
        val nextBtnText: String,
        val title: String,
        val des: String
    ) {
        leave(R.mipmap.ic_pay_leave_friend, "继续定位", "您即将定位到好友位置", "确定要离开吗？"),
        place(R.mipmap.ic_pay_place, "立即查看", "原来ta都去过这些地方", ""),
        suoding(R.mipmap.ic_pay_suoding, "去解锁", "您关心的人即将锁定", "赶紧解锁查看实时位置"),
        location(R.mipmap.ic_pay_location, "去解锁", "即将帮您定位到ta的位置", "即刻获取权限解锁"),
    }
}
