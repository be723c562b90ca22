/*
 * Shows the contact details of a detailed OOI as a vertical list. The list opens with an address
 * header, which for huts can begin with the landlord's name in bold. After it comes one
 * label/value row for each phone number, cell phone number, fax number, email address and homepage
 * that is set. Each handle overload takes the title and contact from its OOI type and passes them
 * to addContactWithLandlord. The Hut overload also passes landlord info and adds a holder block
 * after the rows. Views are appended in the order they are built, so the order of the calls is the
 * order on screen.
 */
package com.zendelix.showcase.content.verbose.detail;

import android.content.Context;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.zendelix.hohetauern.R;
import com.zendelix.sdk.objects.ooi.Address;
import com.zendelix.sdk.objects.ooi.Contact;
import com.zendelix.sdk.objects.ooi.HolderInfo;
import com.zendelix.sdk.objects.ooi.LandlordInfo;
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy;
import com.zendelix.sdk.objects.ooi.verbose.Hut;
import com.zendelix.sdk.objects.ooi.verbose.Lodging;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.Poi;
import com.zendelix.sdk.objects.ooi.verbose.SkiResort;
import com.zendelix.showcase.content.verbose.VerboseContentUtils;
import com.zendelix.showcase.framework.animation.TransitionUtils;
import com.zendelix.showcase.framework.membership.ShowcaseExtensionsKt;
import com.zendelix.showcase.framework.membership.ViewUtilsKt;

public class ContactFragment extends OoiDetailFragment {

    /**
     * Builds the fragment with its module title stored under "module_title_id" and an enter
     * transition that slides in from the end edge.
     */
    public static ContactFragment newInstance(final Context context) {
        final Bundle args = new Bundle();
        args.putInt("module_title_id", R.string.contact);

        final ContactFragment fragment = new ContactFragment();
        fragment.setEnterTransition(TransitionUtils.createSlideTransition(context, Gravity.END));
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The check delegates entirely to VerboseContentUtils.hasContact, which decides whether this
     * module is offered for the OOI.
     */
    public static boolean isApplicable(OoiDetailed ooi) {
        return VerboseContentUtils.hasContact(ooi);
    }

    @Override
    public void handle(Poi ooi) {
        addContact(ooi.getTitle(), ooi.getContact());
    }

    @Override
    public void handle(Gastronomy ooi) {
        addContact(ooi.getTitle(), ooi.getContact());
    }

    @Override
    public void handle(Hut ooi) {
        addContactWithLandlord(ooi.getTitle(), ooi.getContact(), ooi.getLandlordInfo());
        addHolderInfo(ooi.getHolderInfo());
    }

    @Override
    public void handle(Lodging ooi) {
        addContact(ooi.getTitle(), ooi.getContact());
    }

    @Override
    public void handle(SkiResort ooi) {
        addContact(ooi.getTitle(), ooi.getContact());
    }

    private void addContact(String title, Contact contact) {
        // A null landlord means the header has no bold name line and contains only the address.
        addContactWithLandlord(title, contact, null);
    }

    private void addContactWithLandlord(String title, Contact contact, LandlordInfo landlordInfo) {
        // Without a contact nothing is added at all: no header and no rows.
        if (contact == null) {
            return;
        }
        Address address = contact.getAddress();
        // The header needs both a title and an address. If the address is missing, the phone, fax,
        // email and homepage rows are still added.
        if (title != null && address != null) {
            // The value is built as HTML-style markup. For example, landlord name N and address
            // lines A and B give "<strong>N</strong><br>" followed by A and B joined with "<br>",
            // assuming asString joins the address parts with the separator it is given.
            String contactValue =
                    (landlordInfo != null && landlordInfo.getName() != null ? "<strong>" + landlordInfo.getName() + "</strong><br>" : "")
                            .concat(ShowcaseExtensionsKt.asString(address, "<br>"));
            addTextHeaderView(title, contactValue, false);
        }

        String phone = contact.getPhone();
        String cellPhone = contact.getCellPhone();
        String fax = contact.getFax();
        String email = contact.getEmail();
        String homepage = contact.getHomepage();

        // Rows always appear in this order: phone, cell phone, fax, email, homepage. Each is
        // skipped only when it is null, so an empty string still produces a row with a blank
        // value.
        if (phone != null) {
            addRowFromResource(R.string.poi_telefone_nr, phone);
        }
        if (cellPhone != null) {
            addRowFromResource(R.string.cell_phone, cellPhone);
        }
        if (fax != null) {
            addRowFromResource(R.string.fax_nr, fax);
        }
        if (email != null) {
            addRowFromResource(R.string.email, email);
        }
        if (homepage != null) {
            addRowFromResource(R.string.poi_webAddress, homepage);
        }
    }

    /**
     * Builds markup from the alpine club, then the section. Each entry becomes "<a
     * href='url'>name</a><br>" when it has a URL, and "name<br>" when it does not. A null holder
     * adds nothing.
     */
    private void addHolderInfo(HolderInfo holderInfo) {
        if (holderInfo != null) {
            String description = "";
            if (holderInfo.getAlpineClub() != null) {
                String clubName = holderInfo.getAlpineClub().getName();
                if (holderInfo.getAlpineClub().getUrl() != null) {
                    description = description.concat("<a href='")
                            .concat(holderInfo.getAlpineClub().getUrl())
                            .concat("'>")
                            .concat(clubName)
                            .concat("</a><br>");
                } else {
                    description = description.concat(clubName).concat("<br>");
                }
            }
            if (holderInfo.getSection() != null) {
                String sectionName = holderInfo.getSection().getName();
                if (holderInfo.getSection().getUrl() != null) {
                    description = description.concat("<a href='")
                            .concat(holderInfo.getSection().getUrl())
                            .concat("'>")
                            .concat(sectionName)
                            .concat("</a><br>");
                } else {
                    description = description.concat(sectionName).concat("<br>");
                }
            }
            // Reached whenever holderInfo is non-null, so the holder block is added with an empty
            // description when both club and section are null.
            addDescriptionView(R.string.holder, description, R.color.oa_gray_e7);
        }
    }

    /**
     * Resolves the label resource to a string so addRow can work with plain text.
     */
    private void addRowFromResource(@StringRes int titleId, String value) {
        addRow(getString(titleId), value);
    }

    /**
     * Builds one horizontal row with the activity margins as padding. The label sits in a column
     * of fixed width, ooi_contact_table_width, so values line up across rows. The value uses the
     * link colour.
     */
    private void addRow(String title, String value) {
        final LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        int horizontalPadding =
                getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        int verticalPadding =
                getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin_small);
        row.setPaddingRelative(horizontalPadding,
                verticalPadding,
                horizontalPadding,
                verticalPadding);

        TextView keyView = new TextView(getContext());
        ViewUtilsKt.setBold(keyView);
        keyView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        keyView.setGravity(Gravity.START);
        keyView.setText(title);
        // A fixed label width keeps a long label such as a fax caption from pushing its value out
        // of line with the other rows.
        row.addView(keyView,
                requireContext().getResources().getDimensionPixelSize(R.dimen.ooi_contact_table_width),
                ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView valueView = new TextView(getContext());
        valueView.setTextColor(getResources().getColor(R.color.customer_colors__link));
        valueView.setText(value);
        row.addView(valueView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // Linkify.ALL makes web addresses, email addresses and phone numbers in the value
        // clickable. It runs after setText because it works on the text already in the view.
        Linkify.addLinks(valueView, Linkify.ALL);
        // The row spans the full width and goes below everything added before it.
        addViewWithSize(row,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
