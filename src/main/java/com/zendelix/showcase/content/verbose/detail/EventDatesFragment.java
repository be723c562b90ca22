/*
 * Lists every upcoming date of an event as a full-width SelectionButton, one per NextDate, in list
 * order. The module applies to any OOI of type EVENT, whether or not it has dates.
 */
package com.zendelix.showcase.content.verbose.detail;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.zendelix.framework.display.DisplayUtils;
import com.zendelix.framework.views.SelectionButton;
import com.zendelix.hohetauern.R;
import com.zendelix.sdk.objects.ooi.NextDate;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.Event;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.showcase.framework.animation.TransitionUtils;

import java.util.List;

public class EventDatesFragment extends OoiDetailFragment {

    public static EventDatesFragment newInstance(final Context context) {
        final Bundle args = new Bundle();
        args.putInt("module_title_id", R.string.allDates);

        final EventDatesFragment fragment = new EventDatesFragment();
        fragment.setArguments(args);
        fragment.setEnterTransition(TransitionUtils.createSlideTransition(context, Gravity.END));
        return fragment;
    }

    public static boolean isApplicable(OoiDetailed ooi) {
        return ooi.getType() == OoiType.EVENT;
    }

    @Override
    public void handle(Event ooi) {
        // The button label for each date is the date's preformatted text.
        final List<NextDate> nextDates = ooi.getNextDates();
        for (NextDate date : nextDates) {
            addDateButton(date.getText());
        }
    }

    private void addDateButton(final String titleText) {
        final SelectionButton facebookButton = new SelectionButton(requireContext(), null, true);
        facebookButton.initialize();
        // This passes the pixel count of 5dp, not the dp value. For example, at density 3 the call
        // receives 15.
        facebookButton.setTextSize(DisplayUtils.dpToPxInt(requireContext(), 5.0f));
        facebookButton.setText(titleText);
        // The divider drawable takes its colour from oa_gray_divider.
        facebookButton.setDividerColor(
                new ColorDrawable(
                        ContextCompat.getColor(requireContext(), R.color.oa_gray_divider)));

        // Each button spans the full width and is stacked below the previous one.
        addViewWithSize(facebookButton, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
