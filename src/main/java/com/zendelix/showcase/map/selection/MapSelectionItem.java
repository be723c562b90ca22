/*
 * Holds the data of one row in the map selection list: the key the adapter resolves on tap, the
 * display texts and icon, the info page id, and the access data that decides whether the row is
 * locked. Subclasses supply the row kind through getType, and its ItemType id also serves as the
 * list's view type.
 */
package com.zendelix.showcase.map.selection;

import com.zendelix.sdk.objects.project.map.PayFeature;

public abstract class MapSelectionItem {

    /**
     * Resolved by the adapter on tap: as a map name for base map rows, and as a raw style or
     * overlay name for the other rows.
     */
    private String key;
    private String title;
    private String subtitle;
    private String infoId;
    private String iconUrl;
    private int accessLevel;
    private PayFeature payFeature;
    private boolean enabled = true;
    /**
     * False marks a locked row; the adapter then reports access data instead of saving, and the
     * holders dim the row to 0.3 alpha.
     */
    private boolean active;
    /**
     * Shown in place of the title only when no title is set; zero means there is no count.
     */
    private int count;

    protected MapSelectionItem(String key) {
        this.key = key;
    }

    /** A layer row: its help key is the info page id, its pro feature the access level. */
    protected MapSelectionItem(String key, String title, String subtitle, String helpKey, String iconUrl, int proFeature) {
        this(key);
        this.title = title;
        this.subtitle = subtitle;
        this.infoId = helpKey;
        this.iconUrl = iconUrl;
        this.accessLevel = proFeature;
    }

    public String getKey() {
        return key;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isActive() {
        return active;
    }

    public String getTitle() {
        return title;
    }

    public boolean hasTitle() {
        return title != null;
    }

    public int getCount() {
         return count;
    }

    public boolean hasCount() {
        return count != 0;
    }

    public String getInfoId() {
        return infoId;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public int getAccessLevel() {
        return accessLevel;
    }

    public PayFeature getPayFeature() {
        return payFeature;
    }

    public abstract ItemType getType();

    protected void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    protected void setActive(final boolean active) {
        this.active = active;
    }

    protected void setTitle(final String title) {
        this.title = title;
    }

    protected void setCount(final int count) {
        this.count = count;
    }

    protected void setSubtitle(final String subtitle) {
        this.subtitle = subtitle;
    }

    protected void setInfoId(final String infoId) {
        this.infoId = infoId;
    }

    protected void setIconUrl(final String iconUrl) {
        this.iconUrl = iconUrl;
    }

    protected void setAccessLevel(final int accessLevel) {
        this.accessLevel = accessLevel;
    }

    protected void setPayFeature(final PayFeature payFeature) {
        this.payFeature = payFeature;
    }

    /**
     * Row kinds; each id doubles as the adapter's view type, so the ids must stay distinct.
     */
    enum ItemType {
        HEADER(0),
        BASE_MAP(1),
        STYLE (2),
        ACTIVITY_LAYER(3),
        ADDITIONAL_LAYER(4);

        private int mId;

        ItemType(final int id) {
            mId = id;
        }

        /**
         * Return the ItemType with the supplied id.
         *
         * @param id The id to look for.
         * @return The ItemType.
         */
        public static ItemType fromId(final int id) {
            // Linear search over the values; an id with no match, for example 9, falls back to
            // HEADER.
            for (ItemType itemType : ItemType.values()) {
                if (itemType.getId() == id) {
                    return itemType;
                }
            }

            return HEADER;
        }

        public int getId() {
            return mId;
        }

        boolean isAdditionalLayer() {
            return this == ADDITIONAL_LAYER;
        }

        boolean isSelectable() {
            // Headers are the only rows that cannot be selected.
            return this != HEADER;
        }

    }

}
