/*
 * Shows a mixed list of messages in a RecyclerView, picking one of five row layouts for each
 * message from its type and, for friend requests, its status. getItemViewType maps each bean to a
 * LayoutType code, onCreateViewHolder inflates that code's layout, and onBindViewHolder looks the
 * code up again to fill the row. The host supplies the list through setData and handles the agree
 * and reject callbacks, then calls itemChange so the row is rebound with the bean's current state.
 */
package com.gardalix.position.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.gardalix.position.R
import com.gardalix.position.bean.MessageBean
import com.renlalio.baselibrary.adapter.BaseViewHolder

class MessageAdapter(private var listData: List<MessageBean>) : RecyclerView.Adapter<BaseViewHolder>() {

    /**
     * Both are set by the host and stay null until then, in which case tapping the buttons does
     * nothing.
     */
    var agreeAction: ((MessageBean) -> Unit)? = null
    var rejectAction: ((MessageBean) -> Unit)? = null

    /**
     * Keeps the caller's list reference itself, not a copy, and redraws every row.
     */
    fun setData(data: List<MessageBean>) {
        this.listData = data
        notifyDataSetChanged()
    }

    fun itemChange(message: MessageBean) {
        // Finds the bean by equals and ignores it when absent; the rebind re-runs getItemViewType,
        // so a request whose status is no longer 1 switches to the handled layout.
        val indexOf = listData.indexOf(message)
        if (indexOf != -1) notifyItemChanged(indexOf)
    }

    override fun getItemViewType(position: Int): Int {

        // 0 is the fallback code: no LayoutType uses it, so such rows get an empty View and bind
        // nothing.
        if (position < 0 || position >= listData.size)
            return 0
        val bean = listData[position]

        // Example: type 1 with status 1 gives -3, which inflates item_message_type3 with the agree
        // and reject buttons, while type 1 with any other status gives -2.
        return when (bean.type) {
            1 -> { //好友请求
                if (bean.status == 1) {//未处理
                    LayoutType.friendUnhandled.type
                } else {
                    LayoutType.friendHandled.type
                }

            }
            2 -> {//解救
                LayoutType.urgent.type
            }
            3 -> {//系统
                LayoutType.sys.type
            }
            4 -> {//地点提醒
                LayoutType.reminder.type
            }
            else -> {
                0
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        // An unmatched code, such as the fallback 0, leaves layoutId null and yields a plain empty
        // View.
        val type = LayoutType.values().find { it.type == viewType }
        val layoutId = type?.layout
        val root =
            if (layoutId == null) View(parent.context) else LayoutInflater.from(parent.context).inflate(
                layoutId,
                parent,
                false
            )
        return BaseViewHolder(root)
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        // Recomputes the code from the bean, so it matches the layout that onCreateViewHolder
        // built for this position.
        val type = LayoutType.values().find { it.type == getItemViewType(position) }
        val bean = listData[position]
        when (type) {
            LayoutType.friendHandled -> {
                holder.setText(R.id.messageContent, bean.textContent)
                holder.setText(R.id.msgData, bean.update_time)
                val result = holder.getView<TextView>(R.id.friendMessageResult)
                result.text = bean.statusResult ?: ""
                result.isSelected = bean.isAgree
            }
            LayoutType.friendUnhandled -> {
                holder.setText(R.id.msgData, bean.update_time)
                holder.setText(R.id.messageContent, bean.textContent)
                // Requests the user sent have their buttons hidden, and listeners are attached
                // only when the buttons are shown.
                if (bean.isMySelfSend()) {
                    holder.getView<View>(R.id.rejectBtn).visibility = View.GONE
                    holder.getView<View>(R.id.agreeBtn).visibility = View.GONE
                } else {
                    holder.getView<View>(R.id.rejectBtn).visibility = View.VISIBLE
                    holder.getView<View>(R.id.agreeBtn).visibility = View.VISIBLE
                    holder.getView<View>(R.id.rejectBtn).setOnClickListener {
                        rejectAction?.invoke(bean)
                    }
                    holder.getView<View>(R.id.agreeBtn).setOnClickListener {
                        agreeAction?.invoke(bean)
                    }
                }
            }
            LayoutType.urgent -> {
                holder.setText(R.id.msgData, bean.update_time)
                holder.setText(R.id.urgentContent, bean.textContent)
            }
            LayoutType.sys -> {
                holder.setText(R.id.sysMsgContent,bean.textContent)
                holder.setText(R.id.msgData,bean.update_time)
            }
            LayoutType.reminder -> {
                // Shares item_message_type1 with sys rows but has its own view code, and only this
                // branch sets the type label.
                holder.setText(R.id.messageTypeLabel,"地点提醒")
                holder.setText(R.id.sysMsgContent,bean.textContent)
                holder.setText(R.id.msgData,bean.update_time)
            }
            null -> {}
        }
    }

    override fun getItemCount(): Int {
        return listData.size
    }

    enum class LayoutType(val type: Int, val layout: Int) {
        /**
         * All codes are negative, so none clashes with the fallback 0 from getItemViewType.
         */
        sys(-1, R.layout.item_message_type1),
        friendHandled(-2, R.layout.item_message_type2),
        friendUnhandled(-3, R.layout.item_message_type3),
        urgent(-4, R.layout.item_message_type4_new),
        reminder(-5, R.layout.item_message_type1);
    }
}
