/*
 * Lets a signed-in user send a friend request for a typed or picked 11-digit phone number, or
 * share a link through the system share sheet. A number picked from contacts arrives in
 * onActivityResult and fills the same input field that the add button checks. Both the add path
 * and the share path go through vipFun and then addFriend. addFriend shows a reusable bottom sheet
 * and runs the given action only when its confirm view is clicked. userId is set by the UserInfo2
 * observer and read by the add button.
 */
package com.gardalix.position.activity

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import com.gardalix.position.OneClickLogin
import com.gardalix.position.R
import com.gardalix.position.model.AddFriendsViewModel
import com.gardalix.position.model.MyViewModel
import com.gardalix.position.vipFun
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.hjq.permissions.XXPermissions
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.formatPhoneNum
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.baselibrary.utils.toast

class AddFriendsActivity : AppCompatActivity(R.layout.activity_add_friends) {

    private val loadingDialog by lazy { LoadingDialog(this) }

    private val addFriendsViewModel by lazy { ViewModelProvider(this).get(AddFriendsViewModel::class.java) }

    private val myViewModel by lazy { ViewModelProvider(this).get(MyViewModel::class.java) }

    /**
     * Stays null until UserInfo2 emits a user; while null, the add button only shows a toast.
     */
    private var userId: Int? = null

    /**
     * Holds a builder rather than a dialog, so each show() creates a new dialog for a picked
     * number that fails the format check.
     */
    private val tipDialog by lazy {
        AlertDialog.Builder(this)
            .setMessage("手机号码格式不正确")
            .setPositiveButton("确定") { _, _ -> }
    }

    companion object {
        /**
         * Request code that matches the contact-picker result in onActivityResult.
         */
        private const val PICK_PHONE_CODE = 999
        private const val SHOW_WECHAT = "wechat_sss"

        /**
         * Defaults to false; true makes onCreate click the share-link row once setup is done.
         */
        fun getIntent(context: Context, showWechatDialog: Boolean = false) =
            Intent(context, AddFriendsActivity::class.java)
                .apply { putExtra(SHOW_WECHAT, showWechatDialog) }

        /**
         * Lives in the companion so observers outside this activity can see it; the add button
         * sets it to true just before finishing.
         */
        val showAddFriendDialog by lazy {
            MutableLiveData<Boolean>()
        }
    }

    /**
     * A missing intent or a missing extra both give false.
     */
    private val isShowWechatDialog by lazy { intent?.getBooleanExtra(SHOW_WECHAT, false) ?: false }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<EditText>(R.id.inputPhoneNumber).requestFocus()
        findViewById<RelativeLayout>(R.id.toContact).setOnClickListener {
            clickStatistics("21002_importaddressbook")
            // If READ_CONTACTS is already granted, the picker opens directly. Otherwise a dialog
            // asks first, and the picker opens only when XXPermissions reports that all requested
            // permissions were granted.
            if (XXPermissions.isGranted(this, android.Manifest.permission.READ_CONTACTS))
                startActivityForResult(Intent(Intent.ACTION_PICK)
                    .apply {
                        addCategory(Intent.CATEGORY_DEFAULT)
                        // This MIME type selects the phone-number list, so the returned URI points
                        // at a row with DISPLAY_NAME and NUMBER columns.
                        type = "vnd.android.cursor.dir/phone_v2"
                    }, PICK_PHONE_CODE)
            else AlertDialog.Builder(this)
                .setTitle("申请权限")
                .setMessage("通讯录添加好友需要授权应用访问通讯录，是否允许应用申请访问通讯录权限？")
                .setPositiveButton("允许") { _, _ ->
                    XXPermissions.with(this).permission(Manifest.permission.READ_CONTACTS)
                        .request { _, all ->
                            if (all) startActivityForResult(Intent(Intent.ACTION_PICK)
                                .apply {
                                    addCategory(Intent.CATEGORY_DEFAULT)
                                    type = "vnd.android.cursor.dir/phone_v2"
                                }, PICK_PHONE_CODE)
                            else toast(this, "缺少权限无法使用")
                        }
                }
                .setNegativeButton("不允许") { _, _ -> }
                .show()
        }

        // Each emission refreshes userId; a null user starts OneClickLogin and closes this screen.
        UserInfo2.observe(this) {
            userId = it?.user_id
            if (userId == null) {
                OneClickLogin(this).getLoginToken()
                finish()
            }
        }

        initListener()

