/*
 * Shows one type of message for the current user as a paged list, with pull-to-refresh and
 * load-more. Each change of user info reloads from page 1, and load-more appends the next page.
 * Both paths write into messageListLiveData, whose observer fills the adapter and flips the view
 * switcher between the list and its other child. Agree and reject actions go through the
 * activity-scoped view model and redraw only the changed item.
 */
package com.gardalix.position.fragment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.gardalix.position.R
import com.gardalix.position.adapter.MessageAdapter
import com.gardalix.position.bean.MessageBean
import com.gardalix.position.model.MessageViewModel
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.utils.toast
import kotlinx.android.synthetic.main.fragment_message.*

//消息
class MessageFragment : Fragment(R.layout.fragment_message) {

    private val messageViewModel: MessageViewModel by lazy {
        ViewModelProvider(requireActivity()).get(MessageViewModel::class.java)
    }

    // Read from the arguments set by newInstance and falls back to friends; valueOf throws if the
    // stored name matches no constant.
    private val messageType: MessageType by lazy {
        MessageType.valueOf(
            arguments?.getString(MESSAGE_TYPE_KEY, MessageType.friends.name) ?: MessageType.friends.name
        )
    }

    private var userId: Int? = null
    private val messageAdapter = MessageAdapter(listOf())

    private val messageListLiveData = MutableLiveData<List<MessageBean>>()
    // Number of the last page loaded: reset to 1 on refresh, raised before each load-more and
    // lowered again when that page comes back empty.
    private var pager = 1

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A null user leaves userId null, so refreshMessage stops the refresh and shows the
        // switcher's other child.
        UserInfo2.observe(this@MessageFragment) {
            userId = it?.user_id
            refreshMessage()
        }
        messageRecycler.layoutManager = LinearLayoutManager(requireContext())
        messageRecycler.adapter = messageAdapter

        messageListLiveData.observe(viewLifecycleOwner) {
            messageAdapter.setData(it)
            // Switch only when content and view disagree: a list of 3 with the other child showing
            // gives true xor false, so showNext runs; an empty list with the recycler showing
            // gives false xor true, so it runs too.
            if (it.isNotEmpty() xor (messageViewSwitcher.currentView == messageRecycler)) {
                messageViewSwitcher.showNext()
            }
        }

        initListener()
    }

    private fun initListener() {

        messageAdapter.agreeAction = {
            messageViewModel.requestAgree(userId ?: 0, it.id, it.sendout_user_id, {
                it.agree()
                messageAdapter.itemChange(it)
            }, {
                toast(this, it)
            })
        }

        messageAdapter.rejectAction = {
            messageViewModel.requestReject(userId ?: 0, it.id, {
                it.reject()
                messageAdapter.itemChange(it)
            }, {
                toast(this, it)
            })
        }

        messageRefresh.setOnRefreshListener {
            refreshMessage()
        }

        messageRefresh.setOnLoadMoreListener {
            val intId = userId
            if (intId == null) {
                messageRefresh.finishLoadMore(false)
                messageViewSwitcher.let {
                    if (it.currentView == messageRecycler) it.showNext()
                }
                return@setOnLoadMoreListener
            }
            // Requests page 2 after a refresh; an empty result lowers the number so the next
            // load-more asks for the same page again.
            pager++
            messageViewModel.requestMessage(messageType, intId, pager, {
                if (it.isEmpty()) {
                    pager--
                } else {
                    // The old items are copied into a new list before the page is added, so the
                    // observer gets a new list instance.
                    messageListLiveData.value =
                        messageListLiveData.value.let { old ->
                            val list = old ?: listOf()
                            ArrayList<MessageBean>(list).apply {
                                addAll(it)
                            }
                        }
                }
                // Load-more counts as successful even when the page was empty.
                messageRefresh.finishLoadMore(true)
            }, {
                toast(this@MessageFragment, it)
                messageRefresh.finishLoadMore(false)
            })
        }
    }

    private fun refreshMessage() {
        val intId = userId
        if (intId == null) {
            messageRefresh.finishRefresh(false)
            if (messageViewSwitcher.currentView == messageRecycler) {
                messageViewSwitcher.showNext()
            }
            return
        }
        pager = 1
        messageViewModel.requestMessage(messageType,
            intId, pager,
            {
                messageRefresh?.finishRefresh(true)
                messageListLiveData.value = it
                // Runs only when the list has items, passing the first item's lastUpdateTime.
                it.getOrNull(0)?.run {
                    MessageViewModel.updateOldCount(lastUpdateTime)
                }
            }, {
                // Clearing the list makes the observer switch away from the recycler.
                messageListLiveData.value = listOf()
                messageRefresh?.finishRefresh(false)
                toast(this@MessageFragment, it)
            })
    }

    enum class MessageType(val label: String, val id: Int) {
        all("全部", -1), friends("好友申请", 1), urgent("紧急消息", 2), didian("地点提醒", 4)
    }

    companion object {
        private const val MESSAGE_TYPE_KEY = "message_type_k"
        /**
         * The enum name is stored as a string and read back by messageType.
         */
        fun newInstance(msgType: MessageType): Fragment {
            val fragment = MessageFragment()
            val bundle = Bundle()
            bundle.putString(MESSAGE_TYPE_KEY, msgType.name)
            fragment.arguments = bundle
            return fragment
        }
    }
}
