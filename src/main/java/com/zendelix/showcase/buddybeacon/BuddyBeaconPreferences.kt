/*
 * Keeps the buddy beacon settings and state in one private SharedPreferences file and exposes them
 * as typed properties that go to the file on every access. Enum choices are stored by their
 * ordinal, so the declaration order of SendingDuration and SendingHours is part of the stored
 * data. sendingHours combines two stored values, the sending mode and the chosen hour step, into
 * one number. The paused watching ids live in a string set that is copied, changed and written
 * back on each update. Listeners registered through the companion see writes from every instance,
 * because all instances open the same named file.
 */
package com.zendelix.showcase.buddybeacon

import android.content.Context
import android.content.SharedPreferences
import android.text.format.DateUtils
import com.zendelix.format.FormattedText
import com.zendelix.formatting.FormatterFactory
import com.zendelix.hohetauern.R
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit

class BuddyBeaconPreferences(private val context: Context) {

    /**
     * Every setter here uses apply(), so the new value is visible to readers at once while the
     * disk write happens later in the background.
     */
    private val buddybeaconPreferences = context.getSharedPreferences(SHARED_PREF_BUDDY_BEACON_NAMESPACE, Context.MODE_PRIVATE)

    var knowledgePagesShown: Boolean
        get() = buddybeaconPreferences.getBoolean(BUDDYBEACON_PREF_KNOWLEDGEPAGES_SHOWN, false)
        set(value) = buddybeaconPreferences.edit().putBoolean(BUDDYBEACON_PREF_KNOWLEDGEPAGES_SHOWN, value).apply()

    /**
     * Has the same effect as assigning false to knowledgePagesShown.
     */
    fun resetKnowledgePagesShown() {
        buddybeaconPreferences.edit().putBoolean(BUDDYBEACON_PREF_KNOWLEDGEPAGES_SHOWN, false).apply()
    }

    var sendingDuration: SendingDuration
        get() {
            // The ordinal is the stored value, and AUTO is used when nothing was written yet, so a
            // fresh install counts as auto sending.
            val valueOrdinal = buddybeaconPreferences.getInt(BUDDYBEACON_PREF_SENDING_DURATION, SendingDuration.AUTO.ordinal)
            return SendingDuration.values()[valueOrdinal]
        }
        set(value) {
            buddybeaconPreferences.edit().putInt(BUDDYBEACON_PREF_SENDING_DURATION, value.ordinal).apply()
        }

    val isAutoSending: Boolean
        get() = sendingDuration == SendingDuration.AUTO

    var sendingDurationUntilInterval: SendingHours
        get() {
            // THREE is the default step until the user picks another one.
            val valueOrdinal =
                buddybeaconPreferences.getInt(BUDDYBEACON_PREF_SENDING_DURATION_UNTIL_INTERVAL, SendingHours.THREE.ordinal)
            return SendingHours.values()[valueOrdinal]
        }
        set(value) {
            buddybeaconPreferences.edit().putInt(BUDDYBEACON_PREF_SENDING_DURATION_UNTIL_INTERVAL, value.ordinal).apply()
        }

    /**
     * Only INTERVAL mode turns the hour step into a number: for example, INTERVAL with SIX gives
     * 6, while AUTO or MANUAL give 0 whatever step is stored.
     */
    val sendingHours: Int
        get() = when (sendingDuration) {
            SendingDuration.INTERVAL -> sendingDurationUntilInterval.hours
            else -> 0
        }

    val sendingIntervalMillis: Long
        get() {
            // The key comes from a string resource rather than the companion constants, and the
            // default is the second entry of the interval values array, so the settings screen and
            // this getter must share both.
            val intervalValue = buddybeaconPreferences.getString(
                context.getString(R.string.preference_key_buddy_beacon_sending_interval),
                context.resources.getStringArray(R.array.preference_buddy_beacon_sending_interval_values)[1]
            )
            // The stored string counts seconds, for example "60" gives 60000 ms, and a null value
            // falls back to 0.
            return TimeUnit.SECONDS.toMillis(intervalValue?.toLong() ?: 0)
        }

    /**
     * Reads the same key with the same default as sendingIntervalMillis, so both views of the
     * interval stay in step, and a null turns into an empty string.
     */
    var sendingIntervalString: String
        get() = buddybeaconPreferences.getString(
            context.getString(R.string.preference_key_buddy_beacon_sending_interval),
            context.resources.getStringArray(R.array.preference_buddy_beacon_sending_interval_values)[1]
        ).orEmpty()
        set(value) {
            buddybeaconPreferences.edit()
                .putString(context.getString(R.string.preference_key_buddy_beacon_sending_interval), value).apply()
        }

    var isStatusActive: Boolean
        get() = buddybeaconPreferences.getBoolean(BUDDYBEACON_STATUS_ACTIVE, false)
        set(value) = buddybeaconPreferences.edit().putBoolean(BUDDYBEACON_STATUS_ACTIVE, value).apply()

    /**
     * Reads 0 until a value has been written.
     */
    var lastSentTime: Long
        get() = buddybeaconPreferences.getLong(BUDDYBEACON_LAST_SENT_TIME, 0)
        set(value) = buddybeaconPreferences.edit().putLong(BUDDYBEACON_LAST_SENT_TIME, value).apply()

    val pausedWatchingList: Set<String>
        get() = buddybeaconPreferences.getStringSet(BUDDYBEACON_PAUSED_WATCHING_LIST, emptySet()).orEmpty()

