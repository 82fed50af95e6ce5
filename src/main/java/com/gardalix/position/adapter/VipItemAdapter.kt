/*
 * Shows membership plans as selectable rows, each with a per-day price and a total, and tracks the
 * chosen row in currentIndex. setData resets the choice to the first plan. Tapping a row stores
 * its position and redraws all rows so only that row appears selected. currentIndex is public
 * LiveData, so the host can observe the choice.
 */
package com.gardalix.position.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView

import com.gardalix.position.R
import com.gardalix.position.activity.OpenMemberActivity
import com.renlalio.baselibrary.adapter.BaseViewHolder

class VipItemAdapter : RecyclerView.Adapter<BaseViewHolder>() {

    private val listData = arrayListOf<OpenMemberActivity.VipList>()
    var currentIndex = MutableLiveData<Int>()

    fun setData(list: List<OpenMemberActivity.VipList>) {
        listData.clear()
        listData.addAll(list)
        currentIndex.value = 0
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {

        return BaseViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_vip_list_n, parent, false)
        )
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        // The first row always gets the ic_vip_yongjiu icon, and every other row gets
        // ic_vip_putong.
        if (position == 0) {
            holder.setImage(R.id.tejiaIcon, R.mipmap.ic_vip_yongjiu)
        } else
            holder.setImage(R.id.tejiaIcon, R.mipmap.ic_vip_putong)

        // This stays false while no value is set, so no row is selected before setData.
        holder.itemView.isSelected = currentIndex.value != null && position == currentIndex.value


        val bean = listData[position]
        holder.setText(R.id.vipType, bean.describe)
        val dayPrice = bean.now_price / bean.expire
        // Rounds half up to two decimals with a floor of 0.01: a per-day value of 0.0822 becomes
        // 8.72, truncates to 8 and shows 0.08, while anything below 0.01 shows 0.01.
        val fmDayPrice = if (dayPrice < 0.01f) 0.01f else ((dayPrice * 100 + 0.5f).toInt() / 100f)
        holder.setText(R.id.dayRMB, "￥${fmDayPrice}/天")
        val totalRMB = holder.getView<TextView>(R.id.totalRMB)
        totalRMB.text = "￥${bean.now_price}/${bean.describe}"
        holder.itemView.setOnClickListener {
            // Uses a full redraw rather than a single item update, so the previously selected row
            // also loses its selected state.
            currentIndex.value = position
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int {
        return listData.size
    }

}
