/*
 * Holds app-wide constants and lazily built shared objects. It also holds values taken from the
 * application context when this object is first touched, which requires BaseApplication.context to
 * be assigned by then. The const vals are inlined by the compiler, so reading them does not
 * initialize the object. Every other member does.
 */
package com.renlalio.baselibrary

import android.app.Application
import android.util.DisplayMetrics

object BaseConstant {
    /** 公司名称 */
    const val companyName = "示例公司"
    /**
     * These are event key strings, each equal to its constant name without the leading s. The
     * five-digit prefix groups them by area, going by the trailing notes: 1xxxx login, 2xxxx
     * friends and addresses, 3xxxx payment, 4xxxx map, 5xxxx help, 6xxxx my page and 99999
     * activation.
     */
    const val s99999_activation = "99999_activation"//激活
    const val s60009_my_log_off = "60009_my_log_off"//我的-注销账号
    const val s60008_my_privacy_policy = "60008_my_privacy_policy"//我的-隐私政策
    const val s60007_my_permission_setting = "60007_my_permission_setting"//我的-权限设置
    const val s60006_my_customer_service = "60006_my_customer_service"//我的-客服
    const val s60005_my_qa = "60005_my_qa"//我的-问答
    const val s60004_my_share = "60004_my_share"//我的-分享
    const val s60003_my_exit = "60003_my_exit"//我的-退出
    const val s60002_my_open_vip = "60002_my_open_vip"//我的-开通会员
    const val s60001_my_head_login = "60001_my_head_login"//我的-头像登录
    const val s50004_help = "50004_help"//帮助-帮助
    const val s50003_address = "50003_address"//帮助-地址管理
    const val s50002_urgent_add = "50002_urgent_add"//帮助-紧急联系人
    const val s50001_urgent_button_click = "50001_urgent_button_click"//帮助-紧急联动管理
    const val s40002_map_addfriend = "40002_map_addfriend"//地图-添加好友
    const val s40001_map_track = "40001_map_track"//地图-追踪
    const val s30012_callback_opening = "30012_callback_opening"//支付回调-开通成功
    const val s30011_callback_exit = "30011_callback_exit"//支付-返回
    const val s30010_callback = "30010_callback"//支付回调
    const val s30009_payerror = "30009_payerror"//支付失败
    const val s30008_paycancel = "30008_paycancel"//支付取消
    const val s30007_paysuccess = "30007_paysuccess"//支付成功
    const val s30006_alipay_click = "30006_alipay_click"//支付-支付宝支付
    const val s30005_wechatpay_click = "30005_wechatpay_click"//支付-微信支付
    const val s30004_click_permanent = "30004_click_permanent"//支付-永久会员
    const val s30003_click_1months = "30003_click_1months"//支付-1个月
    const val s30002_click_6months = "30002_click_6months"//支付-6个月
    const val s30001_click_12months = "30001_click_12months"//支付-12个月
    const val s21002_importaddressbook = "21002_importaddressbook"//常用地址-导入地址簿
    const val s21001_location_addlocation = "21001_location_addlocation"//常用地址-添加地址
    const val s20009_add_blacklist = "20009_add_blacklist"//好友管理-添加黑名单
    const val s20008_delete_blacklist = "20008_delete_blacklist"//好友管理-删除黑名单
    const val s20007_edit_remarks = "20007_edit_remarks"//好友管理-编辑备注
    const val s20006_delete_friend = "20006_delete_friend"//好友管理-删除好友
    const val s20005_track = "20005_track"//好友管理-追踪
    const val s20004_manage_click = "20004_manage_click"//好友-管理
    const val s20003_friend_track = "20003_friend_track"//好友-追踪
    const val s20002_friend_phonenum_click = "20002_friend_phonenum_click"//好友-点击对方手机号
    const val s20001_addfriends = "20001_addfriends"//添加好友
    const val s10011_sms_quick_login_click = "10011_sms_quick_login_click" // 已经有账号去登录-点击
    const val s10010_sms_login_failed = "10010_sms_login_failed" // 登录-失败
    const val s10009_sms_login_success = "10009_sms_login_success" // 登录-成功
    const val s10008_sms_login_click = "10008_sms_login_click" // 登录-点击
    const val s10007_get_sms_code_failed = "10007_get_sms_code_failed" // 获得验证码-失败
    const val s10006_get_sms_code_success = "10006_get_sms_code_success" // 获得验证码-成功
    const val s10005_get_sms_code_click = "10005_get_sms_code_click" // 获得验证码-点击
    const val s10004_sms_loginview_click = "10004_sms_loginview_click" // 输入手机号-点击
    const val s10003_sms_loginview_click = "10003_sms_loginview_click" // 输入手机号-点击
    const val s10002_quick_login_success = "10002_quick_login_success" // 一键登录-成功
    const val s10001_quick_loginview_alert = "10001_quick_loginview_alert" // 用户显示一键登录界面-展示
    const val s10000_goto_login = "10000_goto_login" // 用户进来登录-跳转

    /** 用户类型 */
    const val user_type = 5

    /** 联系方式 */
    const val email = "contact@mail.example"
    /**
     * Built by createMainHandler on first access only. Kotlin's default lazy is synchronized, so
     * concurrent first reads still produce a single instance.
     */
    val mainHandler by lazy { createMainHandler() }

    /**
     * Read eagerly when the object initializes, so touching any non-const member before
     * BaseApplication.onCreate assigns context throws the lateinit exception.
     */
    val context: Application = BaseApplication.context

    /**
     * Taken from the application resources once, during object initialization.
     */
    val displayMetrics: DisplayMetrics = context.resources.displayMetrics

    /**
     * Computed by createChannel on the first read, such as the startup log in BaseApplication, and
     * cached afterwards.
     */
    val channel by lazy { createChannel() }

    /**
     * Created on first use and shared by every caller from then on.
     */
    val volley by lazy { createVolley() }

    val versionName: String
        get() {
            // This is not cached: each read asks the package manager again, with flags 0, for this
            // app's own package info.
            return context.packageManager.getPackageInfo(context.packageName,0).versionName
        }
}
