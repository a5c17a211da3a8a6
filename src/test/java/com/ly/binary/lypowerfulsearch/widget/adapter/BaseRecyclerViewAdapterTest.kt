/*
 * Checks that BaseRecyclerViewAdapter passes list edits through to its data, leaves the list
 * unchanged on out-of-range, absent or null input, and reports appends to observers as insertions
 * at the end.
 */
package com.ly.binary.lypowerfulsearch.widget.adapter

import android.support.v7.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BaseRecyclerViewAdapterTest {
    private val adapter = BaseRecyclerViewAdapter<Any>()

    private fun items() = (0 until adapter.itemCount).map { adapter.getItem(it) }

    @Test
    fun listCallsChangeTheData() {
        adapter.setItems(listOf("a", 1, "b"))
        adapter.appendItem(2)
        adapter.appendItems(listOf("c"))
        adapter.insertItem("first", 0)
        adapter.insertItems(listOf(3, 4), 2)
        // Trace: setItems gives [a, 1, b], the appends give [a, 1, b, 2, c], inserting first at 0
        // puts it ahead, and inserting 3, 4 at index 2 gives the asserted list.
        assertEquals(listOf("first", "a", 3, 4, 1, "b", 2, "c"), items())
        adapter.update(1, "A")
        adapter.swap(0, 7)
        adapter.removeItem(4)
        adapter.removeItemAt(1)
        // update(1, "A") replaces a. swap(0, 7) exchanges first and c. removeItem(4) removes the
        // value 4, not position 4, and removeItemAt(1) then drops A, which gives this list.
        assertEquals(listOf("c", 3, 1, "b", 2, "first"), items())
        assertEquals(listOf("c", "b", "first"), adapter.getItems(String::class.java))
        // Integer::class.java is the boxed class, which matches the boxed ints the list holds, so
        // the first Integer found is 3 at index 1.
        assertEquals(1, adapter.indexOfFirst(Integer::class.java))
        adapter.removeItemsMute(Integer::class.java)
        assertEquals(listOf("c", "b", "first"), items())
        adapter.clear()
        assertEquals(0, adapter.itemCount)
    }

    @Test
    fun edgeCasesLeaveTheListAlone() {
        adapter.setItems(listOf("a", "b", "c"))
        // Index 9 is past the end of the three items, so nothing is inserted. Removing an absent
        // item and updating with null leave the list as it was.
        adapter.insertItem("x", 9)
        adapter.removeItem("absent")
        adapter.update(0, null)
        assertEquals(-1, adapter.indexOf("absent"))
        assertEquals(-1, adapter.indexOfFirst(Integer::class.java))
        assertEquals(listOf("a", "b", "c"), items())
        // The call asks for five items from index 1, but only two remain, so it removes b and c
        // and stops at the end.
        adapter.removeItems(1, 5)
        assertEquals(listOf("a"), items())
        adapter.setItems(null)
        assertEquals(0, adapter.itemCount)
    }

    @Test
    fun appendsAreNotifiedAsInsertions() {
        val notified = mutableListOf<String>()
        adapter.setItems(listOf("a"))
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeChanged(start: Int, count: Int) { notified += "changed $start $count" }
            override fun onItemRangeInserted(start: Int, count: Int) { notified += "inserted $start $count" }
        })
        adapter.appendItem("b")
        adapter.appendItems(listOf("c", "d"))
        // appendItem reports one insertion at the old size of 1, appendItems reports two at
        // position 2, and neither reports a change.
        assertEquals(listOf("inserted 1 1", "inserted 2 2"), notified)
    }
}
