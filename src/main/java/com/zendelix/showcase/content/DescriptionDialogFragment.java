/*
 * Bottom sheet that shows a titled description made of short, long and optional additional text,
 * plus an ad banner unless hiding is requested. The static factories copy the texts of a detailed
 * object or a project page into a Bundle through newInstance. onCreateView reads them back from
 * the arguments, so the content is rebuilt whenever the fragment is recreated from them.
 */
package com.zendelix.showcase.content;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.framework.views.LayoutHolder;
import com.zendelix.hohetauern.R;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.project.ProjectPage;
import com.zendelix.showcase.framework.AdMobBanners;
import com.zendelix.showcase.framework.TextViewUtils;
import com.zendelix.showcase.framework.dialog.BottomSheetFragment;
import com.zendelix.showcase.framework.views.AdMobView;

public class DescriptionDialogFragment extends BottomSheetFragment {

	private static final String KEY_MODULE_TITLE = "module_title";
	/**
	 * Read only as a fallback in onCreateView when no title string is stored; newInstance writes
	 * the string key, not this one.
	 */
	private static final String KEY_MODULE_TITLE_ID = "module_title_id";

	private static final String KEY_SHORT_TEXT = "short_text";
	private static final String KEY_LONG_TEXT = "long_text";
	private static final String KEY_ADDITIONAL_TEXT = "additional_text";
	private static final String KEY_ADDITIONAL_TITLE = "additional_title";

	private static final String KEY_START_EXPANDED = "start_expanded";
	private static final String KEY_HIDE_ADVERTISEMENT = "hide_advertisement";

	public static DescriptionDialogFragment newInstanceForDetailed( Context context, OoiDetailed ooiDetailed, boolean hideAdvertisement ) {
		String moduleTitle = context.getString( OoiTitleFormatter.getTitleResource( ooiDetailed ) );
		// Each text is read behind the same null check on getTexts(), so a missing texts block
		// yields null for all three, and those nulls go on to setTextOrHide.
		String shortText = ooiDetailed.getTexts() != null ? ooiDetailed.getTexts().getShort() : null;
		String longText = ooiDetailed.getTexts() != null ? ooiDetailed.getTexts().getLong() : null;
		String tip = ooiDetailed.getTexts() != null ? ooiDetailed.getTexts().getTip() : null;
		// The tip heading is set only when a tip exists, so the additional title and text are
		// either both present or both null.
		String additionalTitle = tip != null ? context.getString( R.string.tipOfTheAuthor ) : null;

		return DescriptionDialogFragment.newInstance( moduleTitle, shortText, longText, additionalTitle, tip, hideAdvertisement );
	}

	public static DescriptionDialogFragment newInstanceForProject( ProjectPage projectPage ) {
		String moduleTitle = projectPage.getTexts() != null ? projectPage.getTexts().getMenuTitle() : null;
		String shortText = projectPage.getTexts() != null ? projectPage.getTexts().getShort() : null;
		String longText = projectPage.getTexts() != null ? projectPage.getTexts().getLong() : null;

		// Project pages have no tip or additional section and never hide the advertisement.
		return DescriptionDialogFragment.newInstance( moduleTitle, shortText, longText, null, null, false );
	}

	public static DescriptionDialogFragment newInstance(
		String moduleTitle,
		String shortText,
		String longText,
		String additionalTitle,
		String additionalText,
		boolean hideAdvertisement ) {
		Bundle args = new Bundle();
		args.putString( KEY_MODULE_TITLE, moduleTitle );
		args.putString( KEY_SHORT_TEXT, shortText );
		args.putString( KEY_LONG_TEXT, longText );
		args.putString( KEY_ADDITIONAL_TITLE, additionalTitle );
		args.putString( KEY_ADDITIONAL_TEXT, additionalText );
		// Every instance is created with this flag set to true.
		args.putBoolean( KEY_START_EXPANDED, true );
		args.putBoolean( KEY_HIDE_ADVERTISEMENT, hideAdvertisement );

		DescriptionDialogFragment fragment = new DescriptionDialogFragment();
		// Passing everything through arguments rather than fields lets the system rebuild the
		// fragment with the same content.
		fragment.setArguments( args );

		return fragment;
	}

	@Nullable
	@Override
	public View onCreateView( @NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState ) {
		LayoutHolder holder = LayoutHolder.inflateWith( R.layout.fragment_bottom_sheet_description_dialog, inflater, container );
		TextView moduleTitleText = holder.findView( R.id.text_title );
		TextView shortText = holder.findView( R.id.text_short );
		TextView longText = holder.findView( R.id.text_long );
		TextView additionalTitleText = holder.findView( R.id.text_additional_title );
		TextView additionalText = holder.findView( R.id.text_additional_text );

		// Without arguments or a context nothing is filled in and no banner is requested, so the
		// sheet shows the inflated layout as it is.
		if( getArguments() != null && getContext() != null ) {
			String moduleTitle = getArguments().getString( KEY_MODULE_TITLE );
			// The resource-id fallback needs both a null title and the id key; a project page with
			// no menu title and without that key gets a null title.
			if( moduleTitle == null && getArguments().containsKey( KEY_MODULE_TITLE_ID ) ) {
				moduleTitle = getContext().getString( getArguments().getInt( KEY_MODULE_TITLE_ID ) );
			}

			String shortTextString = getArguments().getString( KEY_SHORT_TEXT );
			String longTextString = getArguments().getString( KEY_LONG_TEXT );
			String additionalTitleString = getArguments().getString( KEY_ADDITIONAL_TITLE );
			String additionalTextString = getArguments().getString( KEY_ADDITIONAL_TEXT );

			TextViewUtils.setTextOrHide( moduleTitleText, moduleTitle );
			TextViewUtils.setTextOrHide( shortText, shortTextString );
			TextViewUtils.setTextOrHide( longText, longTextString );
			TextViewUtils.setTextOrHide( additionalTitleText, additionalTitleString );
			TextViewUtils.setTextOrHide( additionalText, additionalTextString );

			// A missing flag defaults to false, so the banner is shown unless hiding was
			// explicitly requested.
			if( ! getArguments().getBoolean( KEY_HIDE_ADVERTISEMENT, false ) ) {
				AdMobView adView = holder.findView( R.id.ad_view );
				AdMobBanners.showDialogBanner( this, adView );
			}
		}

		return holder.getView();
	}
}
