/*
 * Shows a list of strings in a fixed-size drop-down popup and reports which one the user taps. The
 * outer class inflates the content view, connects its RecyclerView to the nested adapter in init,
 * and creates the PopupWindow lazily on the first call to show or dismiss. The adapter holds the
 * list, the last chosen text and the last tapped row view. A tap updates both and passes the text
 * to the callback set through setSelectorTextListener.
 */
package com.gardalix.position.view

import android.content.Context
import android.graphics.drawable.PaintDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.gardalix.position.R
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.adapter.BaseViewHolder
import com.renlalio.baselibrary.utils.dp2Px

class SelectorTextWindow(context: Context,
                         private var textList: List<String>) {

    /**
     * Binds each string to one row and keeps a single selection across taps and rebinds.
     */
    class SimpleAdapter(private var textList: List<String>) : RecyclerView.Adapter<BaseViewHolder>() {

        /**
         * Holds the last tapped text across rebinds. If the list has duplicate strings, every row
         * holding the chosen text shows as selected when bound.
         */
        private var selectorText = ""

        /**
         * Holds the row view marked selected last, so the next tap can clear it without searching
         * the list.
         */
        private var preSelectorView: View? = null

        /**
         * Null means taps only move the highlight and report nothing.
         */
        var selectorTextAction: ((String) -> Unit)? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
            return BaseViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.window_item, parent, false)
            )
        }

        override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
            val string = textList[position]
            holder.setText(R.id.phoneNumber, string)
            // A reused row shows the highlight of the text it now holds.
            holder.itemView.isSelected = string == selectorText
            // Clears the previously tapped row, then marks the tapped one and remembers it, so at
            // most one row stays highlighted across taps, even when the same row is tapped again.
            holder.itemView.setOnClickListener {
                selectorText = string
                // The callback runs before the highlight moves, so it sees the new text while the
                // old row still looks selected.
                selectorTextAction?.invoke(string)
                preSelectorView?.run {
                    isSelected = false
                }
                it.isSelected = true
                preSelectorView = it
            }
        }

        override fun getItemCount(): Int = textList.size
        /**
         * selectorText is kept, so after new data a row equal to the earlier choice shows as
         * selected again.
         */
        fun setData(data: List<String>) {
            this.textList = data
            notifyDataSetChanged()
        }

    }

    /**
     * Inflated with the app-wide context from BaseConstant and a null parent, so the layout's root
     * params are not applied here.
     */
    val view: View = LayoutInflater.from(BaseConstant.context)
        .inflate(R.layout.window_selector_phone_num, null)

    private val adapter = SimpleAdapter(textList)

    /**
     * Built on first use of show or dismiss, as a square of dp2Px(217f) on each side, with the
     * inflated view as content.
     */
    private val popupWindow: PopupWindow by lazy {
        PopupWindow(context).apply {
            width = dp2Px(217f)
            height = dp2Px(217f)
            contentView = view
        }
    }

    /**
     * Runs after the property initializers above, so the adapter already exists. Inside run, plain
     * `adapter` means the RecyclerView's own property, so this@SelectorTextWindow is needed to
     * reach the field.
     */
    init {
        view.findViewById<RecyclerView>(R.id.windowRecycler).run {
            layoutManager = LinearLayoutManager(BaseConstant.context)
            adapter = this@SelectorTextWindow.adapter
        }
    }

    fun setData(data: List<String>) {
        adapter.setData(data)
    }

    fun setSelectorTextListener(action: (String) -> Unit) {
        adapter.selectorTextAction = action
    }

    fun show(view: View) {
        popupWindow.run {
            isFocusable = true//不设置这个外面点击无效
            setBackgroundDrawable(PaintDrawable())
            // The parameter shadows the class's view property; the popup opens below this anchor.
            showAsDropDown(view)
        }
    }

    fun dismiss() {
        popupWindow.dismiss()
    }

}
