/*
 * Compound view holding a header, a short and a long description, a top divider and a bottom
 * spacer. Outside the layout editor all of them start hidden. Setting either description reveals
 * that text and the spacer, shows the header if it already has text, and re-evaluates the divider.
 * The divider depends on the topSeparatorEnabled flag and on whether any description has text, so
 * applySeparator gives the same final divider state whether it runs before or after the
 * descriptions are set.
 */
package com.zendelix.showcase.content.verbose.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendelix.hohetauern.R;
import com.zendelix.showcase.framework.TextViewUtils;

public class HeaderDescriptionView extends LinearLayout {

	//region Constructors

	public HeaderDescriptionView(Context context) {
		super(context);
		// This is the only constructor, so there are no XML attributes to read and null is passed.
		init(context, null);
	}

	private void init(Context context, AttributeSet attrs) {
		// Inflating into this view makes the layout's children direct children of this
		// LinearLayout, which is why the findViewById calls below can find them.
		inflate(context, R.layout.view_header_description, this);

		setOrientation(VERTICAL);

		divider = findViewById(R.id.divider_view);

		headerText = findViewById(R.id.text_description_header);
		shortDescriptionText = findViewById(R.id.text_description_short);
		descriptionText = findViewById(R.id.text_description_long);
		bottomMargin = findViewById(R.id.bottom_margin_view);

		// In the layout editor the children keep their inflated visibility so the preview shows
		// every part; at runtime each starts GONE and only the setters below reveal it.
		if (!isInEditMode()) {
			divider.setVisibility(View.GONE);
			headerText.setVisibility(View.GONE);
			shortDescriptionText.setVisibility(View.GONE);
			descriptionText.setVisibility(View.GONE);
			bottomMargin.setVisibility(View.GONE);
		}
	}

	//endregion

	//region On-Click

	/**
	 * Sets the click listener on this view and on both description texts.
	 *
	 * @param clickListener The click listener.
	 */
	@Override
	public void setOnClickListener(OnClickListener clickListener) {
		super.setOnClickListener(clickListener);
		descriptionText.setOnClickListener(clickListener);
		shortDescriptionText.setOnClickListener(clickListener);
	}

	//endregion

	//region Accessors

	public boolean hasDescription() {
		// True when either description holds text; the header is not counted. updateTopSeparator
		// uses this to decide on the divider.
		return TextViewUtils.hasText(descriptionText) || TextViewUtils.hasText(shortDescriptionText);
	}

	public void setSeparatorEnabled(boolean enabled) {
		// Same as applySeparator(enabled, false), so the divider appears only once a description
		// has text.
		applySeparator(enabled, false);
	}

	public void applySeparator(boolean topSeparator, boolean onlyWhenShowing) {
		topSeparatorEnabled = topSeparator;
		updateTopSeparator(onlyWhenShowing);
	}

	public void setHeader(String title) {
		setHeaderText(title, false);
	}

	public void setHeaderText(String title, boolean showWithTitle) {
		headerText.setText(title);
		// This only makes the header visible and never hides it; with showWithTitle false the text
		// is kept and is revealed later by setShortDescription or setDescription.
		if (showWithTitle && title != null && !title.isEmpty()) {
			headerText.setVisibility(View.VISIBLE);
		}
	}

	public void setHeaderText(int textResId, boolean showWithTitle) {
		// A resource id of 0 clears the header instead of being passed to setText.
		if (textResId != 0) {
			headerText.setText(textResId);
		} else {
			headerText.setText(null);
		}
		// Checks the text actually set, so an empty string resource or a cleared header stays
		// hidden.
		if (showWithTitle && (headerText.getText() != null && headerText.getText().length() > 0)) {
			headerText.setVisibility(View.VISIBLE);
		}
	}

	public void setHeader(int textResId) {
		setHeaderText(textResId, false);
	}

	public void setShortDescription(String description) {
		// When setTextWithLinks returns false the view is left exactly as it was.
		if (TextViewUtils.setTextWithLinks(shortDescriptionText, description)) {
			TextViewUtils.enableLinks(shortDescriptionText);
			shortDescriptionText.setVisibility(View.VISIBLE);
			bottomMargin.setVisibility(View.VISIBLE);
			// Runs after the text is set so hasDescription sees it. For example, with the
			// separator enabled and no text yet the divider was GONE, and it turns VISIBLE here.
			updateTopSeparator(false);

			// A header set earlier with showWithTitle false becomes visible now that a description
			// exists.
			if (TextViewUtils.hasText(headerText)) {
				headerText.setVisibility(View.VISIBLE);
			}
		}
	}

	public void setDescription(String description) {
		if (TextViewUtils.setTextWithLinks(descriptionText, description)) {
			TextViewUtils.enableLinks(descriptionText);
			descriptionText.setVisibility(View.VISIBLE);
			bottomMargin.setVisibility(View.VISIBLE);
			updateTopSeparator(false);

			if (TextViewUtils.hasText(headerText)) {
				headerText.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Allow to set the visibility of the separator from outside.
	 *
	 * @param visibility The separator's visibility.
	 */
	public void setTopSeparatorVisibility(int visibility) {
		// findViewById returns null when the layout has no view with this id, and the guard
		// tolerates that.
		if (divider != null) {
			divider.setVisibility(visibility);
		}
	}

	//endregion

	//region Private

	private void updateTopSeparator(boolean onlyWhenShowing) {
		// onlyWhenShowing forces the divider on even without a description. For example,
		// applySeparator(true, true) on an empty view shows it, while applySeparator(false, true)
		// hides it regardless.
		if (topSeparatorEnabled && (hasDescription() || onlyWhenShowing)) {
			setTopSeparatorVisibility(VISIBLE);
		} else {
			setTopSeparatorVisibility(GONE);
		}
	}

	//endregion

	//region Members

	private View divider;

	private TextView headerText;
	private TextView shortDescriptionText;
	private TextView descriptionText;
	private View bottomMargin;

	/**
	 * Whether the top separator may be shown.
	 */
	private boolean topSeparatorEnabled;

	//endregion
}
