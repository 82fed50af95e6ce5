/*
 * Shows one category of messages as a paged list and switches to an empty view when there is
 * nothing to show. Every load goes through the activity-scoped MessageViewModel. Results land in
 * messageListLiveData, whose observer feeds the adapter and flips the view switcher. Refresh
 * resets pager to 1 and replaces the list, while load-more raises pager and appends the new page.
 * With no user id, both paths finish unsuccessfully and show the empty view.
 */
package com.renlalio.location.fragment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R
import com.renlalio.location.adapter.MessageAdapter
import com.renlalio.location.bean.MessageBean
import com.renlalio.location.model.MessageViewModel
import kotlinx.android.synthetic.main.fragment_message.*

class MessageFragment : Fragment(R.layout.fragment_message) {

    companion object {
        /**
         * The type is stored by its enum name so that messageType can rebuild it with valueOf.
         */
        fun newInstance(msgType: MessageType): Fragment {
            return MessageFragment().also {
                it.arguments = Bundle().also {
                    it.putString(MESSAGE_TYPE_KEY, msgType.name)
                }
            }
        }

        private const val MESSAGE_TYPE_KEY = "message_type_k"
    }

    val messageAdapter = MessageAdapter(emptyList())
    private var userId: Int? = null

    // Scoped to the activity, so fragments in the same activity get the same instance.
    private val messageViewModel: MessageViewModel by lazy {
        ViewModelProvider(requireActivity()).get(MessageViewModel::class.java)
    }

    private val messageType: MessageType by lazy {
        // Missing arguments fall back to friends.
        MessageType.valueOf(arguments?.getString(MESSAGE_TYPE_KEY, "friends") ?: "friends")
    }

    val messageListLiveData: MutableLiveData<List<MessageBean>> =
        MutableLiveData<List<MessageBean>>()

    // Number of the last page loaded, counted from 1.
    var pager = 1

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs on every user change, including null, and reloads from page 1 each time.
        UserInfo2.observe(viewLifecycleOwner) {
            userId = it?.user_id
            refreshMessage()
        }
        messageRecycler.layoutManager = LinearLayoutManager(requireContext())
        messageRecycler.adapter = messageAdapter

        messageListLiveData.observe(
            viewLifecycleOwner,
            Observer<List<MessageBean>> {
                messageAdapter.data = it
                // True only when the visible child disagrees with the data. For example, an empty
                // list while the recycler shows gives false xor true, so the switcher moves to the
                // empty view.
                if (it.isNotEmpty() xor (messageViewSwitcher.currentView == messageRecycler)) {
                    messageViewSwitcher.showNext()
                }
            }
        )

        initListener()
    }

    private fun initListener() {
        // With no user set, 0 is sent as the user id. On success, the list minus operator drops
        // the first element equal to the handled item.
        messageAdapter.agreeAction = {
            messageViewModel.requestAgree(
                userId ?: 0, it.id, it.sendout_user_id,
                //处理后从列表移除
                { messageListLiveData.value = (messageListLiveData.value ?: listOf()) - it },
                { toast(it) }
            )
        }

        messageAdapter.rejectAction = {
            messageViewModel.requestReject(
                userId ?: 0, it.id,
                //处理后从列表移除
                { messageListLiveData.value = (messageListLiveData.value ?: listOf()) - it },
                { toast(it) }
            )
        }

        messageRefresh.setOnRefreshListener {
            //获取基础数据
            refreshMessage()
        }

        //加载更多加载消息分类
        messageRefresh.setOnLoadMoreListener {
            val uid = userId
            if (uid == null) {
                messageRefresh.finishLoadMore(false)
                if (messageViewSwitcher.currentView == messageRecycler) {
                    messageViewSwitcher.showNext()
                }
                return@setOnLoadMoreListener
            }
            // The page number is raised before the request so that it names the page being
            // fetched.
            pager++
            messageViewModel.requestMessage(messageType, uid, pager, {
                // An empty page means nothing more to load, so pager is stepped back and the next
                // load-more asks for the same page again.
                if (it.isNotEmpty()) {
                    // A new list is built so that the LiveData receives a fresh instance instead
                    // of a mutated one.
                    messageListLiveData.value =
                        ArrayList(messageListLiveData.value ?: listOf()).apply { addAll(it) }
                } else {
                    // 已加载完全部
                    pager--
                }
                messageRefresh.finishLoadMore(true)
            }, {
                toast(it)
                messageRefresh.finishLoadMore(false)
            })
        }
    }

    private fun refreshMessage() {
        val uid = userId
        if (uid == null) {
            messageRefresh.finishRefresh(false)
            if (messageViewSwitcher.currentView == messageRecycler) {
                messageViewSwitcher.showNext()
            }
            return
        }
        pager = 1
        messageViewModel.requestMessage(messageType, uid, pager, {
            messageRefresh?.finishRefresh(true)
            messageListLiveData.value = it
            // Only the first item's lastUpdateTime is passed on. An empty result skips the update.
            it.firstOrNull()?.lastUpdateTime?.let {
                MessageViewModel.updateOldCount(it)
            }
        }, {
            // An empty list makes the observer show the empty view.
            messageListLiveData.value = listOf()
            messageRefresh?.finishRefresh(false)
            toast(it)
        })
    }

    enum class MessageType(val label: String, val id: Int) {
        all("全部", -1),
        friends("好友申请", 1),
        urgent("紧急消息", 2),
        didian("地点提醒", 4),;


    }
}
