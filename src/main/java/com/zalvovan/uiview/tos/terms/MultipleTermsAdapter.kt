/*
 * Shows terms as a RecyclerView list of check boxes, with a select-all row at position 0 added as
 * a blank TermsData by submitList. Item rows write each toggle into their TermsData and pass it to
 * onCheck. They report the all-required state through onAllRequiredChecked only when it changes,
 * then update the select-all row. The select-all row sets checked on every entry and redraws the
 * list. TermsData objects are changed in place, so the adapter's current list holds all check
 * state.
 */
package com.zalvovan.uiview.tos.terms

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageButton
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.zalvovan.termsofservice.R
import com.zalvovan.util.Utils

/**
 * Parameters are the clicked view, the item and its adapter position.
 */
internal typealias CallbackOnDetailClick = (View, TermsData, Int) -> Unit
internal typealias CallbackOnAllRequiredChecked = (Boolean) -> Unit
internal typealias CallbackOnCheck = (CompoundButton, TermsData, Int, Boolean) -> Unit

internal class MultipleTermsAdapter(
        private val onDetailClick : CallbackOnDetailClick,
        private val onAllRequiredChecked : CallbackOnAllRequiredChecked,
        private val onCheck: CallbackOnCheck? = null
) : ListAdapter<TermsData, MultipleTermsAdapter.AbstractViewHolder>(object : DiffUtil.ItemCallback<TermsData>() {
    /**
     * Because checked is part of identity, an entry whose checked value differs between two lists
     * counts as a different item rather than a changed one.
     */
    override fun areItemsTheSame(oldItem: TermsData, newItem: TermsData): Boolean {
        return oldItem.isRequired == newItem.isRequired && oldItem.titleAndRequired == newItem.titleAndRequired && oldItem.url == newItem.url && oldItem.checked == newItem.checked
    }

    override fun areContentsTheSame(oldItem: TermsData, newItem: TermsData): Boolean {
        return oldItem == newItem
    }
}) {

    // Starts at 1 to skip the select-all entry, so four rows give three items and a one-row list
    // gives an empty list.
    fun getItems(): List<TermsData> {
        val termsList = arrayListOf<TermsData>()
        for (i in 1 until itemCount) {
            termsList.add(getItem(i))
        }
        return termsList
    }

    /**
     * Last reported "all required terms checked" state; [onAllRequiredChecked] is only called when it changes.
     */
    var latestRequiredAllChecked = false

    // View types come from getItemViewType: only position 0 is the select-all row.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AbstractViewHolder {
        return when (viewType) {
            VIEW_TYPE_SELECT_ALL -> SelectAllViewHolder(parent)
            else -> ItemViewHolder(parent)
        }
    }

    override fun onBindViewHolder(holder: AbstractViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    override fun getItemViewType(position: Int): Int {
        return if (0 == position) VIEW_TYPE_SELECT_ALL else VIEW_TYPE_ITEM
    }

    // Inserts into the caller's list, so it must be mutable. A null list passes through unchanged.
    // Index 0's checked field then holds the select-all state.
    override fun submitList(list: MutableList<TermsData>?) {
        list?.add(0, TermsData())
        super.submitList(list)
    }

    // Ignores the select-all entry. It returns true when there are no items, since the loop does
    // not run.
    private fun isAllChecked(): Boolean {
        var isAllChecked = true
        for (i in 1 until itemCount) {
            if (i >= itemCount) break

            val termsData = getItem(i)
            if (!termsData.checked) {
                isAllChecked = false
                break
            }
            isAllChecked = true
        }

        return isAllChecked
    }

    // The layout is inflated with no root; parent is used only for its context.
    abstract inner class AbstractViewHolder(parent: ViewGroup, @LayoutRes layoutId: Int) :
        RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layoutId, null)) {

        abstract fun bind(item: TermsData)
    }

    private inner class ItemViewHolder(parent: ViewGroup) : AbstractViewHolder(parent, R.layout.nm_tos_multiple_item) {

        private val checkBox: CheckBox = itemView.findViewById(R.id.nm_tos_item_checkbox)!!

        private val detailButton: ImageButton = itemView.findViewById(R.id.nm_tos_item_detail_button)!!

        /**
         * Starts at -1 so the first height adjustment always defers once, whatever the real
         * orientation is.
         */
        private var latestOrientation: Int = -1

        override fun bind(item: TermsData) {
            initDetailButton(item)
            initCheckBox(item)
        }

        private fun initDetailButton(item: TermsData) {

            detailButton.run {
                // The detail button shows only when the item has content and a non-empty url.
                visibility = (if (!item.isExistContent || item.url.isEmpty()) View.GONE else View.VISIBLE)
                setOnClickListener { v ->
                    if (this@ItemViewHolder.adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                    onDetailClick(v, item, this@ItemViewHolder.adapterPosition)
                }
            }
        }

        private fun initCheckBox(item : TermsData) {

            checkBox.run {
                text = item.titleAndRequired
                // Clears the listener from an earlier bind first, so setting isChecked for a
                // recycled row does not report a change for the old item.
                setOnCheckedChangeListener(null)
                isChecked = item.checked
                // Hides the default check mark on the box.
                setButtonDrawable(ColorDrawable(Color.TRANSPARENT))

                adjustForLastItem()
                adjustHeightByLineCount()

                // Order: store the value, tell onCheck, report the required state only if it
                // changed, then update the select-all row from the new item values.
                setOnCheckedChangeListener {v, checked ->
                    if (adapterPosition == RecyclerView.NO_POSITION) return@setOnCheckedChangeListener

                    item.checked = checked
                    onCheck?.invoke(v, item, adapterPosition, checked)

                    val isAllRequiredChecked = isAllRequiredChecked()
                    if (isAllRequiredChecked != latestRequiredAllChecked) {
                        latestRequiredAllChecked = isAllRequiredChecked
                        this@MultipleTermsAdapter.onAllRequiredChecked(latestRequiredAllChecked)
                    }
                    syncSelectAll()
                }

            }
        }

        /**
         * The last row gets the bordered background and 8.5dp bottom padding on the check box's
         * parent. Other rows get the background without a bottom border and zero padding.
         */
        private fun adjustForLastItem() {
            val paddingBottom: Int
            if (adapterPosition == itemCount - 1) {
                checkBox.setBackgroundResource(R.drawable.nm_tos_multiple_item_background)
                paddingBottom = Utils.dpToPixel(8.5f, itemView.context)
            } else {
                checkBox.setBackgroundResource(R.drawable.nm_tos_multiple_item_background_without_bottom_border)
                paddingBottom = 0
            }

            (checkBox.parent as View).run {
                setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
            }
        }

        /**
         * lineCount is 0 until the text is laid out, so the check retries after layout with post.
         * A new orientation also forces one retry. The count caps the chain: the call with count 6
         * logs and stops, so at most seven calls run.
         */
        fun adjustHeightByLineCount(exceptionCount: Int = 0) {
            if (exceptionCount > 5) {
                Log.e(MultipleTermsAdapter::class.simpleName, "adjustHeightByLineCount : Infinite loop")
                return
            }

            val lineCount = checkBox.lineCount
            val orientation = checkBox.resources.configuration.orientation

            if (lineCount == 0 || latestOrientation != orientation) {
                latestOrientation = orientation

                checkBox.post {
                    adjustHeightByLineCount(exceptionCount + 1)
                }
            } else {
                checkBox.run {
                    // For example, 2 lines give 51dp, 1 line gives 41dp, and 3 or more give 69dp.
                    // maxLines then stops the text from growing past the tallest height.
                    val height =
                        if (lineCount >= 3) Utils.dpToPixel(69f, itemView.context)
                        else if (lineCount >= 2) Utils.dpToPixel(51f, itemView.context)
                        else Utils.dpToPixel(41f, itemView.context)
                    setHeight(height)

                    maxLines = 3
                }
            }
        }

        /**
         * Notifies position 0 only when its value actually changes, which avoids needless rebinds
         * on every toggle.
         */
        internal fun syncSelectAll() {
            val isAllChecked = isAllChecked()

            if (isAllChecked != getItem(0).checked) {
                getItem(0).checked = isAllChecked
                notifyItemChanged(0)
            }
        }

        /**
         * Scans from position 0, so the select-all entry is included. It returns true when no
         * required entry is unchecked, including an empty list.
         */
        internal fun isAllRequiredChecked(): Boolean {

            var isAllRequiredChecked = true
            for (i in 0 until itemCount) {
                val term = getItem(i)
                if (term.isRequired && !term.checked) {
                    isAllRequiredChecked = false
                    break
                }
            }

            return isAllRequiredChecked
        }
    }

    private inner class SelectAllViewHolder constructor(parent: ViewGroup) : AbstractViewHolder(parent, R.layout.nm_tos_multiple_item_select_all) {
        private val checkBox: CheckBox = itemView.findViewById(R.id.nm_tos_select_all_checkbox)!!

        override fun bind(item: TermsData) {
            checkBox.run {
                isChecked = item.checked
                // A click listener is used, so setting isChecked in bind does not fire it. With
                // three items and one unchecked, isAllChecked is false, so every entry becomes
                // checked. A second click unchecks all.
                setOnClickListener {
                    setAllChecked(!isAllChecked())
                }
                setButtonDrawable(ColorDrawable(Color.TRANSPARENT))
            }
        }

        /**
         * Also sets the entry at index 0, so the select-all row matches without a separate sync.
         * notifyDataSetChanged rebinds every row.
         */
        internal fun setAllChecked(isAllChecked: Boolean) {
            for (i in 0 until itemCount) {
                getItem(i).checked = isAllChecked
            }
            notifyDataSetChanged()
        }
    }

    companion object {

        /**
         * These values are returned by getItemViewType and switched on in onCreateViewHolder.
         */
        private const val VIEW_TYPE_SELECT_ALL = 0
        private const val VIEW_TYPE_ITEM = 1
    }
}
