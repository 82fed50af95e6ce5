/*
 * Membership purchase screen: plans from OpenMemberViewModel fill a horizontal list, the chosen
 * plan is held in currentVipItem, and the WeChat or Alipay button calls startPay. startPay routes
 * to LakalaPay or to the view model's payment. Success shows a dialog whose button closes the
 * screen. Leaving through finish is intercepted once by a retention dialog (a timed discount, a
 * tip dialog or a bottom sheet) until isAsk becomes true. The discount start time persisted in
 * SPUtil is shared by the plan price getter and the discount countdown. All coroutines run on the
 * activity's MainScope, which is cancelled in onDestroy.
 */
package com.gardalix.position.activity

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.gardalix.position.R
import com.gardalix.position.adapter.VipItemAdapter
import com.gardalix.position.dialog.PayTipDialog
import com.gardalix.position.model.LakalaPay
import com.gardalix.position.model.OpenMemberViewModel
import com.gardalix.position.model.OpenMemberViewModel.WeChatType
import com.gardalix.position.wxapi.WXPayEntryActivity
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.ui.WebViewActivity
import com.renlalio.baselibrary.utils.SPUtil
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.createDialog
import com.renlalio.baselibrary.utils.toast
import kotlinx.android.synthetic.main.activity_open_vip.*
import kotlinx.android.synthetic.main.dialog_discount.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.text.NumberFormat
import java.util.Locale

class OpenMemberActivity : AppCompatActivity(R.layout.activity_open_vip), CoroutineScope by MainScope() {
	/**
	 * The type string travels with the selected payType into getPayBean and startPay.
	 */
	enum class PayType(val type: String) { ali("ALI"), wx("WX") }

	private var currentInfo: UserInfo2? = null

	/**
	 * Keeps exactly one of the two pay buttons selected; assigning the same value again still
	 * re-applies the selection.
	 */
	private var payType = PayType.ali
		set(value) {
			field = value
			mutableListOf(wechat, alipay).forEach { it?.isSelected = false }
			when (value) {
				PayType.ali -> alipay
				PayType.wx -> wechat
			}?.isSelected = true
		}

	/**
	 * The constructor defaults describe one lifetime plan; init routes the now_price argument into
	 * the property's backing field, replacing the 0.01f initial value.
	 */
	class VipList(
			now_price: Float = 78f,
			var original_price: Float = 98f,
			var id: Int = 4,
			var name: String = "VIP",
			var describe: String = "终身",
			var expire: Int = 36500,
			var level: Int = 4,
	) {
		/**
		 * Recomputed on every read: the two listed mobile numbers always get 0.01; otherwise the
		 * stored price is multiplied by 0.95 while the discount is running, e.g. 78 × 0.95 gives
		 * 74.1, then rounded to at most two decimals.
		 */
		var now_price: Float = 0.01f
			get() {
				// 测试账号按 0.01 计价，折扣期内按 95 折
				val value = UserInfo2.getUserInfo()?.user_mobile.let {
					listOf("10000000001", "10000000002").contains(it)
				}.let { if (it) 0.01f else field * if (isRunDiscount()) 0.95f else 1f }

				// Locale.US formats with a dot separator, and grouping is off, so toFloat can
				// parse the text, e.g. for 1000 or more.
				return NumberFormat.getNumberInstance(Locale.US).apply {
					maximumFractionDigits = 2
					isGroupingUsed = false
				}.format(value).toFloat()
			}

		init {
			this.now_price = now_price
		}
	}

	/**
	 * Starts with one default plan, so the list is not empty before getList delivers the real
	 * plans.
	 */
	internal val vipList = MutableLiveData<List<VipList>>(listOf(VipList()))

	/**
	 * Set only by the currentIndex observer; startPay dereferences it with !!, so a plan index
	 * must have been emitted before paying.
	 */
	private var currentVipItem: VipList? = null

	internal val loadingDialog by lazy { LoadingDialog(this).apply { setTitleText("请稍后...") } }

	private val viewModel: OpenMemberViewModel by lazy {
		ViewModelProvider(this)[OpenMemberViewModel::class.java]
	}

