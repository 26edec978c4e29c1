/*
 * Shows a bottom sheet list from which the user picks one item, then reports the chosen index to a
 * listener. newInstance packs the title, list and starting index into the fragment arguments, and
 * onViewCreated reads them back, checks the matching item and binds the list to an adapter that
 * draws checked rows differently. The tap handler moves the checked flag, keeps mSelectedPosition
 * in step, dismisses the dialog and then calls the listener. The checked state lives on the item
 * objects themselves, so the default adapter and any adapter passed to setAdapter share it.
 */
package com.brilenix.funbottomselectdialog

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.brilenix.funbottomselectdialog.databinding.FbsdDialogBottomSelectBinding
import java.io.Serializable

class FunBottomSelectDialog<T : ISelection> : BottomSheetDialogFragment() {

    companion object {
        const val DIALOG_TITLE_KEY = "DIALOG_TITLE_KEY"
        const val SELECTION_LIST_KEY: String = "SELECTION_LIST_KEY"
        const val SELECTED_POSITION_KEY: String = "SELECTED_POSITION_KEY"

        /**
         * A position of -1 means nothing is preselected. The list must be Serializable for the
         * cast to succeed, such as an ArrayList of Serializable items.
         */
        fun newInstance(title: String?, list: List<*>?, position: Int): FunBottomSelectDialog<*> =
            FunBottomSelectDialog<ISelection>().apply {
                arguments = Bundle().apply {
                    putString(DIALOG_TITLE_KEY, title)
                    putSerializable(SELECTION_LIST_KEY, list as Serializable?)
                    putInt(SELECTED_POSITION_KEY, position)
                }
            }
    }

    private lateinit var binding: FbsdDialogBottomSelectBinding
    private var mTitle: String? = null
    private var mList: List<T>? = ArrayList()
    /**
     * Index of the checked item, or -1 when none is checked; onViewCreated and the tap handler
     * keep it in step with the item flags.
     */
    private var mSelectedPosition: Int? = 0

    private var mOnItemSelectListener: OnItemSelectListener? = null
    private var mOnCloseClickListener: View.OnClickListener? = null

    private lateinit var mAdapter: BaseQuickAdapter<T, BaseViewHolder>

    interface OnItemSelectListener {
        fun onItemSelect(position: Int)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FbsdDialogBottomSelectBinding.inflate(layoutInflater)
        val view = binding.root
        // Keep the bottom sheet from being dismissed by dragging it down
        view.post {
            val behavior = BottomSheetBehavior.from(
                dialog!!.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
            )
            behavior.isHideable = false
        }
        return view
    }

    @Suppress("UNCHECKED_CAST")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments!!.run {
            mTitle = getString(DIALOG_TITLE_KEY)
            mList = getSerializable(SELECTION_LIST_KEY) as List<T>?
            mSelectedPosition = getInt(SELECTED_POSITION_KEY)

            // A missing list becomes empty, so the loop and the adapter below work on zero items.
            if (mList == null) {
                mList = ArrayList()
            }

            // An out-of-range position is ignored. The flag is set on the item objects read back
            // from the arguments, so a flag left from an earlier selection is cleared first.
            mList!!.forEach { it.isItemChecked = false }
            if (mSelectedPosition != -1) {
                // For example, with three items a position of 5 becomes -1 and no row is checked.
                if (mSelectedPosition!! < mList!!.size)
                    mList!![mSelectedPosition!!].isItemChecked = true
                else
                    mSelectedPosition = -1
            }
        }

        binding.apply {
            tvTitle.text = mTitle

            ivClose.setOnClickListener {
                mOnCloseClickListener?.onClick(it)
                dismiss()
            }

            mAdapter = object : BaseQuickAdapter<T, BaseViewHolder>(R.layout.fbsd_item_selection_list) {
                override fun convert(holder: BaseViewHolder, item: T) {
                    holder.setText(R.id.tvItemTitle, item.getItemTitle())
                    // Checked rows get the highlight colour and a visible tick, and other rows get
                    // the grey colour with the tick removed, so a recycled row never keeps a stale
                    // tick.
                    if (item.isItemChecked) {
                        holder.setTextColor(
                            R.id.tvItemTitle,
                            ContextCompat.getColor(requireContext(), R.color.colorFF406BF7)
                        )
                        holder.getView<View>(R.id.ivItemChecked).visibility = View.VISIBLE
                    } else {
                        holder.setTextColor(
                            R.id.tvItemTitle,
                            ContextCompat.getColor(requireContext(), R.color.colorFF666666)
                        )
                        holder.getView<View>(R.id.ivItemChecked).visibility = View.GONE
                    }
                }
            }

            setOnItemClickListener()
            rvList.adapter = mAdapter

            mAdapter.setList(mList)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The style must be set before super creates the dialog, or the theme would not apply to
        // it.
        setStyle(STYLE_NO_TITLE, R.style.FunBottomSelectDialogStyle)
        return super.onCreateDialog(savedInstanceState)
    }

    private fun setOnItemClickListener() {
        mAdapter.setOnItemClickListener { _, _, position ->
            if (mAdapter.data[position].isItemChecked.not()) {
                // Example: with row 2 selected, tapping row 0 unchecks row 2, checks row 0,
                // refreshes both rows, sets mSelectedPosition to 0 and passes 0 to the listener.
                if (mSelectedPosition != -1) {
                    mAdapter.data[mSelectedPosition!!].isItemChecked = false
                } else {
                    if (mAdapter.data[0].isItemChecked)
                        mAdapter.data[0].isItemChecked = false
                }
                mAdapter.data[position].isItemChecked = true

                if (mSelectedPosition != -1)
                    mAdapter.notifyItemChanged(mSelectedPosition!!, Any())
                mAdapter.notifyItemChanged(position, Any())

                mSelectedPosition = position
            }
            // With no listener set (or after the fragment is recreated), the tap only dismisses.
            dismiss()
            // The listener is called after dismiss, so it runs while the dialog is closing.
            mOnItemSelectListener?.onItemSelect(mSelectedPosition!!)
        }
    }

    /**
     * Must be called after onCreateView, because it reads the lateinit binding. The new adapter
     * reuses mList, so the current checked flags carry over, and the tap handler is attached to it
     * again.
     */
    fun setAdapter(adapter: BaseQuickAdapter<T, BaseViewHolder>) {
        // Delayed so the default adapter set in onViewCreated is replaced afterwards
        binding.rvList.postDelayed(Runnable {
            mAdapter = adapter
            setOnItemClickListener()
            mAdapter.setList(mList)
            binding.rvList.adapter = mAdapter
        }, 200)
    }

    fun setOnItemSelectListener(onItemSelectListener: OnItemSelectListener?) {
        mOnItemSelectListener = onItemSelectListener
    }

    fun setOnCloseClickListener(onClickListener: View.OnClickListener) {
        mOnCloseClickListener = onClickListener
    }

    fun show(manager: FragmentManager) {
        show(manager, "dialog")
    }

    fun isShowing(): Boolean {
        // False while no dialog exists, such as before onCreateDialog.
        return dialog != null && dialog!!.isShowing
    }

    override fun show(manager: FragmentManager, tag: String?) {
        try {
            val ft = manager.beginTransaction()
            ft.add(this, tag)
            // This allows showing after the host's state is saved, and an IllegalStateException
            // from the transaction is printed instead of thrown.
            ft.commitAllowingStateLoss()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

}
