/*
 * Detail-page module that lists an organization's contact data as rows built at runtime. bind
 * hands this view to ooi.apply as an OoiDetailedAction. Of the handle overloads, only the
 * Organization one has a body: it clears earlier rows and adds new ones. The view starts GONE and
 * becomes visible only once a non-null contact arrives. Rows that carry an action forward taps to
 * the ActionListener stored by setListener.
 */
package com.zendelix.showcase.content.verbose.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.formatting.FormatterFactory;
import com.zendelix.hohetauern.R;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.ooi.Address;
import com.zendelix.sdk.objects.ooi.Contact;
import com.zendelix.sdk.objects.ooi.verbose.AccessibilityReport;
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport;
import com.zendelix.sdk.objects.ooi.verbose.Basket;
import com.zendelix.sdk.objects.ooi.verbose.Challenge;
import com.zendelix.sdk.objects.ooi.verbose.Comment;
import com.zendelix.sdk.objects.ooi.verbose.Condition;
import com.zendelix.sdk.objects.ooi.verbose.CustomPage;
import com.zendelix.sdk.objects.ooi.verbose.Document;
import com.zendelix.sdk.objects.ooi.verbose.Event;
import com.zendelix.sdk.objects.ooi.verbose.Facility;
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy;
import com.zendelix.sdk.objects.ooi.verbose.Guide;
import com.zendelix.sdk.objects.ooi.verbose.Hut;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage;
import com.zendelix.sdk.objects.ooi.verbose.LandingPage;
import com.zendelix.sdk.objects.ooi.verbose.Literature;
import com.zendelix.sdk.objects.ooi.verbose.Lodging;
import com.zendelix.sdk.objects.ooi.verbose.Offer;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedAction;
import com.zendelix.sdk.objects.ooi.verbose.Organization;
import com.zendelix.sdk.objects.ooi.verbose.Poi;
import com.zendelix.sdk.objects.ooi.verbose.Region;
import com.zendelix.sdk.objects.ooi.verbose.SkiResort;
import com.zendelix.sdk.objects.ooi.verbose.Story;
import com.zendelix.sdk.objects.ooi.verbose.Task;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.objects.ooi.verbose.Track;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.objects.ooi.verbose.Webcam;
import com.zendelix.showcase.content.verbose.ActionListener;
import com.zendelix.showcase.content.verbose.VerboseAction;
import com.zendelix.showcase.framework.membership.ViewUtilsKt;

public class OoiContactView extends LinearLayout implements OoiDetailedAction, OoiDetailedModule {

	//region Members

	@Nullable
	private ActionListener listener;

	//endregion

	//region Create

