/*
 * Runs the membership purchase screen. It loads plans through OpenMemberViewModel, shows them in a
 * horizontal list, and pays for the selected plan with one of two pay types. The index chosen in
 * VipItemAdapter sets currentVipItem, and the payType setter keeps the two pay buttons' selection
 * in step. startPay sends the payment either to LakalaPay or to the view model. A successful
 * payment on any route sets isAsk and shows successDialog, whose button closes the screen. finish
 * is overridden so that, while isAsk is false, leaving first shows a retention dialog; a discount
 * window stored in SPUtil picks which dialog and lowers the displayed prices.
 */
package com.renlalio.location.activity

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ViewAnimator
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.gardalix.position.wxapi.WXPayEntryActivity
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.ui.PhoneLoginActivity
import com.renlalio.baselibrary.ui.WebViewActivity
import com.renlalio.baselibrary.utils.SPUtil
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.createDialog
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R
import com.renlalio.location.adapter.VipItemAdapter
import com.renlalio.location.dialog.PayTipDialog
import com.renlalio.location.model.LakalaPay
import com.renlalio.location.model.OpenMemberViewModel
import java.text.NumberFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Delegating CoroutineScope to MainScope makes every launch here run on the main thread, and the
 * cancel() in onDestroy cancels them all together.
 */
class OpenMemberActivity : AppCompatActivity(R.layout.activity_open_vip), CoroutineScope by MainScope() {
    private val viewModel: OpenMemberViewModel by lazy {
        ViewModelProvider(this)[OpenMemberViewModel::class.java]
    }
    private val isBdAdPack: Boolean by lazy {
        AdConfig.isBdAdPackInit()
    }
    /**
     * The custom getter builds the instance on first read and caches it in the backing field.
     * While UserInfo2.userInfo is null, it returns null and the call in startPay does nothing; the
     * next read tries again.
     */
    private var lakalaPay: LakalaPay<UserInfo2?>? = null
        get() {
            if (field != null) return field
            val userInfo = UserInfo2.userInfo
            field = if (userInfo == null)
                null
            else LakalaPay(this, userInfo).apply {
                // Success on this route is handled like the other two: the exit is marked as
                // answered and successDialog is shown.
                setPaySuccessCall {
                    isAsk = true
                    successDialog.show()
                }
            }
            return field
        }

