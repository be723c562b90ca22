/*
 * Shows the signpost pole details of a facility as key/value rows: pole type, mounting type,
 * diameter, length, footing type and reachability. Each row appears only when its value is set.
 * Diameter and length are formatted with a distance formatter that FormatterFactory creates from
 * the current context. isApplicable checks the type before casting, so the cast relies on OOIs of
 * type FACILITY being Facility instances.
 */
package com.zendelix.showcase.content.verbose.detail;

import android.os.Bundle;

import com.zendelix.formatting.DistanceFormatter;
import com.zendelix.formatting.FormatterFactory;
import com.zendelix.hohetauern.R;
import com.zendelix.sdk.objects.ooi.SignpostInfo;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.Facility;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;

public class SignpostFragment extends OoiDetailFragment {

    /**
     * The && short-circuits, so the cast to Facility runs only for OOIs of type FACILITY.
     */
    public static boolean isApplicable(OoiDetailed ooi) {
        return ooi.getType() == OoiType.FACILITY && ((Facility) ooi).getSignpostInfo() != null;
    }

    public static SignpostFragment newInstance(OoiDetailed ooi) {
        final Bundle args = new Bundle();
        args.putInt("module_title_id", R.string.signpost);
        // Besides the module title, the arguments carry the OOI id under "ooi_id".
        args.putString("ooi_id", ooi.getId());

        final SignpostFragment fragment = new SignpostFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void handle(Facility ooi) {
        SignpostInfo signpostInfo = ooi.getSignpostInfo();
        // Without a pole nothing is shown. This includes reachability, even though reachability
        // belongs to the signpost info and not to the pole.
        if (signpostInfo == null || signpostInfo.getPole() == null) {
            return;
        }

        DistanceFormatter distanceFormatter = FormatterFactory.of(requireContext()).createDistanceFormatter();

        if (signpostInfo.getPole().getPoleType() != null) {
            addKeyValueRow(R.string.pole_type, signpostInfo.getPole().getPoleType().getTitle());
        }
        if (signpostInfo.getPole().getMountingType() != null) {
            addKeyValueRow(R.string.mounting_type, signpostInfo.getPole().getMountingType().getTitle());
        }
        // A value of exactly 0.0 counts as unset, so a real zero diameter or length is never
        // shown.
        if (signpostInfo.getPole().getDiameter() != 0.0) {
            addKeyValueRow(R.string.diameter, distanceFormatter.formatLongDistance(signpostInfo.getPole().getDiameter()));
        }
        if (signpostInfo.getPole().getLength() != 0.0) {
            addKeyValueRow(R.string.polelength, distanceFormatter.formatLongDistance(signpostInfo.getPole().getLength()));
        }
        if (signpostInfo.getPole().getFootingType() != null) {
            addKeyValueRow(R.string.footing_type, signpostInfo.getPole().getFootingType().getTitle());
        }
        if (signpostInfo.getReachabilityType() != null) {
            addKeyValueRow(R.string.reachability, signpostInfo.getReachabilityType().getTitle());
        }
    }
}
