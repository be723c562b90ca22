/*
 * Gathers resource ids from the app's R class into nested classes named after the groups that the
 * formatting and SDK code reads. The groups are display strings, plurals, app strings and boolean
 * switches. Callers depend only on these names, so an R entry can be renamed by changing one line
 * here.
 */
package com.zendelix.resources;

import com.zendelix.hohetauern.R;

/**
 * The resource ids that the formatting and SDK packages read, under the names they use.
 * Names that stand for one value share one resource.
 */
public final class AppResources {

    /**
     * String ids for the formatters, and each field here has the same name as the resource it
     * points to.
     */
    public static final class StringIds {
        /**
         * In each class, upper-case names come first and camel-case names follow, each run in
         * alphabetical order, so a new id goes where its name sorts.
         */
        public static final int FEATURES_UNITS_SYSTEM = R.string.FEATURES_UNITS_SYSTEM;
        public static final int MATERIALS_ELEVATION_UNITS = R.string.MATERIALS_ELEVATION_UNITS;
        public static final int TEMPERATURE_LABEL = R.string.TEMPERATURE_LABEL;
        public static final int UNIT_LABEL_IMPERIAL = R.string.UNIT_LABEL_IMPERIAL;
        public static final int UNIT_LABEL_METRIC = R.string.UNIT_LABEL_METRIC;
        /**
         * Sixteen compass ids, a long and a short one for each of the eight points from north
         * round through north-west.
         */
        public static final int compassEastLong = R.string.compassEastLong;
        public static final int compassEastShort = R.string.compassEastShort;
        public static final int compassNorthEastLong = R.string.compassNorthEastLong;
        public static final int compassNorthEastShort = R.string.compassNorthEastShort;
        public static final int compassNorthLong = R.string.compassNorthLong;
        public static final int compassNorthShort = R.string.compassNorthShort;
        public static final int compassNorthWestLong = R.string.compassNorthWestLong;
        public static final int compassNorthWestShort = R.string.compassNorthWestShort;
        public static final int compassSouthEastLong = R.string.compassSouthEastLong;
        public static final int compassSouthEastShort = R.string.compassSouthEastShort;
        public static final int compassSouthLong = R.string.compassSouthLong;
        public static final int compassSouthShort = R.string.compassSouthShort;
        public static final int compassSouthWestLong = R.string.compassSouthWestLong;
        public static final int compassSouthWestShort = R.string.compassSouthWestShort;
        public static final int compassWestLong = R.string.compassWestLong;
        public static final int compassWestShort = R.string.compassWestShort;
        /**
         * Nine ids are named for combinations of days, hours, minutes and seconds, plus
         * durationValue. Only the listed combinations exist, so there is, for example, no
         * hours-and-seconds id.
         */
        public static final int durationDays = R.string.durationDays;
        public static final int durationDaysHours = R.string.durationDaysHours;
        public static final int durationDaysHoursMinutes = R.string.durationDaysHoursMinutes;
        public static final int durationDaysMinutes = R.string.durationDaysMinutes;
        public static final int durationHours = R.string.durationHours;
        public static final int durationHoursMinutes = R.string.durationHoursMinutes;
        public static final int durationMinutes = R.string.durationMinutes;
        public static final int durationMinutesSeconds = R.string.durationMinutesSeconds;
        public static final int durationSeconds = R.string.durationSeconds;
        public static final int durationValue = R.string.durationValue;
        /**
         * elapsedText and remainingText each have a WithValue twin.
         */
        public static final int elapsedText = R.string.elapsedText;
        public static final int elapsedTextWithValue = R.string.elapsedTextWithValue;
        /**
         * File-size ids for four magnitudes, from bytes to gigabytes.
         */
        public static final int fileSizeBytes = R.string.fileSizeBytes;
        public static final int fileSizeGigabytes = R.string.fileSizeGigabytes;
        public static final int fileSizeKilobytes = R.string.fileSizeKilobytes;
        public static final int fileSizeMegabytes = R.string.fileSizeMegabytes;
        /**
         * hoursAndMinutes points at a different resource from durationHoursMinutes.
         */
        public static final int hoursAndMinutes = R.string.hoursAndMinutes;
        public static final int remainingText = R.string.remainingText;
        public static final int remainingTextWithValue = R.string.remainingTextWithValue;
        public static final int unknown = R.string.unknown;
    }