        // Runs after initListener so the share-link listener is already attached when performClick
        // fires.
        if (isShowWechatDialog)
            findViewById<RelativeLayout>(R.id.addWechatFriend).performClick()
    }

    private fun initListener() {
        findViewById<ImageView>(R.id.addFriendBtn).let {

            it.setOnClickListener {
                // Checks run in order: user id, blank input, non-digit characters, then length.
                // The first failure shows a toast and stops; for example, "1381234567" passes the
                // digit loop but fails the 11-character check.
                val currentUserId = userId ?: return@setOnClickListener toast(this, "获取用户id失败")
                findViewById<EditText>(R.id.inputPhoneNumber).text.toString().let { phoneNum ->
                    if (phoneNum.isBlank()) return@setOnClickListener toast(this, "请输入手机号码")
                    for (index in phoneNum.indices)
                        if (phoneNum[index] !in '0'..'9') return@setOnClickListener toast(
                            this, "请输入正确的手机号"
                        )
                    if (phoneNum.length != 11) return@setOnClickListener toast(this, "请输入11位手机号码")
                    clickStatistics("21001_location_addlocation")
                    // For non-VIP users with alertSwitch on, nothing is sent here. The shared
                    // LiveData is flagged and the activity closes.
                    if (!UserInfo2.isVip() && PagerEnum.alertSwitch.state) {
                        showAddFriendDialog.value = true
                        finish()
                        return@setOnClickListener
                    }
                    // The request is sent only after the bottom sheet is confirmed, and both
                    // callbacks dismiss the loading dialog.
                    vipFun(this) {
                        addFriend {
                            loadingDialog.setTitleText("请稍后...").show()
                            addFriendsViewModel.requestAddFriends(currentUserId, phoneNum,
                                {
                                    toast(this, "好友申请信息发送成功")
                                    loadingDialog.dismiss()
                                },
                                {
                                    toast(this, it)
                                    loadingDialog.dismiss()
                                })
                        }
                    }
                }
            }
        }

        findViewById<RelativeLayout>(R.id.addWechatFriend).setOnClickListener {
            vipFun(this) {
                loadingDialog.show()
                // The link is fetched before the sheet appears; on success it becomes the
                // EXTRA_TEXT of a plain-text ACTION_SEND intent.
                myViewModel.requestShareLink(
                    {
                        loadingDialog.dismiss()
                        addFriend {
                            startActivity(Intent(Intent.ACTION_SEND).apply {
                                putExtra(Intent.EXTRA_TEXT, it)
                                type = "text/plain"
                            })
                        }
                    }, {
                        loadingDialog.dismiss()
                        toast(this, it)
                    }
                )
            }
        }
    }

    /**
     * Built once and reused, so the text override for the vivo channel or freeuseSwitch is applied
     * only when the sheet is first created.
     */
    private val openWechatDialog by lazy {
        BottomSheetDialog(this).apply {
            setContentView(R.layout.dialog_open_wechat_tip)
            if (BaseConstant.channel == "_vivo" || PagerEnum.freeuseSwitch) {
                findViewById<TextView>(R.id.wenan)?.text = "3、对方需要下载授权本软件才可定位,若对方没有下载本软件,建议您邀请对方下载。"
            }
            findViewById<View>(R.id.cancel)?.setOnClickListener {
                dismiss()
            }
        }
    }

    /**
     * Each call replaces the confirm listener, so only the latest action runs; confirming runs it
     * and then dismisses the sheet.
     */
    internal fun addFriend(action: () -> Unit) {
        openWechatDialog.show()
        openWechatDialog.findViewById<View>(lib.oppo.R.id.confirm)?.setOnClickListener {
            action()
            openWechatDialog.dismiss()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PICK_PHONE_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // Only RESULT_OK with a non-null URI and a non-null cursor is handled; any other
                // result is dropped without notice.
                data?.data?.also { uri ->
                    contentResolver.query(uri, null, null, null, null)?.also {
                        it.moveToFirst()
                        // Any exception while reading the columns shows a failure toast, and the
                        // finally block always closes the cursor.
                        try {
                            val name =
                                it.getString(it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME))
                            val num =
                                it.getString(it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                            iLog(this@AddFriendsActivity, "$name,$num", "选择了联系人")
                            // The formatted number must be 11 characters long and start with '1'
                            // to fill the field; a 10-character result clears the field and shows
                            // tipDialog.
                            num.formatPhoneNum().let {
                                if (it.length == 11 && it[0] == '1') findViewById<EditText>(R.id.inputPhoneNumber).setText(
                                    it
                                )
                                else {
                                    findViewById<EditText>(R.id.inputPhoneNumber).setText("")
                                    tipDialog.show()
                                }
                            }
                        } catch (e: Exception) {
                            toast(this, "获取手机号失败")
                        } finally {
                            it.close()
                        }
                    }
                }
            }
        }
    }

}
