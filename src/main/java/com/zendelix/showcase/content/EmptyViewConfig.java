/*
 * Holds an immutable set of empty-list settings that Builder creates and that travel between
 * fragments as a Parcelable. writeToParcel and CREATOR handle the five fields in one fixed order,
 * writing booleans as 1 or 0. Builder starts with both flags true, iconRes 0 and a null title and
 * text. Its alias setters write to the same fields as icon, title and text.
 */
package com.zendelix.showcase.content;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.DrawableRes;

/**
 * What a list shows when it has no entries: an icon, a title, a text and whether its button is
 * offered. Travels in fragment arguments.
 */
public class EmptyViewConfig implements Parcelable {

    /**
     * Drawable resource id, 0 when no icon is set.
     */
    @DrawableRes
    private final int iconRes;
    private final String title;
    private final String text;
    private final boolean showIcon;
    private final boolean showButton;

    /**
     * Private, so instances come only from Builder.build or CREATOR.
     */
    private EmptyViewConfig(int iconRes, String title, String text, boolean showIcon, boolean showButton) {
        this.iconRes = iconRes;
        this.title = title;
        this.text = text;
        this.showIcon = showIcon;
        this.showButton = showButton;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Same as builder(): each call returns a new, independent Builder.
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    /** The icon, or 0 for none. */
    public int getIconRes() { return iconRes; }
    public String getTitle() { return title; }
    public String getText() { return text; }
    /**
     * True only when an icon is also set: with showIcon true and iconRes 0 this returns false and
     * no image is added.
     */
    public boolean getShowIcon() { return showIcon && iconRes != 0; }
    public boolean getShowButton() { return showButton; }

    @Override
    public int describeContents() {
        // No field holds a file descriptor, so no special contents are declared.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must match the read order in createFromParcel.
        dest.writeInt(iconRes);
        dest.writeString(title);
        dest.writeString(text);
        // Booleans go as ints; createFromParcel treats only 1 as true.
        dest.writeInt(showIcon ? 1 : 0);
        dest.writeInt(showButton ? 1 : 0);
    }

    public static final Creator<EmptyViewConfig> CREATOR = new Creator<EmptyViewConfig>() {
        @Override
        public EmptyViewConfig createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so these reads happen in the order
            // writeToParcel wrote the fields.
            return new EmptyViewConfig(in.readInt(), in.readString(), in.readString(), in.readInt() == 1, in.readInt() == 1);
        }

        @Override
        public EmptyViewConfig[] newArray(int size) {
            return new EmptyViewConfig[size];
        }
    };

    public static class Builder {
        private int iconRes;
        private String title;
        private String text;
        /**
         * Both flags start on unless the caller turns them off; title and text stay null if never
         * set.
         */
        private boolean showIcon = true;
        private boolean showButton = true;

        public Builder icon(@DrawableRes int iconRes) { this.iconRes = iconRes; return this; }
        /**
         * Alias of icon; when several icon setters are called, the last one wins.
         */
        public Builder setIcon(@DrawableRes int iconRes) { return icon(iconRes); }
        public Builder setIconRes(@DrawableRes int iconRes) { return icon(iconRes); }
        public Builder setIconResource(@DrawableRes int iconRes) { return icon(iconRes); }
        public Builder title(String title) { this.title = title; return this; }
        public Builder setTitle(String title) { return title(title); }
        /** The text under the title (also called message or subtitle). */
        public Builder text(String text) { this.text = text; return this; }
        public Builder setText(String text) { return text(text); }
        /**
         * Like subtitle and the other message setters, this writes the same text field as text().
         */
        public Builder message(String message) { return text(message); }
        public Builder setMessage(String message) { return text(message); }
        public Builder withMessage(String message) { return text(message); }
        public Builder subtitle(String subtitle) { return text(subtitle); }
        public Builder showIcon(boolean showIcon) { this.showIcon = showIcon; return this; }
        public Builder showButton(boolean showButton) { this.showButton = showButton; return this; }

        /**
         * Takes the builder's current values, so the builder can be changed and used again without
         * affecting earlier results.
         */
        public EmptyViewConfig build() {
            return new EmptyViewConfig(iconRes, title, text, showIcon, showButton);
        }
    }
}