    /**
     * Plural ids are read through R.plurals, not R.string, for the same four units the duration
     * ids are named after.
     */
    public static final class Plurals {
        public static final int days = R.plurals.days;
        public static final int hours = R.plurals.hours;
        public static final int minutes = R.plurals.minutes;
        public static final int seconds = R.plurals.seconds;
    }

    /**
     * The class is named like R's own nested class, so references read
     * AppResources.string.value_placeholder, the same shape as R.string.value_placeholder.
     */
    public static final class string {
        public static final int value_placeholder = R.string.value_placeholder;
    }

    /**
     * Strings for the SDK side: server choices and keys, titles, default map values, error texts,
     * sort labels and workflow filters.
     */
    public static final class StringResources {
        /**
         * Eight DEV_SERVER ids: five name a server choice and three end in KEY.
         */
        public static final int APP_NAME = R.string.APP_NAME;
        public static final int DEV_SERVER_APPROVAL = R.string.DEV_SERVER_APPROVAL;
        public static final int DEV_SERVER_DEFAULT = R.string.DEV_SERVER_DEFAULT;
        public static final int DEV_SERVER_DEVELOPMENT = R.string.DEV_SERVER_DEVELOPMENT;
        public static final int DEV_SERVER_ENABLED_KEY = R.string.DEV_SERVER_ENABLED_KEY;
        public static final int DEV_SERVER_KEY = R.string.DEV_SERVER_KEY;
        public static final int DEV_SERVER_OTHER = R.string.DEV_SERVER_OTHER;
        public static final int DEV_SERVER_OTHER_URL_KEY = R.string.DEV_SERVER_OTHER_URL_KEY;
        public static final int DEV_SERVER_PRODUCTION = R.string.DEV_SERVER_PRODUCTION;
        public static final int LOCALE_LANGUAGE = R.string.LOCALE_LANGUAGE;
        public static final int LOOP_TOUR_TITLE = R.string.LOOP_TOUR_TITLE;
        public static final int ONE_WAY_TOUR_TITLE = R.string.ONE_WAY_TOUR_TITLE;
        /**
         * appAuthority and communityAuthority are read again further down under the two sync
         * names.
         */
        public static final int appAuthority = R.string.appAuthority;
        /**
         * Five basket titles, a default one and four named ones.
         */
        public static final int basket_title_default = R.string.basket_title_default;
        public static final int basket_title_done = R.string.basket_title_done;
        public static final int basket_title_my_map = R.string.basket_title_my_map;
        public static final int basket_title_planned = R.string.basket_title_planned;
        public static final int basket_title_recently_viewed = R.string.basket_title_recently_viewed;
        public static final int communityAuthority = R.string.communityAuthority;
        /**
         * The default centre is kept as two string resources, so its text has to be parsed into
         * numbers before it can serve as a latitude and longitude.
         */
        public static final int defaultCenterLatitude = R.string.defaultCenterLatitude;
        public static final int defaultCenterLongitude = R.string.defaultCenterLongitude;
        public static final int keyCmsActiveLogonOrganization = R.string.keyCmsActiveLogonOrganization;
        /**
         * One id-cache key for each of eight foreign content types, from baskets to tracks.
         */
        public static final int keyForeignBasketsIdCache = R.string.keyForeignBasketsIdCache;
        public static final int keyForeignConditionsIdCache = R.string.keyForeignConditionsIdCache;
        public static final int keyForeignFacilitiesIdCache = R.string.keyForeignFacilitiesIdCache;
        public static final int keyForeignGastrosIdCache = R.string.keyForeignGastrosIdCache;
        public static final int keyForeignPoisIdCache = R.string.keyForeignPoisIdCache;
        public static final int keyForeignTasksIdCache = R.string.keyForeignTasksIdCache;
        public static final int keyForeignToursIdCache = R.string.keyForeignToursIdCache;
        public static final int keyForeignTracksIdCache = R.string.keyForeignTracksIdCache;
        public static final int keySyncImagesWithMobileData = R.string.keySyncImagesWithMobileData;
        public static final int mapStyleDefault = R.string.mapStyleDefault;
        public static final int mapStyleHybrid = R.string.mapStyleHybrid;
        public static final int mapStyleSummer = R.string.mapStyleSummer;
        public static final int mapStyleWinter = R.string.mapStyleWinter;
        public static final int networkError = R.string.networkError;
        public static final int noNetwork = R.string.noNetwork;
        public static final int notLoggedIn = R.string.notLoggedIn;
        /**
         * Sort labels come in Asc and Desc pairs, eight pairs in all, followed by the group title.
         */
        public static final int sortAscentAsc = R.string.sortAscentAsc;
        public static final int sortAscentDesc = R.string.sortAscentDesc;
        public static final int sortCreatedAtAsc = R.string.sortCreatedAtAsc;
        public static final int sortCreatedAtDesc = R.string.sortCreatedAtDesc;
        public static final int sortFirstPublishedAsc = R.string.sortFirstPublishedAsc;
        public static final int sortFirstPublishedDesc = R.string.sortFirstPublishedDesc;
        public static final int sortLastModifiedAsc = R.string.sortLastModifiedAsc;
        public static final int sortLastModifiedDesc = R.string.sortLastModifiedDesc;
        public static final int sortLengthAsc = R.string.sortLengthAsc;
        public static final int sortLengthDesc = R.string.sortLengthDesc;
        public static final int sortRankingAsc = R.string.sortRankingAsc;
        public static final int sortRankingDesc = R.string.sortRankingDesc;
        public static final int sortRatingAsc = R.string.sortRatingAsc;
        public static final int sortRatingDesc = R.string.sortRatingDesc;
        public static final int sortTitleAsc = R.string.sortTitleAsc;
        public static final int sortTitleDesc = R.string.sortTitleDesc;
        public static final int sortedByGroupTitle = R.string.sortedByGroupTitle;
        /**
         * Both are aliases: syncAuthorityCommunity reads communityAuthority and
         * syncAuthorityWithoutLogin reads appAuthority, so editing either resource changes both
         * names.
         */
        public static final int syncAuthorityCommunity = R.string.communityAuthority;
        public static final int syncAuthorityWithoutLogin = R.string.appAuthority;
        public static final int syncCancelled = R.string.syncCancelled;
        public static final int unknownError = R.string.unknownError;
        public static final int workflowGroupTitle = R.string.workflowGroupTitle;
        public static final int workflowStatesAll = R.string.workflowStatesAll;
        public static final int workflowStatesOthers = R.string.workflowStatesOthers;
        public static final int workflowStatesPublished = R.string.workflowStatesPublished;
    }

