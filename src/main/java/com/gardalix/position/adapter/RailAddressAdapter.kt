/*
 * Lists saved addresses, each row showing a remark above the place text, and reports taps and long
 * presses on a row's selectorAddress view to callbacks set by the host. setData replaces the
 * adapter's own list wholesale, while removeItem drops a single entry with a removal animation.
 */
package com.gardalix.position.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.gardalix.position.R
import com.gardalix.position.bean.RailAddressBean
import com.renlalio.baselibrary.adapter.BaseViewHolder

class RailAddressAdapter : RecyclerView.Adapter<BaseViewHolder>() {

    /**
     * Holds the adapter's own copy, so later changes to the caller's list do not show until
     * setData runs again.
     */
    private val listData = arrayListOf<RailAddressBean>()
    var clickItem: ((RailAddressBean) -> Unit)? = null
    var longClickItem: ((RailAddressBean) -> Unit)? = null

    fun setData(list: List<RailAddressBean>) {
        listData.clear()
        listData.addAll(list)
        notifyDataSetChanged()
    }

    fun removeItem(railAddressBean: RailAddressBean) {
        // Matches by equals and removes only the first match, and a bean that is not in the list
        // is ignored.
        val indexOf = listData.indexOf(railAddressBean)
        if (indexOf != -1) {
            listData.removeAt(indexOf)
            notifyItemRemoved(indexOf)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return BaseViewHolder(
            LayoutInflater.from(parent.context)
                .
                inflate(R.layout.item_rail_address, parent, false)
        )
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val bean = listData[position]
        holder.setText(R.id.address, bean.remark)
        holder.setText(R.id.addressDetail, bean.place_str)
        holder.getView<View>(R.id.selectorAddress).setOnClickListener {
            clickItem?.invoke(bean)
        }
        holder.getView<View>(R.id.selectorAddress).setOnLongClickListener {
            longClickItem?.invoke(bean)
            // Returning true consumes the long press, so the click listener does not also fire.
            true
        }

    }

    override fun getItemCount(): Int {
        return listData.size
    }

}
