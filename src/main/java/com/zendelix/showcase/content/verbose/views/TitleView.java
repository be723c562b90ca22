/*
 * Text view that shows an object's title and stays INVISIBLE until bound. bind casts the detailed
 * object to a snippet and reuses bindSnippet, which first clears leftovers and then picks the text
 * by type. Accessibility reports hide the view. Challenges use a filled goal template, or the
 * plain title, plus an optional sponsored label. All other types go through OoiTitleFormatter.
 * Organizations are centred and, when verified, get an icon, and a tap on the title is forwarded
 * to the ActionListener from setListener.
 */
package com.zendelix.showcase.content.verbose.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.zendelix.formatting.FormatterFactory;
import com.zendelix.framework.display.DisplayUtils;
import com.zendelix.hohetauern.R;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.OrganizationSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.showcase.content.OoiTitleFormatter;
import com.zendelix.showcase.content.SnippetBinder;
import com.zendelix.showcase.content.challenge.ChallengeFormatter;
import com.zendelix.showcase.content.verbose.ActionListener;
import com.zendelix.showcase.content.verbose.VerboseAction;
import com.zendelix.showcase.framework.TextViewUtils;
import com.zendelix.showcase.framework.membership.ViewUtilsKt;

/**
 * Shows an ooi title.
 */
public class TitleView extends AppCompatTextView
	implements SnippetBinder, OoiDetailedModule {

	//region Constructor

	public TitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	//endregion

	//region Private

	private void init() {
		// In the layout editor the view keeps its default visibility so the preview shows text.
		if (isInEditMode()) {
			return;
		}

		// INVISIBLE rather than GONE keeps the title's space reserved before binding.
		setVisibility(View.INVISIBLE);
	}

	//endregion

	//region OoiDetailedModule

	@Override
	public void setListener(@NonNull ActionListener listener) {
		this.listener = listener;
	}

	//endregion

	//region Bind

	@Override
	public void bind(OAX oa, GlideRequests requests, FormatterFactory formatterFactory, @NonNull OoiDetailed ooi) {
		// Requires the detailed object to also be an OoiSnippet; otherwise the cast throws
		// ClassCastException.
		bindSnippet(oa, requests, formatterFactory, (OoiSnippet) ooi);
	}

	//endregion

	//region SnippetBinder

	@Override
	public void bindSnippet(OAX oa, GlideRequests requests, FormatterFactory formatterFactory, @NonNull OoiSnippet ooiSnippet) {
		// A reused view may still carry the verified icon and click handler from a previous item.
		setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		setOnClickListener(null);

		if (ooiSnippet.getType() == OoiType.ACCESSIBILITY_REPORT) {
			// GONE, unlike the INVISIBLE start state, frees the title's space; the early return
			// also skips the semi-bold and selectable setup below.
			setVisibility(View.GONE);
			return;
		}

		if (ooiSnippet.getType() == OoiType.CHALLENGE) {
			ChallengeSnippet challengeSnippet = (ChallengeSnippet) ooiSnippet;

			// A template title is filled with the challenge goal by ChallengeFormatter; without a
			// template the plain title is shown.
			if (challengeSnippet.getTemplateTitle() != null) {
				setText(new ChallengeFormatter(getContext())
					.fillGoalTemplate(challengeSnippet.getTemplateTitle(), challengeSnippet.getGoal()));
			} else {
				setText(ooiSnippet.getTitle());
			}

			// The sponsored label is added only for a non-empty sponsor value, using the premium
			// gold and black colors.
			if (challengeSnippet.getSponsoredBy() != null && !challengeSnippet.getSponsoredBy().isEmpty()) {
				TextViewUtils.setLabel(getContext(), this, getContext().getString(R.string.sponsored),
					ContextCompat.getColor(getContext(), R.color.oa_premium_gold),
					ContextCompat.getColor(getContext(), R.color.oa_black),
					-1);
			}

			setTextAlignment(TEXT_ALIGNMENT_CENTER);
		} else {
			setText(OoiTitleFormatter.format(getContext(), ooiSnippet));
		}

		ViewUtilsKt.setSemiBold(this);
		setVisibility(View.VISIBLE);
		// Makes the title selectable so it can be copied.
		setTextIsSelectable(true);

		if (ooiSnippet.getType() == OoiType.ORGANIZATION) {
			setGravity(Gravity.CENTER_HORIZONTAL);
			setTextAlignment(TEXT_ALIGNMENT_CENTER);
			// Wrapping the width places the end-side verified icon right after the text instead of
			// at the far edge of a wider view.
			ViewGroup.LayoutParams layoutParams = getLayoutParams();
			layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			setLayoutParams(layoutParams);
			OrganizationSnippet organizationSnippet = (OrganizationSnippet) ooiSnippet;

			if (organizationSnippet.hasLabel(Label.VERIFIED)) {
				// A 6 dp gap between the title and the icon, converted to pixels for the current
				// screen density.
				setCompoundDrawablePadding(DisplayUtils.dpToPxInt(getContext(), 6.0f));
				setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_verified, 0);

				// A tap on the title then requests the verified-partner knowledge page through the
				// listener.
				setOnClickListener(this::onVerifiedPartnerClicked);
			}
		}
	}

	//endregion

	//region Members

	private void onVerifiedPartnerClicked(View view) {
		// Relies on setListener having been called before the tap.
		listener.onAction(VerboseAction.SHOW_KNOWLEDGE_PAGE_VERIFIED_PARTNER);
	}

	private ActionListener listener;

	//endregion
}