	public OoiContactView(@NonNull Context context, @NonNull AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	//endregion

	//region Private

	private void init(@NonNull Context context, @NonNull AttributeSet attrs) {
		setOrientation(VERTICAL);
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// Hidden until addContactInfo gets a non-null contact, so an object without contact data
		// takes no space.
		setVisibility(GONE);
	}

	private void addContactInfo(@Nullable String locationTitle, @Nullable Contact contact) {
		// A null contact adds no rows and leaves visibility unchanged.
		if (contact == null) {
			return;
		}

		setVisibility(View.VISIBLE);

		// Optional location address information
		Address address = contact.getAddress();
		// Address rows appear only when a title is passed as well; the title itself is never
		// displayed and only gates the address.
		if (locationTitle != null && address != null) {
			String town = address.getTown();
			String zipcode = address.getZipcode();
			String street = address.getStreet();
			String number = address.getHousenumber();

			// Street and house number form one row and both are required. For example, "Main St"
			// and "5" give "Main St 5", while a missing number drops the whole row.
			if (street != null && number != null) {
				addTextRow(street.concat(" ").concat(number));
			}

			if (zipcode != null && town != null) {
				// The postal line follows the same rule: zipcode "12345" and town "Town" give
				// "12345 Town".
				addTextRow("".concat(zipcode).concat(" ").concat(town));
			}
		}

		// Phone
		String phone = contact.getPhone();
		String cellPhone = contact.getCellPhone();
		String fax = contact.getFax();

		// E-Mail
		String email = contact.getEmail();

		// Website
		String webAddress = contact.getHomepage();

		// Rows follow a fixed order: phone, cell phone, fax, email, website. Each is added only if
		// its value is non-null, so an empty string still produces a row.
		if (phone != null) {
			addContactRow(R.string.poi_telefone_nr, phone, VerboseAction.CALL_PHONE);
		}

		if (cellPhone != null) {
			addContactRow(R.string.cell_phone, cellPhone, VerboseAction.CALL_CELL_PHONE);
		}

		if (fax != null) {
			// Fax gets no action, so its row shows the number but does not react to taps.
			addContactRow(R.string.fax_nr, fax, null);
		}

		if (email != null) {
			addContactRow(R.string.email, email, VerboseAction.EMAIL);
		}

		if (webAddress != null) {
			addContactRow(R.string.poi_webAddress, webAddress, VerboseAction.OPEN_HOMEPAGE);
		}
	}

	private void addContactRow(int titleResId, @NonNull String link, @Nullable VerboseAction action) {
		// Resolves the localized label, then builds a two-column row.
		String contactTitle = getContext().getString(titleResId);
		addLinkRow(contactTitle, link, action);
	}

	/**
	 * Single-column row used for address lines, with no click handling.
	 */
	private void addTextRow(@NonNull String text) {
		LinearLayout infoRow = new LinearLayout(getContext());
		infoRow.setOrientation(HORIZONTAL);
		infoRow.setGravity(Gravity.CENTER_VERTICAL);
		// Bottom padding from view_vertical_margin spaces consecutive rows apart.
		infoRow.setPaddingRelative(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.view_vertical_margin));

		TextView infoText = new TextView(getContext());
		infoText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		infoText.setText(text);

		infoRow.addView(infoText, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		addView(infoRow, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	private void addLinkRow(@NonNull String title, @NonNull String link, @Nullable VerboseAction action) {
		LinearLayout infoRow = new LinearLayout(getContext());
		infoRow.setOrientation(HORIZONTAL);
		infoRow.setGravity(Gravity.CENTER_VERTICAL);
		infoRow.setPaddingRelative(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.view_vertical_margin));

		TextView titleText = new TextView(getContext());
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		ViewUtilsKt.setBold(titleText);
		titleText.setText(title);

		// The title column gets a fixed width from ooi_contact_table_width so the values in all
		// rows line up like a table.
		infoRow.addView(titleText, getContext().getResources().getDimensionPixelSize(R.dimen.ooi_contact_table_width), LayoutParams.WRAP_CONTENT);

		TextView linkText = new TextView(getContext());
		linkText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		// Tinted with the link color even when no action is attached, as for fax.
		linkText.setTextColor(getResources().getColor(R.color.customer_colors__link));
		linkText.setText(link);
		if (action != null) {
			linkText.setOnClickListener(view -> onRowClicked(action, view));
		}

		infoRow.addView(linkText, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		addView(infoRow, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	private void onRowClicked(@NonNull VerboseAction action, @NonNull View view) {
		// Taps are dropped when no listener has been set; the clicked view is not used.
		if (listener != null) {
			listener.onAction(action);
		}
	}

	//endregion

	//region OoiDetailedModule

	@Override
	public void setListener(ActionListener listener) {
		// Can be called before or after bind, since rows read the field only when tapped.
		this.listener = listener;
	}

	//endregion

	//region OoiDetailedAction

	@Override
	public void bind(OAX oa, GlideRequests glideRequests, FormatterFactory formatterFactory,
		@NonNull OoiDetailed ooi) {
		// The OAX, Glide and formatter arguments are not used by this module.
		ooi.apply(this);
	}

	@Override
	public void handle(@NonNull Organization organization) {
		// Clears rows from an earlier bind so binding again does not duplicate them.
		removeAllViews();
		// Passing the title is what enables the address rows in addContactInfo.
		addContactInfo(organization.getTitle(), organization.getContact());
	}

	/**
	 * This and the remaining overloads are empty, so other object types neither add rows nor
	 * change visibility.
	 */
	@Override
	public void handle(@NonNull AccessibilityReport accessibilityReport) {
	}

	@Override
	public void handle(@NonNull AvalancheReport avalancheReport) {
	}

	@Override
	public void handle(@NonNull Basket basket) {
	}

	@Override
	public void handle(@NonNull Challenge challenge) {
	}

	@Override
	public void handle(@NonNull Comment comment) {
	}

	@Override
	public void handle(@NonNull Condition condition) {
	}

	@Override
	public void handle(@NonNull CustomPage customPage) {
	}

	@Override
	public void handle(@NonNull Document document) {
	}

	@Override
	public void handle(@NonNull Event event) {
	}

	@Override
	public void handle(@NonNull Facility facility) {
	}

	@Override
	public void handle(@NonNull Gastronomy gastronomy) {
	}

	@Override
	public void handle(@NonNull Guide guide) {
	}

	@Override
	public void handle(@NonNull Hut hut) {
	}

	@Override
	public void handle(@NonNull Image image) {
	}

	@Override
	public void handle(@NonNull KnowledgePage knowledgePage) {
	}

	@Override
	public void handle(@NonNull LandingPage landingPage) {
	}

	@Override
	public void handle(@NonNull Literature literature) {
	}

	@Override
	public void handle(@NonNull Lodging lodging) {
	}

	@Override
	public void handle(@NonNull Offer offer) {
	}

	@Override
	public void handle(@NonNull Poi poi) {
	}

	@Override
	public void handle(@NonNull Region region) {
	}

	@Override
	public void handle(@NonNull SkiResort skiResort) {
	}

	@Override
	public void handle(@NonNull Story story) {
	}

	@Override
	public void handle(@NonNull Task task) {
	}

	@Override
	public void handle(@NonNull Tour tour) {
	}

	@Override
	public void handle(@NonNull Track track) {
	}

	@Override
	public void handle(@NonNull User user) {
	}

	@Override
	public void handle(@NonNull Webcam webcam) {
	}

	//endregion
}