	/**
	 * True only for the three listed channels; it controls coupon5 and is passed into list loading
	 * and both payment paths.
	 */
	private val isBdAdPack by lazy {
		arrayOf("_bd001", "_bd002", "_bd003").contains(BaseConstant.channel)
	}

	/**
	 * Uses super.finish, so closing after payment skips the retention dialogs in the overridden
	 * finish.
	 */
	private val successDialog by lazy {
		Dialog(this).apply {
			window?.decorView?.setPadding(0, 0, 0, 0)
			window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
			window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

			setContentView(R.layout.dialog_pay_success)
			findViewById<View>(R.id.ok).setOnClickListener {
				super.finish()
			}
		}
	}

	private val vipItemAdapter by lazy { VipItemAdapter() }

	private var lakalaPay: LakalaPay<UserInfo2>? = null
	/**
	 * Creates LakalaPay once and caches it; while no user is stored it returns null and the WeChat
	 * Lakala payment does not start.
	 */
	private fun getLakalaPay(): LakalaPay<UserInfo2>? {
		lakalaPay?.let { return it }
		return (UserInfo2.getUserInfo()?.let { info ->
			LakalaPay(this, info).apply {
				setPaySuccessCall {
					isAsk = true
					successDialog.show()
				}
			}
		}).also { lakalaPay = it }
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		OpenMemberViewModel.getWePaySwitch()

		Glide.with(this).load(R.mipmap.ic_vip_evaluate).into(laveMessage)
		Glide.with(this).load(R.drawable.open_vip_gif).into(openVipGif)

		currentInfo = UserInfo2.getUserInfo()
		// A null user opens the login screen on top; a non-null user replaces currentInfo.
		UserInfo2.observe(this) { info ->
			if (info == null) startActivity(Intent(this, PhoneLoginActivity::class.java)) else currentInfo = info
		}

		// The payType setter does not run for its initial value, so the first selection is applied
		// here.
		when (payType) {
			PayType.ali -> alipay
			PayType.wx -> wechat
		}?.isSelected = true

		initListener()

		vipListView.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
		vipListView.adapter = vipItemAdapter

		vipList.observe(this) {
			vipItemAdapter.setData(it)
		}

		// An index outside the current list, e.g. 2 while only the one default plan exists, leaves
		// currentVipItem unchanged.
		vipItemAdapter.currentIndex.observe(this) { p ->
			vipList.value?.takeIf { it.size > p }?.let { currentVipItem = it[p] }
			when (p) {
				0 -> clickStatistics("30004_click_permanent") // 终身
				1 -> clickStatistics("30001_click_12months") // vip 1年
				2 -> clickStatistics("30002_click_6months") // vip 6个月
				3 -> clickStatistics("30003_click_1months") // vip 1个月
			}
		}

		viewAnimator.setOutAnimation(this, R.anim.slide_out_up)
		viewAnimator.setInAnimation(this, R.anim.slide_in_down)

		// Shows loading until getList answers either way, then cycles viewAnimator every 1.5 s in
		// an endless loop that ends only when onDestroy cancels the scope.
		launch {
			loadingDialog.show()
			viewModel.getList(isBdAdPack, {
				vipList.value = it
				loadingDialog.dismiss()
			}, {
				loadingDialog.dismiss()
			})
			delay(1500)
			while (true) {
				viewAnimator.showNext()
				delay(1500)
			}
		}

		AnimationUtils.loadAnimation(this, R.anim.pay_btn).apply {
			// INFINITE repeats forever, and REVERSE makes the pulse play back and forth.
			repeatCount = Animation.INFINITE
			repeatMode = Animation.REVERSE
		}.also {
			alipay.startAnimation(it)
		}

		coupon5.isVisible = isBdAdPack

		// The click span covers the whole bracketed title and opens the payment protocol page.
		val topicSS = SpannableString("《会员服务协议》")
		topicSS.setSpan(object : ClickableSpan() {
			override fun onClick(widget: View) {
				WebViewActivity.gotoProtocolText(this@OpenMemberActivity, WebViewActivity.ProtocolEnum.pay_protocol)
			}
		}, 0, topicSS.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
		val spannableStringBuilder = SpannableStringBuilder()
		spannableStringBuilder.append("同意")
		val start = spannableStringBuilder.length
		spannableStringBuilder.append(topicSS)
		// The colour starts at start, so only the title is tinted and the leading 同意 is not;
		// LinkMovementMethod is what makes the span clickable.
		spannableStringBuilder.setSpan(ForegroundColorSpan(Color.parseColor("#FF338BFF")), start, spannableStringBuilder.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
		val spannedContent = SpannedString(spannableStringBuilder)
		agreementText.text = spannedContent
		agreementText.movementMethod = LinkMovementMethod.getInstance()

		// When WeChat is switched off, its button is hidden and payType is forced to Alipay, which
		// moves the selection through the setter.
		OpenMemberViewModel.weChatPayType.observe(this) {
			if (it == WeChatType.not) {
				wechat.isGone = true
				payType = PayType.ali
			} else wechat.isVisible = true
		}
	}

	private fun initListener() {
		payAgreement.setOnClickListener {
			it.isSelected = !it.isSelected
		}

		// A successful trial closes with super.finish, skipping the retention dialogs.
		tryUse.isVisible = PagerEnum.freetrialSwitch.state
		if (BaseConstant.channel == "_vivo") {
			tryUse.text = "试用"
		}
		tryUse.setOnClickListener {
			PagerEnum.tryTrial { success, message ->
				toast(message)
				if (success) {
					super.finish()
				}
			}
		}

		// The agreement toggle is shown only for the _oppo channel; both pay buttons check
		// agreement only while it is visible.
		if (BaseConstant.channel == "_oppo") {
			payAgreement.isVisible = true
		} else {
			payAgreement.isGone = true
		}

		wechat.setOnClickListener {
			if (payAgreement.isVisible && !payAgreement.isSelected) return@setOnClickListener toast("请先同意《会员服务协议》")
			payType = PayType.wx
			startPay()
			clickStatistics("30005_wechatpay_click")
		}

		alipay.setOnClickListener {
			if (payAgreement.isVisible && !payAgreement.isSelected) return@setOnClickListener toast("请先同意《会员服务协议》")
			payType = PayType.ali
			startPay()
			clickStatistics("30006_alipay_click")
		}

		// LiveData delivers its last value to new observers, so the flag is reset to false after
		// use to keep a past success from showing the dialog again.
		WXPayEntryActivity.wechatPayResult.observe(this) {
			if (it == true) {
				isAsk = true
				successDialog.show()
				WXPayEntryActivity.wechatPayResult.value = false
			}
		}
	}

	private fun startPay() {
		when {
			(payType == PayType.wx && OpenMemberViewModel.weChatPayType.value == WeChatType.lakala) -> {
				getLakalaPay()?.startWxPay(viewModel.getPayBean(this, currentVipItem!!, payType, isBdAdPack)) {
					UserInfo2.visitorLogin()
					it.user_vipExpire != UserInfo2.getUserInfo()?.user_vipExpire && UserInfo2.isVip()
				}
			}
			else -> {
				viewModel.startPay(
					this,
					currentVipItem!!,
					payType,
					isBdAdPack,
					successAction = {
						isAsk = true
						successDialog.show()
					},
					failAction = {
						toast(it)
					}
				)
			}
		}
	}

	/**
	 * The success dialog is closed whenever the screen stops; isAsk stays true, so a later back
	 * press closes directly.
	 */
	override fun onStop() {
		super.onStop()
		successDialog.dismiss()
	}

	/**
	 * False until a retention dialog has been shown or a payment succeeded; finish reads it to
	 * decide whether to intercept.
	 */
	private var isAsk = false

	private val payTipDialog by lazy {
		PayTipDialog(this, PayTipDialog.PayTipType.leave).apply {
			setOnDismissListener {
				isAsk = true
			}
		}
	}

	/**
	 * Showing sets isAsk, so closeDialog's finish closes the screen; getAndPay pays for
	 * currentVipItem at the discounted price.
	 */
	private val discountDialog by lazy {
		createDialog(this, R.layout.dialog_discount).apply {
			closeDialog.setOnClickListener {
				dismiss()
				finish()
			}

			getAndPay.setOnClickListener {
				startPay()
				dismiss()
			}

			// Shared between the show and dismiss listeners so that dismissing stops the
			// countdown.
			var job: Job? = null

			// The first show stores the discount start time, beginning the 180 s window; e.g. 75 s
			// later term is 105000 ms, displayed as 01:45, with two-digit padding.
			setOnShowListener {
				isAsk = true
				job = launch {
					val numberInstance = NumberFormat.getInstance().apply { minimumIntegerDigits = 2 }
					val startTime = getDiscountStartTime()
					var term = 1000 * DISCOUNT_TERM_TIME  + startTime - System.currentTimeMillis()
					while (term > 0) {
						discountMinute.text = numberInstance.format(term / 1000 / 60)
						discountSecond.text = numberInstance.format(term / 1000 % 60)

						delay(1000)
						term = 1000 * DISCOUNT_TERM_TIME  + startTime - System.currentTimeMillis()
					}
					toast("折扣已到期")
					dismiss()
				}
			}

			setOnDismissListener {
				job?.cancel()
			}
		}
	}

	/**
	 * Cancelling the MainScope stops the animator loop and any running countdown.
	 */
	override fun onDestroy() {
		super.onDestroy()
		cancel()
	}

	/**
	 * Intercepts only the first exit: the discount dialog while its window is open or not yet
	 * started, else the tip dialog if alertSwitch is on, else a bottom sheet; each path sets
	 * isAsk, so the next finish closes.
	 */
	override fun finish() {
		if (isAsk) super.finish() else {
			clickStatistics("30010_callback")
			if (isHaveDiscount()) {
				discountDialog.show()
			} else {
				if (PagerEnum.alertSwitch.state) {
					payTipDialog.show()
				} else {
					Dialog(this).apply {
						window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
						window?.decorView?.setPadding(0, 0, 0, 0)
						window?.setGravity(Gravity.BOTTOM)
						window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

						setContentView(R.layout.dialog_open_member_new)

						findViewById<View>(R.id.cancel_action).setOnClickListener {
							clickStatistics("30011_callback_exit")
							super.finish()
						}

						// Confirm only dismisses, keeping the user on the page; the dismiss
						// listener still sets isAsk.
						findViewById<View>(lib.oppo.R.id.confirm).setOnClickListener {
							clickStatistics("30012_callback_opening")
							dismiss()
						}

						setOnDismissListener {
							isAsk = true
						}

						show()
					}
				}
			}
		}
	}

	companion object {
		/**
		 * Holds the discount start in epoch milliseconds; 0 means the discount has never been
		 * started.
		 */
		private const val DISCOUNT_START_TIME_KEY = "discount_s_t_k"
		// 折扣时长（秒）
		private const val DISCOUNT_TERM_TIME = 3 * 60

		/**
		 * Returns the stored start time, or stores and returns the current time when none exists.
		 */
		private fun getDiscountStartTime(): Long {
			return SPUtil.getInstance().getLong(DISCOUNT_START_TIME_KEY, 0).takeIf { it != 0L } ?: run {
				System.currentTimeMillis().also {
					SPUtil.getInstance().putLong(DISCOUNT_START_TIME_KEY, System.currentTimeMillis())
				}
			}
		}

		/**
		 * Unlike isRunDiscount, this is true before any start, so the first exit offers the
		 * discount while prices stay undiscounted; e.g. a start 200 s ago gives false because
		 * 180000 ms < 200000 ms.
		 */
		private fun isHaveDiscount() = SPUtil.getInstance().getLong(DISCOUNT_START_TIME_KEY, 0).let {
			if (it == 0L) true else it + 1000 * DISCOUNT_TERM_TIME > System.currentTimeMillis()
		}

		private fun isRunDiscount() = SPUtil.getInstance().getLong(DISCOUNT_START_TIME_KEY, 0).let {
			if (it == 0L) false else it + 1000 * DISCOUNT_TERM_TIME > System.currentTimeMillis()
		}
	}
}
