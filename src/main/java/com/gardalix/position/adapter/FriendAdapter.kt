/*
 * Shows one row per UserBean from a list the adapter owns; the list is copied from the constructor
 * argument and replaced wholesale by setData. Each bind fills in the name, time and address, and
 * masks the address for non-VIP users on every row except the first. It also switches the row's
 * controls depending on whether the row is HomeViewModel.myselfUserBean. Clicks go out through the
 * nullable action properties, which do nothing until a caller assigns them. Rows are found by
 * UserBean equality for targeted refreshes and removals.
 */
package com.gardalix.position.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.gardalix.position.R
import com.gardalix.position.bean.UserBean
import com.gardalix.position.model.HomeViewModel
import com.gardalix.position.view.MosaicTextView
import com.renlalio.baselibrary.adapter.BaseViewHolder
import com.renlalio.baselibrary.bean.UserInfo2

class FriendAdapter(listData: List<UserBean>) : RecyclerView.Adapter<BaseViewHolder>() {
    /**
     * Copies the given list, so later changes to the caller's list reach the adapter only through
     * setData.
     */
    private val listData = ArrayList(listData)
    fun setData(list: List<UserBean>) {
        listData.clear()
        listData.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return listData.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return BaseViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_home_friend, parent, false)
        )
    }


    //点击地图
    var itemAction: ((UserBean) -> Unit)? = null
    var settingAction: ((UserBean) -> Unit)? = null
    var reRemarksAction: ((UserBean) -> Unit)? = null
    var placeReminderAction: ((UserBean) -> Unit)? = null
    var myselfAction: ((UserBean) -> Unit)? = null
    var tryUseAction: (() -> Unit)? = null

    /**
     * Read once on first use and then kept. The isMyself check in onBindViewHolder reads
     * HomeViewModel.myselfUserBean again on every bind.
     */
    private val myselfUserBean by lazy { HomeViewModel.myselfUserBean }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val item = listData[position]
        holder.setText(R.id.friendItemName, item.remark)
        holder.setText(R.id.friendItemDate, item.create_time)
        holder.setText(R.id.locationTextview, item.address)
        holder.getView<MosaicTextView>(R.id.locationTextview).apply {
                // Position 0 is never masked. For example, for a non-VIP user rows 1 and 2 show a
                // mosaic address, while row 0 shows it plainly.
                this.isMosaic = position != 0 && !UserInfo2.isVip()
            }
        //修改备注
        holder.getView<View>(R.id.friendItemName).setOnClickListener {
            reRemarksAction?.invoke(item)
        }
        //授权设置
        holder.getView<View>(R.id.friendItemPermission).setOnClickListener {
            settingAction?.invoke(item)
        }
        holder.getView<View>(R.id.placeReminder).setOnClickListener {
            placeReminderAction?.invoke(item)
        }

        // The user's own row hides the reminder and permission controls and their divider lines,
        // and shows the free-try icon and button instead.
        val isMyself = item == HomeViewModel.myselfUserBean
        holder.getView<View>(R.id.line1).visibility = if(isMyself) View.GONE else View.VISIBLE
        holder.getView<View>(R.id.placeReminder).visibility = if(isMyself) View.GONE else View.VISIBLE
        holder.getView<View>(R.id.line2).visibility = if(isMyself) View.GONE else View.VISIBLE
        holder.getView<View>(R.id.friendItemPermission).visibility = if(isMyself) View.GONE else View.VISIBLE

        holder.getView<View>(R.id.freeTryIcon).visibility = if(isMyself) View.VISIBLE else View.GONE
        holder.getView<View>(R.id.tryUse).visibility = if(isMyself) View.VISIBLE else View.GONE

        holder.getView<View>(R.id.tryUse).setOnClickListener {
            tryUseAction?.invoke()
        }

        holder.getView<View>(R.id.seeTrack).setOnClickListener {
            // The user's own row goes to myselfAction, and any other row goes to itemAction.
            if(item == myselfUserBean){
                myselfAction?.invoke(item)
            } else {
                itemAction?.invoke(item)
            }
        }

    }
    /**
     * Finds the row by UserBean equality; a bean that is not in the list is ignored.
     */
    fun notifyItemChanged(userBean: UserBean){
        val indexOf = listData.indexOf(userBean)
        if(indexOf != -1) notifyItemChanged(indexOf)
    }

    fun removeItem(userBean: UserBean){
        val indexOf = listData.indexOf(userBean)
        if(indexOf != -1) {
            // Removes the first equal entry and notifies only that position, so later rows shift
            // up by one.
            listData.removeAt(indexOf)
            notifyItemRemoved(indexOf)
        }
    }
}
