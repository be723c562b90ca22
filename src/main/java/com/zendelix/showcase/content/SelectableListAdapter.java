/*
 * Keeps a set of selected item ids for a sectioned RecyclerView adapter and mirrors that set in a
 * support-library action mode whose title counts the selection. Every change to the set goes
 * through updateActionMode. It starts the mode through the fragment's navigation delegate on the
 * first selection and finishes it when the set empties. When the mode is destroyed for any reason,
 * the callback clears the set again. Selection works only when menu resources were passed in. The
 * nested CheckmarkDecoration reads the same set through isPositionSelected to paint highlights and
 * checkboxes, and SnippetTimestampComparator compares snippets by their last-modified value.
 */
package com.zendelix.showcase.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.format.FormattedText;
import com.zendelix.formatting.FormatterFactory;
import com.zendelix.framework.display.DisplayUtils;
import com.zendelix.framework.display.StringUtils2;
import com.zendelix.hohetauern.R;
import com.zendelix.sdk.objects.Identifiable;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.DeviceUtils;
import com.zendelix.showcase.framework.decoration.SectionedAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Adapter that supports selecting rows; while items are selected an action mode is shown.
 *
 * @param <T> The object type
 */
public abstract class SelectableListAdapter<T extends Identifiable> extends SectionedAdapter<T>
        implements ActionMode.Callback {

    private final Context context;
    private ActionMode actionMode;
    private boolean selectionEnabled;

    /**
     * Ids rather than objects are stored, so a row stays selected when its object is replaced by
     * another with the same id; rows are found again through indexOfId.
     */
    private Set<String> selectedIds;
    /**
     * Menus inflated into the action mode; a null or empty array also switches selection off in
     * setSelected.
     */
    private int[] menuResIds;

    private com.zendelix.sdk.OAX oax;
    private FormatterFactory sdkHelper;

    /**
     * Starts the action mode; taken from the fragment once, at construction.
     */
    private final BaseFragment.NavigationDelegate actionModeStarter;

    public SelectableListAdapter(final BaseFragment fragment, final int[] menuResId) {
        super(fragment);

        context = fragment.requireContext();
        actionModeStarter = fragment.getNavigationDelegate();
        selectionEnabled = false;
        selectedIds = new HashSet<>();
        menuResIds = menuResId;
    }

    /**
     * Update the action menu.
     */
    private void updateActionMode() {

        // A non-empty selection needs a running mode and a fresh title.
        if (!selectedIds.isEmpty()) {

            if (actionMode == null) {

                // The first selection starts the mode and rebinds every row, so bindings that
                // check isActionModeActive see the new state.
                actionMode = actionModeStarter.startActionMode(this);
                notifyDataSetChanged();
            }

            // The title is the quantity string for the count; for example, three selected ids pick
            // the plural form for 3.
            actionMode.setTitle(FormattedText.ofQuantity(context, R.plurals.entry_quantity, selectedIds.size()).getText());

        } else if (actionMode != null) {

            // Finishing the mode makes the framework call onDestroyActionMode, which also clears
            // the set and nulls the field; nulling it here keeps the field correct right away.
            actionMode.finish();
            actionMode = null;
        }
    }

    /**
     * @return true if the action mode is visible / active
     */
    public boolean isActionModeActive() {
        return actionMode != null;
    }

    /**
     * @param object The object
     * @return {@code true} if the object is selected
     */
    protected boolean isSelected(final T object) {

        // A null object counts as unselected.
        return (object != null) && (selectedIds.contains(object.getId()));
    }

    /**
     * @param position The index
     * @return {@code true} if the object is selected
     */
    protected boolean isPositionSelected(final int position) {

        return isSelected(getItem(position));
    }

    /**
     * Set a element selected or unselected.
     *
     * @param object   The element to be selected;
     * @param selected If <code>true</code>, the element will be selected, otherwise it's just removed from the selection
     * @return {@code true} if selection is supported by this adapter, otherwise {@code false}
     */
    protected boolean setSelected(final T object, final boolean selected) {

        // Without menu resources selection is unsupported, and the set stays unchanged.
        if ((menuResIds == null) || (menuResIds.length == 0)) {
            return false;
        }

        if (selected) {
            selectedIds.add(object.getId());
        } else {
            selectedIds.remove(object.getId());
        }

        // The action mode is updated before the row is rebound, so the row sees the new mode
        // state; the first selection rebinds all rows and then this row again.
        updateActionMode();

        notifyItemChanged(indexOfId(object.getId()));

        return true;
    }

    /**
     * Clear the selection
     */
    public void clearSelection() {
        // Emptying the set makes updateActionMode finish a running mode; the rows are then rebound
        // in onDestroyActionMode.
        selectedIds.clear();

        updateActionMode();
    }

    /**
     * @return A list of all selected objects.
     */
    public List<T> getSelectedItems() {

        List<T> selection = new ArrayList<>();

        // Each id is mapped back to its current item; null results are dropped by removeNulls, so
        // the list can be shorter than the set.
        for (String id : selectedIds) {

            selection.add(getItem(indexOfId(id)));
        }

        CollectionUtils.removeNulls(selection);

        return selection;
    }

    /**
     * Save the list of selected items for later restoring.
     *
     * @param state A new Bundle or Outstate
     */
    public void saveSelectionState(final Bundle state) {

        // Nothing is stored for an empty selection, so a later restore finds no key and keeps the
        // current set.
        if (!selectedIds.isEmpty()) {

            state.putStringArray("selected_item_ids", selectedIds.toArray(new String[0]));
        }
    }

    /**
     * Restore the selection menu state from the saved Bundle.
     *
     * @param savedInstanceState The bundle you got back
     */
    public void restoreSelectionState(final Bundle savedInstanceState) {

        String[] selectedIdsArray = savedInstanceState.getStringArray("selected_item_ids");

        // Bundle.getStringArray gives null when the key is missing; otherwise the saved array
        // replaces the whole set.
        if (selectedIdsArray != null) {

            selectedIds.clear();
            selectedIds.addAll(Arrays.asList(selectedIdsArray));
        }

        // All rows rebind, and updateActionMode starts the mode again when restored ids are
        // present.
        notifyDataSetChanged();

        updateActionMode();
    }

    /**
     * @return {@code true} if selection is enabled.
     */
    public boolean isSelectionEnabled() {
        return selectionEnabled;
    }

    public com.zendelix.sdk.OAX getOax() {
        return oax;
    }

    public FormatterFactory getSdkHelper() {
        return sdkHelper;
    }

    private static boolean matchesId(final String id, final Identifiable identifiable) {
        return identifiable.getId().equals(id);
    }

    public int indexOfId(final String id) {
        // Linear scan over getItems that returns -1 when no item has the id; for example, ids [a,
        // b, c] and "b" give 1.
        for (int i = 0; i < getItems().size(); i++) if (matchesId(id, getItems().get(i))) return i;
        return -1;
    }

    /**
     * Set the corresponding SDK.
     */
    public void setOax(final com.zendelix.sdk.OAX oax) {

        this.oax = oax;
        // sdkHelper stays null until this is called, and getSdkHelper depends on it.
        sdkHelper = FormatterFactory.of(oax.getContext());
    }

    /**
     * Enable or disable selection for adapter.
     */
    public void setSelectionEnabled(final boolean selectionEnabled) {

        // Rows rebind only on a real change, so repeated calls with the same value do nothing.
        boolean changed = (selectionEnabled != this.selectionEnabled);
        this.selectionEnabled = selectionEnabled;

        if (changed) {

            notifyDataSetChanged();
        }
    }

    // Action mode callbacks

    @Override
    public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {

        // Every listed menu resource is inflated into the same menu, so their items appear
        // together.
        if (menuResIds != null) {

            for (int menuResId : menuResIds) {

                mode.getMenuInflater().inflate(menuResId, menu);
            }
        }

        // Returning true lets the action mode start.
        return true;
    }

    @Override
    public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
        // Returning false tells the framework the menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
        // Returning false leaves the click unhandled here.
        return false;
    }

    @Override
    public void onDestroyActionMode(final ActionMode mode) {

        // This runs however the mode ends, including when the user closes it, so the selection
        // never outlives the mode.
        selectedIds.clear();

        actionMode = null;

        // Every row rebinds to drop its selected state.
        notifyDataSetChanged();
    }

    /**
     * Draws a highlight behind selected rows and checkbox icons over the rows.
     */
    public static class CheckmarkDecoration extends RecyclerView.ItemDecoration {

        private Bitmap checkedIcon;
        private Bitmap uncheckedIcon;
        private Paint paint;
        private int checkedColor;
        private int iconPadding;

        public CheckmarkDecoration(final Context context) {

            // Both bitmaps are decoded once here and reused on every draw.
            checkedIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_checked_checkbox);
            uncheckedIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_unchecked_checkbox);
            paint = new Paint();
            paint.setAntiAlias(true);

            checkedColor = ContextCompat.getColor(context, R.color.oa_darker_gray);
            // Inset of the checkbox from the row's top and right edges.
            iconPadding = DisplayUtils.dpToPxInt(context, 8.0f);
        }

        @Override
        public void onDraw(final Canvas c, final RecyclerView parent, final RecyclerView.State state) {

            super.onDraw(c, parent, state);

            // Only adapters of this type carry a selection; other adapters get no highlight.
            if (parent.getAdapter() instanceof SelectableListAdapter) {

                SelectableListAdapter adapter = (SelectableListAdapter) parent.getAdapter();
                int childCount = parent.getChildCount();

                for (int i = 0; i < childCount; i++) {

                    View child = parent.getChildAt(i);
                    int index = parent.getChildViewHolder(child).getAdapterPosition();

                    if (adapter.isPositionSelected(index)) {
                        paint.setColor(checkedColor);
                        // The filter is cleared because onDrawOver may have left a tint on the
                        // shared paint, which would recolor the highlight.
                        paint.setColorFilter(null);
                        // Drawn in onDraw, so the highlight sits behind the row's own content.
                        c.drawRect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom(), paint);
                    }
                }
            }
        }

        @Override
        public void onDrawOver(final Canvas c, final RecyclerView parent, final RecyclerView.State state) {

            super.onDrawOver(c, parent, state);

            if (parent.getAdapter() instanceof SelectableListAdapter) {

                SelectableListAdapter adapter = (SelectableListAdapter) parent.getAdapter();
                int childCount = parent.getChildCount();

                for (int i = 0; i < childCount; i++) {

                    View child = parent.getChildAt(i);
                    RecyclerView.ViewHolder holder = parent.getChildViewHolder(child);

                    // With customer colors the icons are tinted with SRC_IN, which keeps their
                    // shape and replaces their color.
                    if (DeviceUtils.useCustomerColors(parent.getContext())) {
                        paint.setColorFilter(
                                new PorterDuffColorFilter(
                                        ContextCompat.getColor(parent.getContext(), R.color.customer_colors__group_b),
                                        PorterDuff.Mode.SRC_IN));
                    }

                    // Top-right placement, with the checked icon's width used for both icons; for
                    // example, a right edge of 1080, an icon width of 48 and a padding of 24 give
                    // x = 1008 and y = top + 24.
                    int x = child.getRight() - checkedIcon.getWidth() - iconPadding;
                    int y = child.getTop() + iconPadding;

                    // Selected rows get a checked box; other rows get an empty box only while
                    // something is selected, so no boxes show without a selection.
                    if (adapter.isPositionSelected(holder.getAdapterPosition())) {
                        c.drawBitmap(checkedIcon, x, y, paint);
                    } else if (adapter.getSelectedItems().size() > 0) {
                        c.drawBitmap(uncheckedIcon, x, y, paint);
                    }

                }
            }
        }
    }

    /**
     * Compares snippets by their last modification time.
     */
    public static class SnippetTimestampComparator<V extends OoiSnippet> implements ItemComparator<V> {

        @Override
        public boolean hasSameTimestamp(final V this_, final V that) {

            // Each side's chain of snippet, meta and timestamp is null-checked; a missing link
            // turns that side into null before both last-modified values go to
            // StringUtils2.isEqual.
            return StringUtils2.isEqual(
                    this_ == null || this_.getMeta() == null || this_.getMeta().getTimestamp() == null ? null : this_.getMeta()
                            .getTimestamp()
                            .getLastModifiedAt(),
                    that == null || that.getMeta() == null || that.getMeta().getTimestamp() == null ? null : that.getMeta()
                            .getTimestamp()
                            .getLastModifiedAt());
        }
    }
}
