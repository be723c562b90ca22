/*
 * Holds a divider's settings in pixels, worked out once from the builder's dp values and the
 * context's resources, and carries them through a Parcel. The builder folds the start and end
 * margins into one inset, the larger of the two, and turns the top and bottom margins into a
 * gravity. The divider color and a line thickness of at least one pixel come from the context.
 * writeToParcel and CREATOR keep the same order of eight ints, so a new field must go into both at
 * the same place.
 */
package com.zendelix.showcase.framework;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Gravity;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.zendelix.framework.display.DisplayUtils;
import com.zendelix.hohetauern.R;

/**
 * How DividerFragment draws: a space of the given size, with or without a line in it. Sizes are
 * in pixels; the builder takes dp.
 */
public class DividerConfiguration implements Parcelable {

    private final int orientation;
    /**
     * Pixels from the builder's height in dp; the builder's default is 1dp.
     */
    private final int size;
    /**
     * Off by default in the builder, so a divider is only empty space unless a line is asked for.
     */
    private final boolean visible;
    private final int color;
    /**
     * Pixels for 1dp, raised to at least one pixel.
     */
    private final int thickness;
    /**
     * Pixels at both ends of the line: the larger of the builder's start and end margins.
     */
    private final int margin;
    /**
     * TOP, BOTTOM or CENTER_VERTICAL for a horizontal divider, CENTER_HORIZONTAL for a vertical
     * one.
     */
    private final int gravity;
    private final boolean drawLast;

    private DividerConfiguration(int orientation, int size, boolean visible, int color, int thickness, int margin, int gravity, boolean drawLast) {
        this.orientation = orientation;
        this.size = size;
        this.visible = visible;
        this.color = color;
        this.thickness = thickness;
        this.margin = margin;
        this.gravity = gravity;
        this.drawLast = drawLast;
    }

    public static Builder builder() {
        return new Builder();
    }

    public int getOrientation() { return orientation; }
    public int getSize() { return size; }
    public boolean getVisible() { return visible; }
    public int getColor() { return color; }
    public int getThickness() { return thickness; }
    public int getMargin() { return margin; }
    public int getGravity() { return gravity; }
    /** Whether a list decoration also follows the last item. */
    public boolean getDrawLast() { return drawLast; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans travel as 1 or 0, and createFromParcel reads this array back by index.
        dest.writeIntArray(new int[]{orientation, size, visible ? 1 : 0, color, thickness, margin, gravity, drawLast ? 1 : 0});
    }

    public static final Creator<DividerConfiguration> CREATOR = new Creator<DividerConfiguration>() {
        @Override
        public DividerConfiguration createFromParcel(Parcel in) {
            int[] v = in.createIntArray();
            // Indexes follow writeToParcel; any value other than 1 at index 2 or 7 reads as false.
            return new DividerConfiguration(v[0], v[1], v[2] == 1, v[3], v[4], v[5], v[6], v[7] == 1);
        }

        @Override
        public DividerConfiguration[] newArray(int size) {
            return new DividerConfiguration[size];
        }
    };

    public static class Builder {
        private int orientation = LinearLayout.HORIZONTAL;
        private int heightDp = 1;
        private boolean visible = false;
        private int marginStartDp = 0;
        private int marginEndDp = 0;
        private int marginTopDp = 0;
        private int marginBottomDp = 0;
        private boolean drawLast = false;

        public Builder orientation(int orientation) { this.orientation = orientation; return this; }
        public Builder height(int dp) { this.heightDp = dp; return this; }
        public Builder spacing(int dp) { return height(dp); }
        public Builder setSize(int dp) { return height(dp); }
        public Builder includeLast(boolean drawLast) { this.drawLast = drawLast; return this; }
        public Builder setDrawLast(boolean drawLast) { return includeLast(drawLast); }
        /** Whether a line is drawn in the space. */
        public Builder visible(boolean visible) { this.visible = visible; return this; }
        public Builder drawLine(boolean drawLine) { return visible(drawLine); }
        public Builder showLine(boolean showLine) { return visible(showLine); }
        /**
         * Left and right are start and end, and build keeps only the larger, so marginLeft(8) with
         * marginRight(16) gives 16dp at both ends.
         */
        public Builder marginLeft(int dp) { this.marginStartDp = dp; return this; }
        public Builder marginRight(int dp) { this.marginEndDp = dp; return this; }
        public Builder inset(int dp) { this.marginStartDp = dp; this.marginEndDp = dp; return this; }
        public Builder marginTop(int dp) { this.marginTopDp = dp; return this; }
        public Builder marginBottom(int dp) { this.marginBottomDp = dp; return this; }

        /**
         * Example: marginTop 8 with marginBottom 0 gives BOTTOM, 0 with 8 gives TOP, and 4 with 4
         * gives CENTER_VERTICAL.
         */
        public DividerConfiguration build(Context context) {
            // The line keeps the larger inset at both ends, and sits away from the larger
            // margin across it.
            int gravity = marginTopDp > marginBottomDp ? Gravity.BOTTOM
                    : marginBottomDp > marginTopDp ? Gravity.TOP : Gravity.CENTER_VERTICAL;
            // A vertical divider drops the top and bottom choice and is centred across its width.
            if (orientation == LinearLayout.VERTICAL) {
                gravity = Gravity.CENTER_HORIZONTAL;
            }
            return new DividerConfiguration(orientation,
                    DisplayUtils.dpToPxInt(context, (float) heightDp),
                    visible,
                    ContextCompat.getColor(context, R.color.framework_divider),
                    Math.max(1, DisplayUtils.dpToPxInt(context, 1f)),
                    DisplayUtils.dpToPxInt(context, (float) Math.max(marginStartDp, marginEndDp)),
                    gravity, drawLast);
        }
    }
}