    /**
     * Boolean switches, where some upper-case and camel-case names point at the same resource.
     */
    public static final class BoolResources {
        /**
         * KEEP_WORKFLOW_STATE is the same id as keepExistingWorkflow, not a resource of its own
         * name.
         */
        public static final int KEEP_WORKFLOW_STATE = R.bool.keepExistingWorkflow;
        public static final int SKIP_WORKFLOW_NEW = R.bool.SKIP_WORKFLOW_NEW;
        public static final int SYNC_BUDDY_BEACONS = R.bool.SYNC_BUDDY_BEACONS;
        /**
         * SYNC_ENABLED reads R.bool.syncEnabled, just as syncEnabled does.
         */
        public static final int SYNC_ENABLED = R.bool.syncEnabled;
        public static final int SYNC_TASKS_ENABLED = R.bool.SYNC_TASKS_ENABLED;
        public static final int WRAP_CMS_REQUESTS = R.bool.WRAP_CMS_REQUESTS;
        public static final int communitySyncEnabled = R.bool.communitySyncEnabled;
        public static final int foreignContentEnabled = R.bool.foreignContentEnabled;
        public static final int keepExistingWorkflow = R.bool.keepExistingWorkflow;
        public static final int poiContentEnabled = R.bool.poiContentEnabled;
        public static final int requiresLogonOrganization = R.bool.requiresLogonOrganization;
        public static final int syncEnabled = R.bool.syncEnabled;
        public static final int syncOfflineMapsWithCommunity = R.bool.syncOfflineMapsWithCommunity;
    }

    /**
     * useLogonOrganization reads requiresLogonOrganization, the same flag as
     * BoolResources.requiresLogonOrganization.
     */
    public static final class Bool {
        public static final int useLogonOrganization = R.bool.requiresLogonOrganization;
    }
}
