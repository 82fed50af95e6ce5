/*
 * Manages the signed-in user's emergency contacts: it lists them, adds one from a typed or picked
 * phone number, deletes one after confirmation and sends a help request to all of them. The list
 * comes from UrgentViewModel, first when UserInfo2 emits a user and again after each add or
 * delete, and initUrgentList rebuilds the rows each time. Adding runs in a lazily built dialog
 * whose contact picker hands its number back through the phoneCall field, which onActivityResult
 * invokes. Add and send actions run inside vipFun, and the add button also goes through
 * payTipDialog first.
 */
package com.gardalix.position.activity

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.provider.ContactsContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.gardalix.position.R
import com.gardalix.position.bean.UrgentBean
import com.gardalix.position.dialog.AskConfirmDialog
import com.gardalix.position.dialog.PayTipDialog
import com.gardalix.position.model.HomeActivityViewModel
import com.gardalix.position.model.UrgentViewModel
import com.gardalix.position.vipFun
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.formatPhoneNum
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.baselibrary.utils.toast

class UrgentActivity: AppCompatActivity(R.layout.activity_urgent) {
    companion object {
        /**
         * Request code for the contact picker; onActivityResult only handles results that carry
         * this code.
         */
        private const val TO_CONTACTS_CODE = 12
    }
    private val urgentViewModel: UrgentViewModel by lazy { ViewModelProvider(this).get(UrgentViewModel::class.java) }
    private val loadingDialog: LoadingDialog by lazy { LoadingDialog(this) }

    /**
     * Built once on first show and then reused, so its listeners are attached only once and typed
     * text stays between openings.
     */
    private val addUrgentDialog: Dialog by lazy {
        Dialog(this).apply {
            // Transparent decor with no padding and full width lets the dialog layout draw its own
            // background edge to edge.
            window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
            window?.decorView?.setPadding(0, 0, 0, 0)
            window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setContentView(R.layout.dialog_add_urgent_new)

            val editText = findViewById<EditText>(R.id.urgentEditText)
            findViewById<View>(R.id.urgentAddBtn).setOnClickListener {
                clickStatistics("50002_urgent_add")
                vipFun(this@UrgentActivity) {
                    val activity = this@UrgentActivity

                    // The user id is read when the button is clicked rather than when the dialog
                    // was built, so a login or logout in between is seen.
                    val userId = currentUserId
                    if (userId == null) {
                        toast(activity, "获取用户信息失败")
                        return@vipFun
                    }
                    val phoneNumber = editText.text.toString()
                    // Accepts only 11 characters that are all digits: "13800138000" passes,
                    // "138-0013-800" fails on the dashes, and an empty field fails the length
                    // check.
                    if (phoneNumber.any { !(it >= '0' && it <= '9') }.not() && phoneNumber.length == 11) {
                        // The dialog closes before the request starts, so a failed add leaves only
                        // the toast and the dialog must be reopened.
                        dismiss()
                        loadingDialog.setTitleText("添加中...").show()
                        urgentViewModel.requestAddUrgent(userId, phoneNumber, {
                            loadingDialog.dismiss()
                            toast(activity, "添加成功")
                            // On success the list is fetched again from the server rather than
                            // patched locally.
                            updateUrgentList()
                        }, {
                            loadingDialog.dismiss()
                            toast(activity, it)
                        })
                    }
                    else {
                        toast(activity, "请输入11位手机号码")
                        return@vipFun
                    }
                }
            }
            findViewById<View>(R.id.phoneFriends).setOnClickListener {
                clickStatistics("50003_address")
                val activity = this@UrgentActivity
                if (XXPermissions.isGranted(activity, Permission.READ_CONTACTS)) {
                    val intent = Intent(Intent.ACTION_PICK)
                    intent.addCategory(Intent.CATEGORY_DEFAULT)
                    intent.type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE
                    startActivityForResult(intent, TO_CONTACTS_CODE)
                    // Assigned right after launching the picker; the result arrives later through
                    // onActivityResult, so the callback is already set when it runs.
                    phoneCall = {
                        if (it.length != 11) {
                            toast(activity, "手机号码格式不正确")
                        }
                        else {
                            // Called from the dialog's apply block, so this findViewById searches
                            // the dialog's layout.
                            findViewById<EditText>(R.id.urgentEditText)?.setText(it)
                        }
                    }
                } else {
                    // Shows a rationale first; the system permission request only starts when the
                    // user accepts.
                    AlertDialog.Builder(activity)
                        .setTitle("申请权限")
                        .setMessage("通讯录添加好友需要授权应用访问通讯录，是否允许应用申请访问通讯录权限？")
                        .setPositiveButton("允许") { _, _ ->
                            XXPermissions.with(activity).permission(Permission.READ_CONTACTS).request { permissions, allGranted ->
                                if (allGranted) {
                                    val intent = Intent(Intent.ACTION_PICK)
                                    intent.addCategory(Intent.CATEGORY_DEFAULT)
                                    intent.type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE
                                    startActivityForResult(intent, TO_CONTACTS_CODE)
                                    phoneCall = {
                                        if (it.length != 11) {
                                            toast(activity, "手机号码格式不正确")
                                        }
                                        else {
                                            findViewById<EditText>(R.id.urgentEditText)?.setText(it)
                                        }
                                    }
                                } else {
                                    toast(activity, "无法访问通讯录")
                                }
                            }
                        }
                        .setNegativeButton("不允许") { _, _ -> }
                        .show()
                }
            }
            // Only closes the dialog; the entered number is kept because the same dialog instance
            // is reused.
            findViewById<View>(R.id.cancel_action)?.setOnClickListener {
                dismiss()
            }
        }
    }

