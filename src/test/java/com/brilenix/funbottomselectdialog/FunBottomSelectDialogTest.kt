/*
 * Robolectric tests that drive FunBottomSelectDialog inside a real FragmentActivity and check what
 * the user sees and what gets reported back. Each test builds the dialog with newInstance and
 * installs a listener that stores the tapped position in picked. It then shows the dialog and
 * idles the main looper so the view and its rows exist. Helpers find the RecyclerView and its rows
 * by id and check each row's text colour and check-mark visibility. The items list is shared
 * within a test, so flags set by one dialog are still there when a later dialog is shown from the
 * same list.
 */
package com.brilenix.funbottomselectdialog

import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.material.bottomsheet.BottomSheetBehavior
import java.io.Serializable
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FunBottomSelectDialogTest {

    /**
     * Minimal ISelection whose checked flag the dialog writes and the tests read back.
     */
    class Item(private val title: String) : ISelection, Serializable {
        override var isItemChecked = false
        override fun getItemTitle() = title
    }

    /**
     * setup() takes the activity through create, start and resume, so its fragment manager can
     * show dialogs.
     */
    private val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
    private val items = arrayListOf(Item("a"), Item("b"), Item("c"))
    private var picked: Int? = null

    /**
     * Runs posted main-looper tasks; with ms above zero it also advances the clock, so delayed
     * posts such as the adapter swap run too.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun show(list: List<Item>?, position: Int) =
        FunBottomSelectDialog.newInstance("Pick one", list, position).apply {
            setOnItemSelectListener(object : FunBottomSelectDialog.OnItemSelectListener {
                override fun onItemSelect(position: Int) {
                    picked = position
                }
            })
            show(controller.get().supportFragmentManager)
            idle()
        }

    private fun FunBottomSelectDialog<*>.list() = view!!.findViewById<RecyclerView>(R.id.rvList)

    /**
     * findViewHolderForAdapterPosition gives null for rows that are not laid out, so the !! makes
     * such a test fail here.
     */
    private fun FunBottomSelectDialog<*>.row(i: Int) = list().findViewHolderForAdapterPosition(i)!!.itemView

    /**
     * Row count must equal the number of flags, so passing no flags asserts an empty list; checked
     * rows need colour 0xFF406BF7 and a VISIBLE mark, others 0xFF666666 and GONE.
     */
    private fun FunBottomSelectDialog<*>.assertChecked(vararg checked: Boolean) {
        assertEquals(checked.size, list().adapter!!.itemCount)
        checked.forEachIndexed { i, on ->
            assertEquals(if (on) 0xFF406BF7.toInt() else 0xFF666666.toInt(),
                row(i).findViewById<TextView>(R.id.tvItemTitle).currentTextColor)
            assertEquals(if (on) View.VISIBLE else View.GONE, row(i).findViewById<View>(R.id.ivItemChecked).visibility)
        }
    }

    @Test
    fun showsTitleAndRowsWithThePositionChecked() {
        val dialog = show(items, 1)
        assertTrue(dialog.isShowing())
        assertEquals("Pick one", dialog.view!!.findViewById<TextView>(R.id.tvTitle).text)
        assertEquals("c", dialog.row(2).findViewById<TextView>(R.id.tvItemTitle).text)
        dialog.assertChecked(false, true, false)
    }

    @Test
    fun tapOnRowChecksItReportsItAndDismisses() {
        val dialog = show(items, 0)
        dialog.row(2).performClick()
        idle()
        assertEquals(2, picked)
        assertFalse(dialog.isShowing())
        // The tap on row 2 set its flag and cleared the flag of row 0, which had started checked.
        assertEquals(listOf(false, false, true), items.map { it.isItemChecked })
        val again = show(items, 1)
        // Rows are marked from the position passed in, not from the flags left over: item 2 is
        // still flagged, yet only row 1 shows as checked.
        again.assertChecked(false, true, false)
        again.setOnItemSelectListener(null)
        // With no listener, a tap still dismisses the dialog.
        again.row(0).performClick()
        idle()
        assertFalse(again.isShowing())
    }

    @Test
    fun closeCallsItsListenerAndDismissesWithoutPick() {
        val dialog = show(items, 0)
        var closed = false
        dialog.setOnCloseClickListener { closed = true }
        dialog.view!!.findViewById<View>(R.id.ivClose).performClick()
        idle()
        assertTrue(closed)
        assertFalse(dialog.isShowing())
        // Closing never calls onItemSelect, so picked stays null.
        assertEquals(null, picked)
    }

    @Test
    fun setAdapterPutsTheCallersAdapterOnTheListAfter200ms() {
        @Suppress("UNCHECKED_CAST")
        val dialog = show(items, 0) as FunBottomSelectDialog<Item>
        val adapter = object : BaseQuickAdapter<Item, BaseViewHolder>(R.layout.fbsd_item_selection_list) {
            override fun convert(holder: BaseViewHolder, item: Item) {
                holder.setText(R.id.tvItemTitle, "custom " + item.getItemTitle())
            }
        }
        dialog.setAdapter(adapter)
        // The 300 ms wait is longer than the delay the test name gives, so the new adapter is in
        // place before the asserts run.
        idle(300)
        assertSame(adapter, dialog.list().adapter)
        assertEquals("custom b", dialog.row(1).findViewById<TextView>(R.id.tvItemTitle).text)
        dialog.row(1).performClick()
        // Taps on rows of the caller's adapter still reach the item-select listener.
        assertEquals(1, picked)
    }

    @Test
    fun shownSheetIsNotHideable() {
        // design_bottom_sheet is the Material container that holds the dialog content; isHideable
        // false means the sheet cannot be dragged away.
        val sheet = show(items, 0).dialog!!.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
        assertFalse(BottomSheetBehavior.from(sheet).isHideable)
    }

    @Test
    fun showWorksAfterTheActivitySavedItsState() {
        controller.saveInstanceState(Bundle())
        val dialog = show(items, 0)
        // Even with the state saved, the dialog must be found under the tag "dialog".
        assertSame(dialog, controller.get().supportFragmentManager.findFragmentByTag("dialog"))
    }

    @Test
    fun noRowIsCheckedForMinusOneOrAPositionPastTheEndAndANullListHasNoRows() {
        show(items, -1).assertChecked(false, false, false)
        val pastEnd = show(items, 3)
        pastEnd.assertChecked(false, false, false)
        // With no row checked, a tap still reports its own position.
        pastEnd.row(0).performClick()
        assertEquals(0, picked)
        // A null list gives an adapter with zero rows.
        show(null, 0).assertChecked()
    }

    @Test
    fun tapOnTheCheckedRowReportsItsPosition() {
        show(items, 1).row(1).performClick()
        assertEquals(1, picked)
        assertTrue(items[1].isItemChecked)
    }
}
