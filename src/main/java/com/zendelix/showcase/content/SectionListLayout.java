/*
 * Vertical list built up through protected add methods for selection buttons, section headers and
 * dividers, where each button and header is appended at the end in call order. It starts hidden
 * outside the layout editor, and none of its methods change that. The convenience methods resolve
 * string resources and pass sentinel values down to addStyledButtonWithQuantity, where -1 means no
 * quantity and 0 means no text style.
 */
package com.zendelix.showcase.content;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.StringRes;
import androidx.annotation.StyleRes;
import androidx.core.content.ContextCompat;

import com.zendelix.format.FormattedText;
import com.zendelix.framework.display.DisplayUtils;
import com.zendelix.framework.views.SelectionButton;
import com.zendelix.hohetauern.R;
import com.zendelix.showcase.framework.membership.ViewUtilsKt;

public class SectionListLayout extends LinearLayout {

	public SectionListLayout(Context context, AttributeSet attrs) {
		super( context, attrs );

		initViews( context, attrs );
	}

	private void initViews(Context context, AttributeSet attrs) {
		setOrientation( VERTICAL );

		if( ! isInEditMode() ) {
			setVisibility( GONE );
		}
	}

	protected SelectionButton addButtonForResource( @StringRes int textRes ) {
		return addButton( getContext().getString( textRes ) );
	}

	protected SelectionButton addButtonForResourceWithQuantity( @StringRes int textRes, int quantity ) {
		return addButtonWithQuantity( getContext().getString( textRes ), quantity );
	}

	protected SelectionButton addButton( String text ) {
		return addButtonWithQuantity( text, -1 );
	}

	protected SelectionButton addStyledButtonForResource( @StringRes int textRes, @StyleRes int textStye ) {
		return addStyledButtonWithQuantity( getContext().getString( textRes ), -1, textStye );
	}

	protected SelectionButton addButtonWithQuantity( String text, int quantity ) {
		return addStyledButtonWithQuantity( text, quantity, 0 );
	}

	protected SelectionButton addStyledButtonWithQuantity( String text, int quantity, @StyleRes int textStyle ) {
		SelectionButton button = new SelectionButton( getContext() );
		button.setText( text );
		button.setDividerColor( new ColorDrawable( ContextCompat.getColor( getContext(), R.color.oa_gray_divider ) ) );

		// Example: quantity 3 sets "3" as secondary text together with the entry_quantity plural
		// text for 3. A real count of -1 cannot be shown, because -1 means none.
		if( quantity != -1 ) {
			button.setSecondaryText( Integer.toString( quantity ), FormattedText.ofQuantity( getContext(), R.plurals.entry_quantity, quantity ).getText() );
		}

		// 0 is not a valid style resource, so it marks no override, and the button keeps its
		// default secondary text look.
		if( textStyle != 0 ) {
			button.setSecondaryTextAppearance( textStyle, Gravity.CENTER_VERTICAL );
		}

		// Inserting at getChildCount() appends, so buttons stay in the order they were added.
		addView( button, getChildCount(), new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );

		return button;
	}

	@SuppressWarnings("SameParameterValue")
	protected void addHeaderForResource( @StringRes int textRes, boolean addSpacer, boolean addDivider ) {
		addHeader( getContext().getString( textRes ), addSpacer, addDivider );
	}

	protected void addHeader( String text, boolean addSpacer, boolean addDivider ) {
		if( addSpacer ) {
			// The spacer is a 26dp block in the header's own background color, inserted before the
			// header so that sections are separated by a band rather than a line.
			addDividerAt( R.color.oa_gray_background, getChildCount(), 26 );
		}

		TextView header = new TextView( getContext() );
		header.setText( text );
		// Size in sp, so it follows the user's font scale.
		header.setTextSize( TypedValue.COMPLEX_UNIT_SP, 20 );

		// The dp values are converted to pixels for this display before use.
		int horizontalPadding = DisplayUtils.dpToPxInt( getContext(), 16 );
		int verticalPadding = DisplayUtils.dpToPxInt( getContext(), 6 );
		header.setPadding( horizontalPadding, verticalPadding, horizontalPadding, verticalPadding );

		ViewUtilsKt.setSemiBold( header );

		header.setBackgroundColor( ContextCompat.getColor( getContext(), R.color.oa_gray_background ) );
		addView( header, getChildCount(), new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );

		if( addDivider ) {
			// Added after the header is in place, so getChildCount() here puts the 1dp divider
			// directly below it.
			addDivider( getChildCount() );
		}
	}

	protected void addDivider( int position ) {
		addDividerAt( R.color.oa_gray_divider, position, 1 );
	}

	protected void addDividerAt( @ColorRes int colorRes, int position, int heightInDp ) {
		View divider = new View( getContext() );
		divider.setBackgroundColor( ContextCompat.getColor( getContext(), colorRes ) );
		// -1 appends to the end; any other value is used as the child index, which must lie
		// between 0 and the current child count.
		if( position == -1 ) {
			addView( divider, new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPxInt( getContext(), heightInDp ) ) );
		}
		else {
			addView( divider, position, new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPxInt( getContext(), heightInDp ) ) );
		}
	}

}
