/*
 * Shows a menu resource, named by the menu attribute, as a vertical list of clickable text rows,
 * one per item, each with the item's id as its view id. Titles, icons and visibility are copied
 * from the items by updateItemViews, which runs on attach and on every invalidate call, so changed
 * items show after invalidate. A click finds the item through the row's id and passes it to the
 * listener set by setOnNavigationItemSelectedListener.
 */
package com.zendelix.showcase.framework.navigation;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.navigation.NavigationView;
import com.zendelix.framework.display.DisplayUtils;
import com.zendelix.skyline.R;

public class MenuLayout extends LinearLayout implements View.OnClickListener
{

    private NavigationView.OnNavigationItemSelectedListener navigationItemSelectedListener;

    /**
     * Stays null when there are no attributes or no menu resource; then no rows are added and
     * findMenuItem returns null.
     */
    private Menu menu;

    public MenuLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        inflateMenu(context, attrs);
    }

    private void inflateMenu(Context context, AttributeSet attrs)
    {
        if (attrs != null)
        {
            TypedArray ta = getContext().obtainStyledAttributes(attrs, new int[]{R.attr.menu});
            // Index 0 is the only attribute requested; 0 means the attribute was not set.
            int menuResource = ta.getResourceId(0, 0);
            ta.recycle();

            if (menuResource != 0)
            {
                menu = new PopupMenuBuilder(context).setMenuResource(menuResource).getMenu();

                TypedValue typedValue = new TypedValue();
                // Resolved once; each row uses the resolved resource as its background for touch
                // feedback.
                context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);

                for (int n = 0; n < menu.size(); ++n)
                {
                    MenuItem menuItem = menu.getItem(n);

                    TextView view = new TextView(context);
                    view.setTextColor(ContextCompat.getColor(context, com.zendelix.hohetauern.R.color.oa_black));
                    view.setCompoundDrawablePadding(DisplayUtils.dpToPxInt(context, 32));

                    int padding = DisplayUtils.dpToPxInt(context, 16);
                    view.setPaddingRelative(padding, padding, padding, padding);
                    view.setGravity(Gravity.CENTER_VERTICAL);
                    // The id ties the row to its item; findMenuItem relies on it.
                    view.setId(menuItem.getItemId());
                    view.setBackgroundResource(typedValue.resourceId);
                    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    Typeface typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
                    if (typeface != null)
                    {
                        view.setTypeface(typeface, Typeface.NORMAL);
                    }

                    Drawable drawable = menuItem.getIcon();
                    if (drawable != null)
                    {
                        // Titles are not set here; text and icon with intrinsic bounds are applied
                        // by updateItemViews once the layout attaches.
                        view.setCompoundDrawablesRelative(drawable, null, null, null);
                    }

                    view.setOnClickListener(this);

                    addView(view, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                }
            }
        }
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        updateItemViews();
    }

    @Override
    public void invalidate()
    {
        // Rows are refreshed before the redraw; only the child views are invalidated, so this does
        // not call itself.
        updateItemViews();
        super.invalidate();
    }

    private void updateItemViews()
    {
        for (int i = 0; i < getChildCount(); ++i)
        {
            // Every child is cast to TextView, so only the rows built in inflateMenu may be added.
            TextView view = (TextView) getChildAt(i);

            if (view != null)
            {
                MenuItem item = findMenuItem(view);
                if (item != null && item.isVisible() && item.isEnabled())
                {
                    view.setVisibility(VISIBLE);

                    view.setText(item.getTitle());

                    Drawable icon = item.getIcon();
                    view.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);

                    view.invalidate();
                }
                else
                {
                    // Hidden or disabled items are collapsed with GONE, so they take no space in
                    // the list.
                    view.setVisibility(GONE);
                }
            }
        }
    }

    public Menu getMenu()
    {
        return menu;
    }

    public void setOnNavigationItemSelectedListener(NavigationView.OnNavigationItemSelectedListener listener)
    {
        navigationItemSelectedListener = listener;
    }

    @Override
    public void onClick(View view)
    {
        if (navigationItemSelectedListener != null)
        {
            MenuItem item = findMenuItem(view);
            if (item != null)
            {
                navigationItemSelectedListener.onNavigationItemSelected(item);
            }
        }
    }

    private MenuItem findMenuItem(View view)
    {
        return menu != null ? menu.findItem(view.getId()) : null;
    }
}