    /**
     * Starts with one default VipList so the adapter has an entry before the server list arrives;
     * getList replaces it through postValue on success.
     */
    val vipList = MutableLiveData(listOf(VipList()))
    private var currentVipItem: VipList? = null
    private var currentInfo : UserInfo2? = null
    /**
     * Once true, finish skips the retention dialogs and closes directly. It is set by payment
     * success, by the trial callback, and when a retention dialog is shown or dismissed.
     */
    private var isAsk = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OpenMemberViewModel.getWePaySwitch()
        Glide.with(this).load(R.mipmap.ic_vip_evaluate).into(findViewById<ImageView>(R.id.laveMessage))
        Glide.with(this).load(R.drawable.open_vip_gif).into(findViewById<ImageView>(R.id.openVipGif))
        currentInfo = UserInfo2.userInfo
        // A null user means the session is gone, so the login screen opens on top; otherwise the
        // latest user replaces currentInfo.
        UserInfo2.observe(this) {
            if(it == null){
                startActivity(Intent(this,PhoneLoginActivity::class.java))
            }else currentInfo = it
        }
        // The payType backing field starts as ali and its setter does not run for the initial
        // value, so the matching button is marked selected by hand here.
        findViewById<LinearLayout>(when(payType){
            PayType.ali -> R.id.alipay
            PayType.wx -> R.id.wechat
        })?.isSelected = true
        initListener()
        findViewById<RecyclerView>(R.id.vipListView).apply {
            layoutManager = LinearLayoutManager(this@OpenMemberActivity,RecyclerView.HORIZONTAL,false)
            adapter = vipItemAdapter
        }
        vipList.observe(this){
            vipItemAdapter.setData(it)
        }
        // currentVipItem only changes when the index fits the current list; for example, index 2
        // on the one-item default list keeps the previous item. Click statistics are still sent
        // for indexes 0 to 3, whatever the list size.
        vipItemAdapter.currentIndex.observe(this) {
            vipList.value?.let { list ->
                if(list.size > it){
                    currentVipItem = list[it]
                }
            }
            when(it){
                0 -> {
                    clickStatistics("30004_click_permanent")
                }
                1 -> {
                    clickStatistics("30001_click_12months")
                }
                2 -> {
                    clickStatistics("30002_click_6months")
                }
                3 -> {
                    clickStatistics("30003_click_1months")
                }
            }
        }
        findViewById<ViewAnimator>(R.id.viewAnimator).apply {
            setOutAnimation(this@OpenMemberActivity, R.anim.slide_out_up)
            setInAnimation(this@OpenMemberActivity, R.anim.slide_in_down)
        }
        // Inside one main-scope coroutine, this shows the loading dialog, calls getList, and then
        // cycles the ViewAnimator every 1500 ms until the scope is cancelled in onDestroy.
        launch {
            loadingDialog.show()
            viewModel.getList(isBdAdPack
            , {
                loadingDialog.dismiss()
                vipList.postValue(it)
            },{
                loadingDialog.dismiss()
                toast(this@OpenMemberActivity,it)
            })
            while (true){
                delay(1500L)
                findViewById<ViewAnimator>(R.id.viewAnimator).showNext()
            }
        }
        //支付按钮动画
        val anim = AnimationUtils.loadAnimation(this, R.anim.pay_btn).apply {
            repeatCount = Animation.INFINITE
            repeatMode = Animation.REVERSE
        }
        findViewById<LinearLayout>(R.id.alipay).startAnimation(anim)
        //百度联盟显示专属优惠券
        findViewById<ImageView>(R.id.coupon5).visibility = if(isBdAdPack) View.VISIBLE else View.GONE
        //设置协议文本
        val t1 = SpannableString("《会员服务协议》")
        val clickableSpan1 = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val url = "http://docs.example/privacy_policy/aaa_jianbao/$packageName/pay_protocol.html?appName=${packageManager.getApplicationLabel(applicationInfo)}&companyName=示例单位&email=contact@mail.example"
                WebViewActivity.gotoH5(this@OpenMemberActivity, url)
            }
        }
        // The whole bracketed title is clickable, and SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted
        // at either edge outside the span.
        t1.setSpan(clickableSpan1,0,t1.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val style: CharSequence = SpannableStringBuilder().apply {
            append("同意")
            val colorSpan = ForegroundColorSpan(Color.parseColor("#FF338BFF"))
            // len records where t1 begins, so the colour covers exactly the appended title: from 2
            // to 10, after the two-character prefix and across the eight-character title.
            val len = length
            append(t1)
            setSpan(colorSpan,len,length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        findViewById<TextView>(R.id.agreementText).text = SpannedString(style)
        // Without LinkMovementMethod the ClickableSpan would not react to taps inside the
        // TextView.
        findViewById<TextView>(R.id.agreementText).movementMethod = LinkMovementMethod.getInstance()
        // When the wx pay type is reported as not available, the wechat button is hidden and
        // payType is forced to ali, which moves the selection to the visible button.
        OpenMemberViewModel.getWeChatPayType().observe(this){
            if(it == OpenMemberViewModel.WeChatType.not){
                findViewById<LinearLayout>(R.id.wechat).visibility = View.GONE
                payType = PayType.ali
            }else{
                findViewById<LinearLayout>(R.id.wechat).visibility = View.VISIBLE
            }
        }
    }

    private fun initListener(){
        // The row works as a checkbox by toggling isSelected. The pay buttons check it only while
        // the row is visible, and the row is visible only on the _oppo channel.
        findViewById<LinearLayoutCompat>(R.id.payAgreement).setOnClickListener {
            it.isSelected = !it.isSelected
        }
        findViewById<TextView>(R.id.tryUse).visibility = if(PagerEnum.freetrialSwitch.state) View.VISIBLE else View.GONE
        if(BaseConstant.channel == "_vivo"){
            findViewById<TextView>(R.id.tryUse).text = "试用"
        }
        findViewById<TextView>(R.id.tryUse).setOnClickListener {
            // The trial callback counts as answered, so the following finish closes the screen
            // without a retention dialog.
            PagerEnum.tryTrial { _, _ ->
                isAsk = true
                finish()
            }
        }
        if(BaseConstant.channel == "_oppo"){
            findViewById<LinearLayoutCompat>(R.id.payAgreement).visibility = View.VISIBLE
        }else{
            findViewById<LinearLayoutCompat>(R.id.payAgreement).visibility = View.GONE
        }
        findViewById<LinearLayout>(R.id.wechat).setOnClickListener {
            // Both pay buttons stop with a toast while the agreement row is shown and not ticked,
            // before payType changes or a payment starts.
            if(findViewById<LinearLayoutCompat>(R.id.payAgreement).visibility == View.VISIBLE
                && !findViewById<LinearLayoutCompat>(R.id.payAgreement).isSelected){
                toast(this@OpenMemberActivity,"请先同意《会员服务协议》")
                return@setOnClickListener
            }
            payType = PayType.wx
            startPay()
            clickStatistics("30005_wechatpay_click")
        }
        findViewById<LinearLayout>(R.id.alipay).setOnClickListener {
            if(findViewById<LinearLayoutCompat>(R.id.payAgreement).visibility == View.VISIBLE
                && !findViewById<LinearLayoutCompat>(R.id.payAgreement).isSelected){
                toast(this@OpenMemberActivity,"请先同意《会员服务协议》")
                return@setOnClickListener
            }
            payType = PayType.ali
            startPay()
            clickStatistics("30006_alipay_click")
        }
        // The result is reset to false after it is handled. Otherwise LiveData would deliver the
        // stored true again to a new observer and show the success dialog twice.
        WXPayEntryActivity.getWechatPayResult().observe(this) {
            if (it == true) {
                isAsk = true
                successDialog.show()
                WXPayEntryActivity.getWechatPayResult().value = false
            }
        }
    }

    private fun startPay(){
        // The Lakala route is used only for wx payments when the view model reports the lakala
        // type. It builds a pay bean from the current plan, and success arrives through
        // setPaySuccessCall, not through the empty lambda.
        if( payType == PayType.wx && OpenMemberViewModel.getWeChatPayType().value == OpenMemberViewModel.WeChatType.lakala){
            lakalaPay?.startWxPay(viewModel.getPayBean(this,currentVipItem!!,payType,isBdAdPack)) { }
            return
        }
        // All other cases go through viewModel.startPay, and the failure callback's message is
        // shown as a toast.
        viewModel.startPay(this,currentVipItem!!,payType,isBdAdPack,{
            //支付成功回调
            isAsk = true
            successDialog.show()
        }){
            toast(this,it)
        }
    }

    private val loadingDialog by lazy {
        LoadingDialog(this).apply {
            titleText = "请稍后..."
        }
    }
    private val successDialog: Dialog by lazy {
        val builder = Dialog(this)
        // A transparent, unpadded decor view at full width lets dialog_pay_success draw its own
        // background edge to edge.
        builder.window?.decorView?.setPadding(0,0,0,0)
        builder.window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
        builder.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        builder.setContentView(R.layout.dialog_pay_success)
        builder.findViewById<View>(R.id.ok).setOnClickListener {
            // super.finish skips the retention logic in the overridden finish.
            super.finish()
        }
        builder
    }
    private val payTipDialog : PayTipDialog by lazy {
        PayTipDialog(this@OpenMemberActivity, PayTipDialog.PayTipType.leave)
            .apply {
                setOnDismissListener {
                    // Dismissing the leave tip counts as answered, so the next back press closes
                    // the screen.
                    isAsk = true
                }
            }
    }
    private val discountDialog: Dialog by lazy {
        val dialog = createDialog(this,R.layout.dialog_discount)
        dialog.findViewById<ImageView>(R.id.closeDialog).setOnClickListener {
            dialog.dismiss()
            // This finish reaches the override. isAsk was set to true when the dialog was shown,
            // so the screen closes instead of opening another retention dialog.
            finish()
        }
        dialog.findViewById<TextView>(R.id.getAndPay).setOnClickListener {
            startPay()
            dialog.dismiss()
        }
        var flowJob: Job? = null
        // The coroutine started on show is kept in flowJob and cancelled on dismiss, so each
        // showing runs its own discountCoroutine only while the dialog is up.
        dialog.setOnShowListener {
            isAsk = true
            flowJob = launch {
                discountCoroutine(dialog,this@OpenMemberActivity)
            }
        }

        dialog.setOnDismissListener {
            flowJob?.cancel()
        }
        dialog
    }
    /**
     * 支付方式选择
     */

    private var payType : PayType = PayType.ali
        set(value) {
            // Both buttons are cleared before the one for value is selected, so at most one pay
            // button shows as selected after each assignment.
            field = value
            val ids = arrayOf(R.id.wechat,R.id.alipay)
            ids.forEach {
                findViewById<LinearLayout>(it)?.isSelected = false
            }
            findViewById<LinearLayout>(when(value){
                PayType.ali -> R.id.alipay
                PayType.wx -> R.id.wechat
            })?.isSelected = true
        }

    private val vipItemAdapter: VipItemAdapter by lazy {
        VipItemAdapter()
    }

    override fun finish() {
        // While the exit is unanswered, the discount dialog is shown inside the discount window.
        // Otherwise the leave tip is shown if alertSwitch is on, or else a bottom dialog with exit
        // and open choices. In this branch super.finish is not called directly.
        if(!isAsk){
            clickStatistics("30010_callback")
            if(isHaveDiscount()){
                discountDialog.show()
            }else{
                if(PagerEnum.alertSwitch.state) payTipDialog.show()
                else{
                    val builder = Dialog(this)
                    builder.window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
                    builder.window?.decorView?.setPadding(0,0,0,0)
                    builder.window?.setGravity(Gravity.BOTTOM)
                    // Full width, height fitting the content.
                    builder.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    builder.setContentView(R.layout.dialog_open_member_new)
                    builder.findViewById<View>(R.id.cancel_action).setOnClickListener {
                        clickStatistics("30011_callback_exit")
                        super.finish()
                    }
                    // Confirm only dismisses the dialog, and the dismiss listener then sets isAsk.
                    // The user stays on the page, and a later back press leaves directly.
                    builder.findViewById<View>(R.id.confirm).setOnClickListener {
                        clickStatistics("30012_callback_opening")
                        builder.dismiss()
                    }
                    builder.setOnDismissListener {
                        isAsk = true
                    }
                    builder.show()
                }
            }
        }
        else super.finish()
    }

    override fun onStop() {
        super.onStop()
        // successDialog is lazy, so this first access may create the dialog only to dismiss it.
        successDialog.dismiss()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the MainScope stops the ViewAnimator loop and any running discount coroutine.
        cancel()
    }

    enum class PayType(val type: String) {
        ali("ALI"), wx("WX")
    }

    companion object{
        //优惠持续时长,单位秒
        private const val DISCOUNT_TERM_TIME = 180
        private const val DISCOUNT_START_TIME_KEY = "discount_s_t_k"

        //获取打折开始时间 没有则记录现在的时间
        internal fun getDiscountStartTime() : Long{
            // 0 means no start has been recorded. The first call stores the current time, so the
            // 180-second window starts at the first read, and later calls return the stored value.
            var startTime = SPUtil.getInstance().getLong(DISCOUNT_START_TIME_KEY,0)
            if(startTime == 0L) {
                startTime = System.currentTimeMillis()
                SPUtil.getInstance().putLong(DISCOUNT_START_TIME_KEY,System.currentTimeMillis())
            }
            return startTime
        }

        //判断优惠倒计时是否结束
        private fun isHaveDiscount() : Boolean{
            // Example: a start of 1,000,000 ms gives a window ending at 1,180,000 ms, so this
            // returns true at 1,179,999 and false at 1,180,000.
            val time = SPUtil.getInstance().getLong(DISCOUNT_START_TIME_KEY,0)
            if(time == 0L) return true //没有记录过时间 直接返回true吧...
            return time +  DISCOUNT_TERM_TIME * 1000 > System.currentTimeMillis()
        }

        //判断打折开关是否开启
        private fun isRunDiscount() : Boolean{
            val time = SPUtil.getInstance().getLong(DISCOUNT_START_TIME_KEY,0)
            // Unlike isHaveDiscount, a missing start time of 0 gives false here, because 0 plus
            // 180,000 ms is long past.
            return time +  DISCOUNT_TERM_TIME * 1000 > System.currentTimeMillis()
        }
    }

    class VipList(
        now_price: Float = 78f,
        var original_price: Float = 98f,
        var id: Int = 4,
        var name: String = "VIP",
        var describe: String = "终身",
        var expire: Int = 36500,
        var level: Int = 4
    ) {
        var now_price: Float = now_price
        get() {
            // For the two listed mobile numbers the price is fixed at 0.01. Everyone else gets the
            // stored price, multiplied by 0.95 inside the discount window; for example, 78 becomes
            // 74.1.
            val p = if(arrayOf("13800000000","13900000000").contains(UserInfo2.userInfo?.user_mobile) ) 0.01f else field * if (isRunDiscount()) 0.95f else 1f
            // The price is rounded to at most two decimals by formatting it and reading the text
            // back as a Float. It is recomputed on every read, so the shown price goes back to
            // full once the discount window ends.
            val nf = NumberFormat.getNumberInstance().apply {
                maximumFractionDigits = 2
            }
            return nf.format(p).toFloat()
        }
    }
}
