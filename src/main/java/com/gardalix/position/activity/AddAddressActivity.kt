/*
 * Lets the user create or edit a rail address, a chosen place with a remark and a distance, tied
 * to one friend. Callers build the launch intent with a getIntent overload, which stores the
 * friend and, optionally, an existing rail as Gson JSON extras. Both extras are parsed lazily on
 * first use. Tapping the picker starts ChoiceAddressActivity, whose result fills in the
 * coordinates, address and distance. Submitting checks the logged-in user, the friend and the
 * coordinates, then asks the view model to modify or add, and on success returns RESULT_OK and
 * closes.
 */
package com.gardalix.position.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.gardalix.position.R
import com.gardalix.position.bean.RailAddressBean
import com.gardalix.position.bean.UserBean
import com.gardalix.position.model.HomeViewModel
import com.gardalix.position.model.RailAddressViewModel
import com.google.gson.Gson
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.utils.toast

class AddAddressActivity : AppCompatActivity(R.layout.activity_add_address) {
    companion object {
        private const val RAIL_ADDRESS_KEY = "rail_address_k"
        private const val USER_INFO_KEY = "user_info_k"

        private const val CHOICE_ADDRESS_CODE = 901

        /**
         * Add mode: no rail extra is stored, so railAddressBean stays null and submitting calls
         * requestAddRail.
         */
        fun getIntent(context: Context, userBean: UserBean): Intent {
            return Intent(context, AddAddressActivity::class.java)
                .apply {
                    putExtra(USER_INFO_KEY, Gson().toJson(userBean))
                }
        }

        /**
         * Edit mode: the rail extra makes onCreate prefill the form, and submitting calls
         * requestModifyRail with that rail's id.
         */
        fun getIntent(context: Context, userBean: UserBean, railAddressBean: RailAddressBean): Intent {
            return Intent(context, AddAddressActivity::class.java)
                .apply {
                    putExtra(USER_INFO_KEY, Gson().toJson(userBean))
                    putExtra(RAIL_ADDRESS_KEY, Gson().toJson(railAddressBean))
                }
        }
    }


    /**
     * Null when the extra is absent or its JSON fails to parse, and submitting then stops at the
     * friend check with a toast.
     */
    private val userBean: UserBean? by lazy {
        intent?.getStringExtra(USER_INFO_KEY)?.let {
            try {
                Gson().fromJson(it, UserBean::class.java)
            } catch (e: Exception) {
                null
            }
        }
    }
    /**
     * A missing or unparsable extra yields null, which leaves the screen in add mode.
     */
    private val railAddressBean: RailAddressBean? by lazy {
        intent?.getStringExtra(RAIL_ADDRESS_KEY)?.let {
            try {
                Gson().fromJson(it, RailAddressBean::class.java)
            } catch (e: Exception) {
                null
            }
        }
    }

    private val railAddressViewModel: RailAddressViewModel by lazy {
        ViewModelProvider(this).get(RailAddressViewModel::class.java)
    }

    private var address: String? = null //详细地址
    private var longitude: String? = null
    private var latitude: String? = null
    /**
     * The setter rounds down to a multiple of 100 by integer division and replaces any result that
     * is not positive with 100. For example, 250 becomes 200, 50 becomes 0 and then 100, and -150
     * becomes -100 and then 100.
     */
    private var distance: Int = 100
        set(value) {
            field = value / 100 * 100
            if (field <= 0) {
                field = 100
            }
        }


    //保存手机号
    private var friendsPhoneNumber: List<String?>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val userDataModel = HomeViewModel.userDataModel
        userDataModel.observe(this) {
            val mutableList = ArrayList(it)
            mutableList.remove(HomeViewModel.myselfUserBean)
            friendsPhoneNumber = mutableList.map { it.user_mobile }
        }

        initListener()

        // A rail bean switches the screen to modify mode, keeping its distance unless an address
        // is picked again.
        railAddressBean?.let {
            findViewById<TextView>(R.id.addAddress).text = "修改"
            findViewById<EditText>(R.id.remarkContent).setText(it.remark)
            findViewById<TextView>(R.id.addressContent).text = it.place_str
            longitude = it.longitude
            latitude = it.latitude
            address = it.place_str
            // This assignment goes through the setter, so the stored rail distance is rounded the
            // same way before it is sent back.
            distance = it.distance
        }
    }

    private fun initListener() {
        findViewById<LinearLayout>(R.id.choseAddress).setOnClickListener {
            startActivityForResult(Intent(this, ChoiceAddressActivity::class.java), CHOICE_ADDRESS_CODE)
        }

        findViewById<TextView>(R.id.addAddress).setOnClickListener {
            // The required values are checked in order: user, then friend, then coordinates. The
            // first missing one shows a toast and returns from the click without sending any
            // request.
            var userId = 0
            var userMobile = ""
            UserInfo2.userInfo?.let { info ->
                userId = info.user_id
                info.user_mobile?.let {
                    userMobile = it
                } ?: let {
                    toast("用户未登录")
                    return@setOnClickListener
                }
            } ?: let {
                toast("用户未登录")
                return@setOnClickListener
            }

            var friendId = 0
            var friendMobile = ""
            userBean?.let {
                friendId = it.user_id
                it.user_mobile?.let {
                    friendMobile = it
                } ?: let {
                    toast("未获得好友id")
                    return@setOnClickListener
                }
            } ?: let {
                toast("未获得好友id")
                return@setOnClickListener
            }

            val remark = findViewById<EditText>(R.id.remarkContent).text.toString()
            // The submitted place string is read from the label rather than the address field.
            // onCreate and onActivityResult both set that label whenever they set address.
            val placeStr = findViewById<TextView>(R.id.addressContent).text.toString()
            // Longitude and latitude are only ever set together, from the edited rail or from the
            // chooser result. Until one of those happens, this check blocks submission.
            val longitude = this.longitude ?: let {
                toast("请选择地址")
                return@setOnClickListener
            }
            val latitude = this.latitude ?: let {
                toast("请选择地址")
                return@setOnClickListener
            }

            // Modify sends the rail id but not the two mobile numbers, while add sends both
            // mobiles and no id. Either success callback sets RESULT_OK and finishes, and the
            // error callback toasts the message it receives.
            railAddressBean?.let {
                railAddressViewModel.requestModifyRail(
                    it.id,
                    userId,
                    friendId,
                    distance,
                    remark,
                    longitude,
                    latitude,
                    placeStr,
                    {
                        toast("修改成功")
                        setResult(Activity.RESULT_OK)
                        finish()
                    },
                    {
                        toast(it)
                    }
                )
            } ?: let {
                railAddressViewModel.requestAddRail(
                    userId,
                    friendId,
                    userMobile,
                    friendMobile,
                    distance,
                    remark,
                    longitude,
                    latitude,
                    placeStr,
                    {
                        toast("添加成功")
                        setResult(Activity.RESULT_OK)
                        finish()
                    },
                    {
                        toast(it)
                    }
                )
            }
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other request code, or a result that is not OK, leaves every field unchanged. An
        // accepted pick overwrites all four values, so the chooser's distance, after the setter's
        // rounding, replaces any distance kept from an edited rail.
        if (requestCode == CHOICE_ADDRESS_CODE && resultCode == Activity.RESULT_OK) {
            address = ChoiceAddressActivity.getAddress(data)
            longitude = ChoiceAddressActivity.getLongitude(data)
            latitude = ChoiceAddressActivity.getLatitude(data)
            distance = ChoiceAddressActivity.getDistance(data)
            findViewById<TextView>(R.id.addressContent).text = address
        }
    }

}