    fun addPausedWatching(ids: List<String>?) {
        if (!ids.isNullOrEmpty()) {
            // getStringSet must not have its result changed in place, so the set is copied before
            // the ids are added; a null or empty ids list writes nothing.
            val list =
                buddybeaconPreferences.getStringSet(BUDDYBEACON_PAUSED_WATCHING_LIST, mutableSetOf<String>())?.toMutableSet()
                    ?: mutableSetOf()
            // Ids already present collapse into the set, so adding the same id twice stores it
            // once.
            list.addAll(ids)
            buddybeaconPreferences.edit().putStringSet(BUDDYBEACON_PAUSED_WATCHING_LIST, list).apply()
        }
    }

    fun removePausedWatching(ids: List<String>?) {
        if (!ids.isNullOrEmpty()) {
            val list =
                buddybeaconPreferences.getStringSet(BUDDYBEACON_PAUSED_WATCHING_LIST, mutableSetOf<String>())?.toMutableSet()
                    ?: mutableSetOf()
            // Ids that are not in the set are ignored.
            list.removeAll(ids)
            buddybeaconPreferences.edit().putStringSet(BUDDYBEACON_PAUSED_WATCHING_LIST, list).apply()
        }
    }

    fun isPausedWatching(id: String): Boolean {
        // Only reads the set, so no copy is needed here.
        return buddybeaconPreferences.getStringSet(BUDDYBEACON_PAUSED_WATCHING_LIST, mutableSetOf<String>())?.contains(id) ?: false
    }

    enum class SendingDuration(private val rawValue: String) {
        INTERVAL("interval"),
        AUTO("auto"),
        MANUAL("manual"),
    }

    /**
     * Duration in hours
     */
    enum class SendingHours(private val rawValue: Int) {
        /**
         * next() and previous() walk the declaration order, and the ordinal is what gets stored,
         * so the constants are kept in ascending order of hours.
         */
        THREE(3),

        SIX(6),

        NINE(9),

        TWELVE(12),

        EIGHTEEN(18),

        TWENTYFOUR(24),

        FORTYEIGHT(48),

        SEVENTYTWO(72);

        val hours: Int
            get() = rawValue

        /**
         * Stops at the last constant: SEVENTYTWO.next() returns SEVENTYTWO itself. Because it is
         * declared as an operator, it also backs ++ on a variable of this type.
         */
        operator fun next(): SendingHours {
            if (ordinal + 1 < values().size) {
                return values()[ordinal + 1]
            }
            return values().get(ordinal)
        }

        /**
         * Stops at the first constant: THREE.previous() returns THREE itself.
         */
        fun previous(): SendingHours {
            if (ordinal - 1 > -1) {
                return values()[ordinal - 1]
            }
            return values().get(ordinal)
        }

        fun toDisplayString(context: Context): String {
            // Formats only the hour count, for example 12 for TWELVE, through the app's rounded
            // value formatter.
            return FormatterFactory.create(context).createValueFormatter().formatRounded(rawValue.toDouble()).formatShort(false)
        }

        /** Returns the share text for the point in time at which this duration ends from now.
         *
         * Durations of 48 hours and more use the formatted date, shorter ones the relative time span,
         * each followed by the time of day.
         */
        fun getShareText(context: Context): String {
            // The end time is now plus the step: SIX at time T gives T + 21,600,000 ms.
            val sendingHoursTime = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(rawValue.toLong())
            // A day is the smallest unit in which the span is shown, and the abbreviated relative
            // style is requested.
            val relativeTime = DateUtils.getRelativeTimeSpanString(
                sendingHoursTime,
                System.currentTimeMillis(),
                DateUtils.DAY_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE
            )
            // The time of day always uses the 24-hour pattern, in the device locale.
            val exactTime = SimpleDateFormat("HH:mm", Locale.getDefault()).format(sendingHoursTime)
            val formattedTime =
                FormatterFactory.create(context).createLabels().fromMillis(sendingHoursTime).formatWithFlags(131092)
            // Both branches fill the same text resource and differ only in the date part put in
            // front of the time.
            return if (rawValue >= FORTYEIGHT.rawValue) {
                FormattedText.ofResource(context, R.string.buddybeacon_share_fixed_body)
                    .withValue("$formattedTime $exactTime")
                    .format()
            } else {
                FormattedText.ofResource(context, R.string.buddybeacon_share_fixed_body)
                    .withValue("$relativeTime $exactTime")
                    .format()
            }
        }
    }

    companion object {
        private const val SHARED_PREF_BUDDY_BEACON_NAMESPACE = "buddybeacon_preferences"
        private const val BUDDYBEACON_PREF_KNOWLEDGEPAGES_SHOWN = "buddybeacon_pref_knowledgepages_shown"
        private const val BUDDYBEACON_PREF_SENDING_DURATION = "buddybeacon_pref_sending_duration"
        private const val BUDDYBEACON_PREF_SENDING_DURATION_UNTIL_INTERVAL = "buddybeacon_pref_sending_duration_until_interval"
        private const val BUDDYBEACON_STATUS_ACTIVE = "buddybeacon_status_active"
        private const val BUDDYBEACON_LAST_SENT_TIME = "buddybeacon_last_sent_time"
        private const val BUDDYBEACON_PAUSED_WATCHING_LIST = "buddybeacon_paused_watching_list"

        /**
         * Each call builds a throwaway instance only to reach the shared named file.
         * SharedPreferences holds only a weak reference to the listener, so the caller has to keep
         * its own reference for callbacks to keep arriving.
         */
        fun registerListener(context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) {
            BuddyBeaconPreferences(context).buddybeaconPreferences.registerOnSharedPreferenceChangeListener(listener)
        }

        @JvmStatic
        fun unregisterListener(context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) {
            // Removal only works when it is given the same listener object that was registered.
            BuddyBeaconPreferences(context).buddybeaconPreferences.unregisterOnSharedPreferenceChangeListener(listener)
        }
    }
}
