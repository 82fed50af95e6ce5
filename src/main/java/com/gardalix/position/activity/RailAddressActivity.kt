/*
 * Shows the rail addresses for a user handed over in the intent, loaded through
 * RailAddressViewModel and shown by RailAddressAdapter. The list is requested each time UserInfo2
 * emits a non-null user info, using that info's user_id together with the passed UserBean's
 * user_id; it is cleared when the request fails or when either is missing. The add button and item
 * taps open AddAddressActivity for a result under ADD_ADDRESS_CODE, and an OK result reloads the
 * list. A long press asks for confirmation, then deletes the entry through the view model and
 * removes it from the adapter on success.
 */
package com.gardalix.position.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.gardalix.position.R
import com.gardalix.position.adapter.RailAddressAdapter
import com.gardalix.position.bean.UserBean
import com.gardalix.position.model.RailAddressViewModel
import com.google.gson.Gson
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.utils.toast

class RailAddressActivity : AppCompatActivity(R.layout.activity_rail_address) {
    /**
     * Parsed once, on first use, from the JSON extra; null when the extra is absent or Gson
     * throws, so every user must handle null.
     */
    private val userBean by lazy {
        intent?.getStringExtra(USER_INFO_KEY)?.let {
            try {
                Gson().fromJson<UserBean>(it, UserBean::class.java)
            } catch (e: Exception) {
                null
            }
        }
    }
    private val railAddressViewModel by lazy {
        ViewModelProvider(this).get(RailAddressViewModel::class.java)
    }
    private val railAddressAdapter by lazy {
        RailAddressAdapter()
    }

    companion object {
        private const val USER_INFO_KEY = "user_info_k"
        /**
         * One request code serves both the add and the item launches, so onActivityResult reloads
         * after either.
         */
        private const val ADD_ADDRESS_CODE = 903

        /**
         * The bean travels as a Gson JSON string under USER_INFO_KEY, which userBean parses back
         * into a UserBean.
         */
        fun getIntent(context: Context, userBean: UserBean): Intent {
            val intent = Intent(context, RailAddressActivity::class.java)
            intent.putExtra(USER_INFO_KEY, Gson().toJson(userBean))
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<RecyclerView>(R.id.addressRecycler).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.addressRecycler).adapter = railAddressAdapter
        // Runs after super.onCreate, which inflates the constructor's layout, so the findViewById
        // calls here and in initListener find their views.
        initListener()
        // Bound to this activity's lifecycle, so each new value of UserInfo2 reloads the list from
        // scratch.
        UserInfo2.observe(this) {
            val user = userBean
            if (it != null && user != null) {
                railAddressViewModel.requestRailList(
                    it.user_id,
                    user.user_id,
                    {
                        railAddressAdapter.setData(it)
                    },
                    {
                        railAddressAdapter.setData(listOf())
                    })
            } else {
                railAddressAdapter.setData(listOf())
            }
        }
    }

    private fun initListener() {
        findViewById<TextView>(R.id.addAddress).setOnClickListener {
            startActivityForResult(
                AddAddressActivity.getIntent(this, userBean?:return@setOnClickListener),
                ADD_ADDRESS_CODE
            )
        }
        railAddressAdapter.clickItem = {
            startActivityForResult(
                AddAddressActivity.getIntent(this, userBean!!, it),
                ADD_ADDRESS_CODE
            )
        }
        railAddressAdapter.longClickItem = {
            AlertDialog.Builder(this)
                .setMessage("确定要删除该条提醒吗？")
                .setPositiveButton("确定") { dialog, which ->
                    val user = userBean
                    val info = UserInfo2.getUserInfo()
                    if (user != null && info != null) {
                        // Sends the entry's id, the current UserInfo2 user_id and the bean's
                        // user_id; the entry is dropped from the adapter only in the success
                        // callback.
                        railAddressViewModel.requestDeleteRail(
                            it.id,
                            info.user_id,
                            user.user_id,
                            {
                                railAddressAdapter.removeItem(it)
                                toast("删除成功")
                            },
                            {
                                toast("删除失败")
                            })
                    }
                    // The dialog closes right away, before the request answers, and also when user
                    // or info is null.
                    dialog.dismiss()
                }
                .setNegativeButton("取消") { dialog, which ->
                    dialog.dismiss()
                }
                .show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == ADD_ADDRESS_CODE && resultCode == RESULT_OK) {
            // Either value missing skips the reload, leaving the current list on screen.
            val user = userBean ?: return
            val info = UserInfo2.getUserInfo() ?: return
            railAddressViewModel.requestRailList(
                info.user_id,
                user.user_id,
                {
                    railAddressAdapter.setData(it)
                },
                {
                    railAddressAdapter.setData(listOf())
                })
        }
    }
}
