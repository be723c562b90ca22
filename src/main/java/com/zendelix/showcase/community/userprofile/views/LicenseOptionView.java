/*
 * A license choice row that inflates its own layout once in the constructor, then lets callers set
 * the radio button's checked state and the label text.
 */
package com.zendelix.showcase.community.userprofile.views;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zendelix.framework.views.LayoutHolder;
import com.zendelix.hohetauern.R;

public class LicenseOptionView extends LinearLayout {

	private RadioButton checkBox;
	private TextView textView;

	public LicenseOptionView(Context context) {
		super( context );

		initViews( context );
	}

	public void setRadioButton( boolean checked ) {
		checkBox.setChecked( checked );
	}

	public void setText( CharSequence text ) {
		textView.setText( text );
	}

	private void initViews( Context context ) {
		LayoutHolder holder = LayoutHolder.inflate( R.layout.view_license_list, context, this );

		// The radio button id comes from the skyline resource class and the label id from the
		// app's, so each has to be present in view_license_list for the setters to work.
		checkBox = holder.findView( com.zendelix.skyline.R.id.checkbox );
		textView = holder.findView( R.id.textview );
	}

}
