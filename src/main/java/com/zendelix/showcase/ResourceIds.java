package com.zendelix.showcase;

import com.zendelix.hohetauern.R;

/**
 * The app's styleable attribute sets, under the names the views read them by.
 */
public final class ResourceIds {

    private ResourceIds() {
    }

    public static final class Styleable {
        /** [0]: dockingFooterAnchor, the id of the view the footer docks to. */
        public static final int[] dockingFooterBehavior = R.styleable.DockingFooterBehavior;
        /** [0]: keepVisible. */
        public static final int[] FeatureStatusBannerView = R.styleable.FeatureStatusBannerView;

        private Styleable() {
        }
    }
}
