/*
 * Drives a SelectionOption fragment in a Robolectric host activity by clicking its rows. Each test
 * checks the picker's selected items and the id lists that the host's listener received. Each test
 * gets a fresh host and picker from picker(). That helper commits the fragment before it hands
 * over the two-level tree. Rows are found by position in the picker's first child list.
 */
package com.zendelix.showcase.framework

import android.os.Bundle
import android.view.ViewGroup
import android.widget.CheckedTextView
import androidx.appcompat.app.AppCompatActivity
import com.zendelix.showcase.framework.SelectionOption.SelectionItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The tree picker of the category and attribute pages: what a tap selects, and what the host hears. */
@RunWith(RobolectricTestRunner::class)
class SelectionOptionTest {

    class HostActivity : AppCompatActivity(), SelectionOption.Listener {
        /**
         * One entry per onChildSelectionChanged call, each the ids of the full selection at that
         * moment, in the order they came.
         */
        val heard = mutableListOf<List<String?>>()

        override fun onCreate(savedInstanceState: Bundle?) {
            // The theme is set before super.onCreate, so views inflated afterwards resolve
            // MaterialComponents attributes.
            setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar)
            super.onCreate(savedInstanceState)
        }

        override fun onChildSelectionChanged(item: SelectionItem, isSelectable: Boolean, selectedItems: List<SelectionItem>) {
            heard.add(selectedItems.map { it.id })
        }
    }

    /**
     * Two parents, each with one child, so the rows run parent then child and get indices 0 to 3.
     */
    private fun tree() = listOf(
        SelectionItem("Hiking", "hiking", null, -1, listOf(SelectionItem("Hut tour", "hut_tour", null, -1, null))),
        SelectionItem("Biking", "biking", null, -1, listOf(SelectionItem("Gravel", "gravel", null, -1, null)))
    )

    private fun picker(singleSelect: Boolean, disableCrossSubSelection: Boolean): Pair<HostActivity, SelectionOption> {
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val picker = SelectionOption.newInstance(singleSelect, false, false, false, disableCrossSubSelection)
        // commitNow creates the fragment's view synchronously, so setItems and requireView below
        // find it in place.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, picker).commitNow()
        picker.setItems(tree())
        return activity to picker
    }

    /** The rows in tree order: Hiking, Hut tour, Biking, Gravel. */
    private fun rows(picker: SelectionOption): List<CheckedTextView> {
        // Relies on the picker's root having the row list as its first child, with every row a
        // CheckedTextView.
        val list = (picker.requireView() as ViewGroup).getChildAt(0) as ViewGroup
        return (0 until list.childCount).map { list.getChildAt(it) as CheckedTextView }
    }

    @Test
    fun tapsToggleItemsAndTheHostHearsTheSelection() {
        val (activity, picker) = picker(singleSelect = false, disableCrossSubSelection = false)
        assertEquals(listOf("Hiking", "Hut tour", "Biking", "Gravel"), rows(picker).map { it.text.toString() })

        rows(picker)[1].performClick()
        // Hut tour and Gravel sit under different parents, and both stay selected because
        // cross-sub-selection is allowed here.
        rows(picker)[3].performClick()
        assertEquals(listOf("hut_tour", "gravel"), picker.getSelectedItems().map { it.id })
        assertTrue(rows(picker)[1].isChecked)

        rows(picker)[3].performClick()
        // One notification per tap. Tapping Gravel again unchecks it, so heard runs [hut_tour],
        // then [hut_tour, gravel], then [hut_tour].
        assertEquals(listOf(listOf("hut_tour"), listOf("hut_tour", "gravel"), listOf("hut_tour")), activity.heard)
        picker.reset()
        assertTrue(picker.getSelectedItems().isEmpty())
    }

    @Test
    fun singleSelectKeepsOneItemAndCrossSubSelectionKeepsOneGroup() {
        val (_, single) = picker(singleSelect = true, disableCrossSubSelection = false)
        rows(single)[1].performClick()
        // With single select, tapping Biking after Hut tour replaces the selection, and a parent
        // row can itself be selected.
        rows(single)[2].performClick()
        assertEquals(listOf("biking"), single.getSelectedItems().map { it.id })

        val (_, grouped) = picker(singleSelect = false, disableCrossSubSelection = true)
        rows(grouped)[0].performClick()
        rows(grouped)[1].performClick()
        // A parent and its own child may be selected together.
        assertEquals(listOf("hiking", "hut_tour"), grouped.getSelectedItems().map { it.id })
        // Gravel lies under Biking, so choosing it clears the whole Hiking group and leaves only
        // gravel.
        rows(grouped)[3].performClick()
        assertEquals(listOf("gravel"), grouped.getSelectedItems().map { it.id })
    }
}