    /**
     * Link between the picker launch and onActivityResult; it is set on each picker launch and
     * cleared when the picker returns without RESULT_OK.
     */
    private var phoneCall: ((String) -> Unit)? = null
    private val homeViewModel : HomeActivityViewModel by lazy {
        // Reflection factory: HomeActivityViewModel must have a public constructor that takes a
        // ComponentActivity, or getConstructor throws NoSuchMethodException.
        ViewModelProvider(this, object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return modelClass.getConstructor(ComponentActivity::class.java)
                    .newInstance(this@UrgentActivity)
            }
        }).get(HomeActivityViewModel::class.java)
    }
    /**
     * One shared confirm dialog for all rows; each delete click replaces its positiveListener with
     * that row's number.
     */
    private val deleteConfirmDialog by lazy {
        AskConfirmDialog(this).apply {
            setTitle("删除提示")
            setMsg("点击确认后将删除该联系人，是否删除？")
        }
    }

    private val payTipDialog: PayTipDialog by lazy {
        PayTipDialog(this, PayTipDialog.PayTipType.location)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs on every user change: no user shows the empty state, otherwise the server list for
        // that user id is loaded.
        UserInfo2.observe(this) {
            if (it == null) initUrgentList(emptyList())
            else urgentViewModel.requestGetUrgentList(it.user_id, {
                initUrgentList(it)
            }, {
                toast(this, it)
            })
        }
        initListener()
    }

    override fun onResume() {
        super.onResume()
        // Checked on each resume, so returning to the screen without a user id asks for login
        // again.
        if(UserInfo2.userInfo?.user_id == null)homeViewModel.showLoginDialog()
    }

    private fun initListener() {
        // The second add button forwards to the first, so both log the same event and pass through
        // the same checks.
        findViewById<TextView>(R.id.addUrgent2).setOnClickListener {
            findViewById<TextView>(R.id.addUrgent).performClick()
        }
        findViewById<TextView>(R.id.addUrgent).setOnClickListener {
            clickStatistics("50001_urgent_button_click")
            payTipDialog.doNotVipShowDialog {
                vipFun(this) {
                    addUrgentDialog.show()
                }
            }
        }
        findViewById<TextView>(R.id.sendHelp).setOnClickListener {
            clickStatistics("50004_help")
            // The number of rendered rows stands for the contact count, since initUrgentList adds
            // exactly one child per contact.
            if(findViewById<LinearLayout>(R.id.listView).childCount <= 0) {
                toast(this, "请先添加紧急联系人")
                return@setOnClickListener
            }
            // A new confirm dialog is built on each click, unlike the shared delete dialog.
            val askConfirmDialog = AskConfirmDialog(this)
            askConfirmDialog.setTitle("求助提示")
            askConfirmDialog.setMsg("是否对所有紧急联系人发出求助信息")
            askConfirmDialog.positiveListener = {
                val userId = currentUserId
                if (userId == null) {
                    toast(this, "获取用户信息失败")
                } else {
                    vipFun(this) {
                        loadingDialog.setTitleText("发送中").show()
                        urgentViewModel.requestSendHelp(userId, {
                            toast(this, "发送成功")
                            loadingDialog.dismiss()
                        }, {
                            toast(this, it)
                            loadingDialog.dismiss()
                        })
                    }
                }
                askConfirmDialog.dismiss()
            }
            askConfirmDialog.show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == TO_CONTACTS_CODE) {
            if(resultCode == RESULT_OK) {
                val contactData = data?.data
                if (null != contactData) {
                    // Queries the picked phone row; if the cursor is null, nothing runs and
                    // phoneCall is not invoked.
                    val cursor = contentResolver.query(contactData, null, null, null, null)
                    cursor?.moveToFirst()
                    cursor?.run {
                        // getColumnIndex returns -1 for a missing column, and getString would then
                        // throw.
                        val name = getString(getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME))
                        val phoneNumber = getString(getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))

                        iLog(this@UrgentActivity, "${name},${phoneNumber}", "选择了联系人")
                        // The cursor is closed as soon as both values are read, before the number
                        // is checked.
                        close()

                        val format = phoneNumber.formatPhoneNum()
                        // The formatted number must be 11 characters starting with '1':
                        // "13800138000" passes and "02012345678" fails on its first character.
                        if(format.length == 11 && format[0] == '1') {
                            phoneCall?.invoke(format)
                        }
                        else {
                            // Passing "" makes the phoneCall callback take its wrong-length branch
                            // instead of filling the field.
                            phoneCall?.invoke("")
                            toast(this@UrgentActivity, "手机号格式不正确")
                        }
                    }
                }
            }
            else {
                // A cancelled pick clears the callback so a later result cannot reuse it.
                phoneCall = null
            }
        }
    }

    /**
     * Refreshes the list after a change and shows a loading dialog, unlike the silent load in
     * onCreate.
     */
    private fun updateUrgentList() {
        val userId = currentUserId
        if (userId == null) {
            toast(this, "获取用户信息失败")
            return
        }
        loadingDialog.setTitleText("更新紧急联系人...").show()
        urgentViewModel.requestGetUrgentList(userId, {
            initUrgentList(it)
            loadingDialog.dismiss()
        }, {
            loadingDialog.dismiss()
            toast(this, it)
        })
    }

    private fun initUrgentList(list: List<UrgentBean>) {

        // Flip between the empty view and the list view when the list's emptiness no longer matches the shown view
        if((findViewById<ViewSwitcher>(R.id.urgentViewSwitcher).currentView == findViewById<View>(R.id.listViewRoot)) xor list.isEmpty().not()) {
            // Example: the list view is shown and the new list is empty, so true xor false is
            // true, and the switcher moves on to its other child.
            findViewById<ViewSwitcher>(R.id.urgentViewSwitcher).showNext()
        }

        // Clearing first keeps each refresh from stacking duplicate rows.
        findViewById<LinearLayout>(R.id.listView).removeAllViews()
        list.forEach { bean ->
            val itemView = LayoutInflater.from(this).inflate(R.layout.item_urgent, findViewById<LinearLayout>(R.id.listView), false)
            itemView.findViewById<TextView>(R.id.urgentLabel).text = bean.fred_phone
            findViewById<LinearLayout>(R.id.listView).addView(itemView)
            itemView.findViewById<View>(R.id.urgentDelete).setOnClickListener {

                val userId = currentUserId
                if (userId == null) {
                    toast(this, "获取用户信息失败")
                    return@setOnClickListener
                }
                // Captures the userId and bean from this click, so confirming deletes exactly this
                // row's number.
                deleteConfirmDialog.positiveListener = {
                    loadingDialog.setTitleText("请稍后...").show()
                    urgentViewModel.requestDeleteUrgent(userId, bean.fred_phone, {
                        loadingDialog.dismiss()
                        // After a delete the list is fetched again, which also switches to the
                        // empty view if nothing is left.
                        updateUrgentList()
                    }, {
                        loadingDialog.dismiss()
                        toast(this, it)
                    })
                    deleteConfirmDialog.dismiss()
                }
                deleteConfirmDialog.show()
            }
        }
    }

    /**
     * Evaluated on every access, so callers always see the current UserInfo2 state.
     */
    private val currentUserId
        get() = UserInfo2.userInfo?.user_id
}
