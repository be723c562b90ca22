/*
 * Text block that can show a 'read more' button under a description that may be truncated, and
 * copies the text to the clipboard on long press. The line limit comes from the android:maxLines
 * XML attribute and defaults to unlimited. setReadMoreListener stores two flags and then decides
 * visibility: hidden when writtenByHuman is true, shown when longText is true, and otherwise shown
 * only if the laid-out text turns out to be cut off.
 */
package com.zendelix.showcase.content;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.hohetauern.R;
import com.zendelix.sdk.utils.StringUtils;
import com.zendelix.showcase.framework.TextViewUtils;

public class DescriptionTextView extends ConstraintLayout {

	private Button readMoreButton;
	private TextView descriptionText;

	private boolean readMoreEnabled;
	private boolean readMoreHidden;

	public DescriptionTextView(Context context, AttributeSet attrs) {
		super( context, attrs );

		initViews( context, attrs );
	}

	private void initViews(Context context, AttributeSet attrs) {
		inflate( context, R.layout.view_description_text, this );

		descriptionText = findViewById( R.id.description_text );
		readMoreButton = findViewById( R.id.description_button_read_more );

		if( ! isInEditMode() ) {
			readMoreButton.setVisibility( GONE );
		}

		if( attrs != null ) {
			TypedArray customArray = context.obtainStyledAttributes( attrs, new int[]{android.R.attr.maxLines} );
			// Index 0 refers to maxLines, the only attribute requested, and the default means no
			// limit.
			int maxLines = customArray.getInt( 0, Integer.MAX_VALUE );
			descriptionText.setMaxLines( maxLines );
			customArray.recycle();
		}
		else {
			descriptionText.setMaxLines( Integer.MAX_VALUE );
		}

		descriptionText.setOnLongClickListener( view -> copyTextOnLongClick( context, view ) );

		readMoreEnabled = false;
	}

	private boolean copyTextOnLongClick( Context context, View view ) {
		StringUtils.copyToClipboardAndShowToast( context, descriptionText.getText().toString() );

		// Returning true consumes the long press, so no further long-click handling follows.
		return true;
	}

	public void setMaxLines( int maxLines ) {
		if( descriptionText != null ) {
			descriptionText.setMaxLines( maxLines );
		}
	}

	public void setText( CharSequence text ) {
		if( descriptionText != null ) {
			descriptionText.setText( text );
		}
	}

	public CharSequence getText() {
		return descriptionText != null ? descriptionText.getText() : null;
	}

	public void applyTextStyle() {
		if( descriptionText != null ) {
			TextViewUtils.enableLinks( descriptionText );
		}
	}

	public void setReadMoreListener( OnClickListener clickListener, boolean longText, boolean writtenByHuman ) {
		// readMoreHidden wins over readMoreEnabled in updateReadMoreVisibility, so writtenByHuman
		// true hides the button even for long text.
		this.readMoreEnabled = longText;
		this.readMoreHidden = writtenByHuman;

		if( readMoreButton != null ) {
			readMoreButton.setOnClickListener( clickListener );

			updateReadMoreVisibility();
		}
	}

	private void updateReadMoreVisibility() {
		if( readMoreHidden ) {
			readMoreButton.setVisibility( GONE );
		}
		else if( readMoreEnabled ) {
			readMoreButton.setVisibility( VISIBLE );
		}
		else {
			// Check for text not fitting into view
			descriptionText.post( this::checkEllipsis );
		}
	}

	/**
	 * Check the text for lines that have been ellipsized and show the 'read more' button.
	 */
	private void checkEllipsis() {
		if( descriptionText == null ) {
			return;
		}

		Layout layout = descriptionText.getLayout();
		// With no layout yet, the button keeps its current visibility.
		if( layout == null ) {
			return;
		}

		int lines = layout.getLineCount();
		int maxLines = descriptionText.getMaxLines();

		// Example: maxLines 3 with a layout of 5 lines counts as cut off at once; otherwise any
		// line with ellipsized characters does.
		boolean textIsEllipsized = lines > maxLines;
		for( int i = 0; i < lines; i++ ) {
			int ellipsisCount = layout.getEllipsisCount( i );
			if( ellipsisCount > 0 ) {
				textIsEllipsized = true;
				break;
			}
		}

		readMoreButton.setVisibility( textIsEllipsized ? VISIBLE : GONE );
	}

}
