/*
 * Pages through UserBean cards and ends with a footer page that invites the user to add friends.
 * setData appends a null entry after the users, and getItemViewType maps that null to
 * BOTTOM_ITEM_VIEW, which picks the footer layout when holders are created and bound. User cards
 * show the date, remark and address. The exception is the user's own card, whose address TextView
 * is handed to myLocationView to fill.
 */
package com.gardalix.position.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.gardalix.position.R
import com.gardalix.position.bean.UserBean
import com.gardalix.position.model.HomeViewModel
import com.renlalio.baselibrary.adapter.BaseViewHolder
import com.renlalio.baselibrary.utils.clickStatistics

class LocationPagerAdapter2(listData: List<UserBean>) :
    RecyclerView.Adapter<BaseViewHolder>() {
    private val listData = ArrayList<UserBean?>()

    /**
     * The property is declared above this block, so it already exists here; the listData argument
     * refers to the constructor parameter.
     */
    init {
        setData(listData)
    }

    override fun getItemViewType(position: Int): Int {
        return if(listData[position] == null) BOTTOM_ITEM_VIEW
        else super.getItemViewType(position)
    }

    /**
     * For example, two users give three items: positions 0 and 1 are cards, and position 2 is the
     * footer.
     */
    fun setData(list: List<UserBean>) {
        listData.clear()
        listData.addAll(list)
        // trailing null entry is the "add friends" footer
        listData.add(null)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return if(viewType == BOTTOM_ITEM_VIEW) {
            BaseViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_location_friend_item_last, parent, false)
            )
        } else {
            BaseViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_location_friend_item, parent, false)
            )
        }
    }

    var addFriendsAction: (() -> Unit)? = null
    var toSeeAction: ((UserBean) -> Unit)? = null
    var myLocationView: ((TextView) -> Unit)? = null

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        if(getItemViewType(position) == BOTTOM_ITEM_VIEW){
            holder.itemView.setOnClickListener {
                addFriendsAction?.invoke()
            }
        } else {
            //用户信息
            val item = listData[position] ?: return
            // Keeps only the first 10 characters of create_time.
            holder.setText(R.id.lastDate, item.create_time.take(10))
            holder.setText(R.id.myselfLabel, item.remark)

            val text = holder.getView<TextView>(R.id.currentLocation)
            if(item == HomeViewModel.myselfUserBean){
                // The own card's address is left to myLocationView; if no callback is set, the
                // text is not written here.
                myLocationView?.invoke(text)
            } else {
                text.text = item.address
            }
            //跟踪
            holder.getView<View>(R.id.myTrack).setOnClickListener {
                clickStatistics("40001_map_track")
                toSeeAction?.invoke(item)
            }
        }
    }

    override fun getItemCount(): Int {
        return listData.size
    }

    companion object {
        /**
         * Negative, so it cannot clash with the default view type 0 returned by
         * super.getItemViewType.
         */
        private const val BOTTOM_ITEM_VIEW = -1
    }
}
