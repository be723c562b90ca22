/*
 * Shows the directions module for tours. It lists the starting point text with its coordinate
 * rows, then the destination text after a spacer. After those come a divider, an ad view and the
 * directions text. isApplicable requires type TOUR and at least one non-empty text among start,
 * destination and directions. Tapping a coordinate value copies it to the clipboard. what3words
 * entries get a second listener that opens the matching help page.
 */
package com.zendelix.showcase.content.verbose.detail;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.zendelix.framework.display.DisplayUtils;
import com.zendelix.framework.display.StringUtils2;
import com.zendelix.framework.views.SelectionButton;
import com.zendelix.hohetauern.R;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.showcase.content.verbose.KnowledgePageFragment;
import com.zendelix.showcase.framework.animation.TransitionUtils;
import com.zendelix.showcase.framework.membership.TextUtilsKt;
import com.zendelix.showcase.framework.navigation.NavigationActions;

import java.util.List;

public class DirectionsFragment extends OoiDetailFragment {

    public static DirectionsFragment newInstance(final Context context) {
        final Bundle args = new Bundle();
        args.putInt("module_title_id", R.string.directions);

        final DirectionsFragment fragment = new DirectionsFragment();
        fragment.setArguments(args);
        fragment.setEnterTransition(TransitionUtils.createSlideTransition(context, Gravity.END));
        return fragment;
    }

    public static boolean isApplicable(OoiDetailed ooi) {
        boolean isDirectionsNotEmpty = ooi.getTexts() != null &&
                (StringUtils2.isNotEmpty(ooi.getTexts().getStartingPoint()) ||
                        StringUtils2.isNotEmpty(ooi.getTexts().getDestination()) ||
                        StringUtils2.isNotEmpty(ooi.getTexts().getDirections()));
        // A non-tour OOI returns false even when its texts are filled.
        return isDirectionsNotEmpty && ooi.getType() == OoiType.TOUR;
    }

    @Override
    public void handle(Tour ooi) {
        if (ooi.getTexts() != null) {
            if (ooi.getTexts() != null && StringUtils2.isNotEmpty(ooi.getTexts().getStartingPoint())) {
                addHeaderDescriptionView(R.string.start, ooi.getTexts().getStartingPoint(), false);

                // Coordinate rows are listed only inside the starting point block, so a tour
                // without a starting point text shows no coordinates.
                if (ooi.getCoordinates() != null) {
                    List<CoordinatesItem> coordinates = ooi.getCoordinates();
                    for (CoordinatesItem coordinatesItem : coordinates) {
                        // what3words entries use the key/value view with a second click handler.
                        // The continue keeps them from also getting the plain row below.
                        if (coordinatesItem.getType() == CoordinatesItem.Type.W3W) {
                            addKeyValueTextView(coordinatesItem.getTitle(),
                                    coordinatesItem.getValue(),
                                    0,
                                    this::onValueClicked,
                                    this::onWhat3WordsClicked);
                            continue;
                        }
                        addKeyValueRowWithListener(coordinatesItem.getTitle(),
                                coordinatesItem.getValue(),
                                0,
                                this::onValueClicked);
                    }
                }
            }

            if (ooi.getTexts() != null && StringUtils2.isNotEmpty(ooi.getTexts().getDestination())) {
                // The blank view is 16dp high and separates the destination header from the start
                // block above it.
                addViewWithSize(new View(requireContext()),
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        DisplayUtils.dpToPxInt(requireContext(), 16.0f));
                addHeaderDescriptionView(R.string.destination, ooi.getTexts().getDestination(), false);
            }
        }

        // The divider and the ad view are added whether or not any texts exist.
        addDivider();
        addAdView();

        if (ooi.getTexts() != null) {
            // The directions header gets the directions text even when it is empty, as long as
            // texts exist.
            addHeaderDescriptionView(R.string.directions, ooi.getTexts().getDirections(), false);
        }
    }

    private void onWhat3WordsClicked(final View view) {
        NavigationActions.openKnowledgePage(this, new KnowledgePageFragment.Config(NavigationActions.HelpPage.WHAT3WORDS));
    }

    /**
     * Copies the subtext of the SelectionButton that directly contains the tapped view. It does
     * nothing when the parent is some other view or when the subtext is null or empty.
     */
    private void onValueClicked(final View view) {
        if (!(view.getParent() instanceof SelectionButton)) {
            return;
        }
        CharSequence data = ((SelectionButton) view.getParent()).getSubText();
        if (data == null || data.length() == 0) {
            return;
        }
        TextUtilsKt.copyToClipboard(data.toString(), requireContext());
    }
}
