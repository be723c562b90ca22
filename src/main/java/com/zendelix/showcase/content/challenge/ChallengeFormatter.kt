/*
 * Turns a challenge's progress, goals and start or end dates into display text, using the unit
 * system and formatters supplied by a FormatterFactory built from the context. The progress,
 * remaining and goal methods all pick the first non-null measure in the same order: distance,
 * elevation gain, time, then track count. Distances go through formatDistance, and the other
 * measures through their matching formatter. Start and end dates are parsed to milliseconds by
 * daysUntil and monthsUntil, and describeTimeLeft maps the gap onto day, week or month strings
 * from resources.
 */
package com.zendelix.showcase.content.challenge

import android.content.Context
import com.zendelix.format.FormattedText
import com.zendelix.format.NumberFormat
import com.zendelix.formatting.FormatterFactory
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.ooi.ChallengeGoal
import com.zendelix.sdk.objects.ooi.ChallengeProgress
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.units.UnitSystem
import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * Turns challenge progress, goals and start or end dates into display strings, using the unit
 * system and formats chosen by FormatterFactory.
 */
class ChallengeFormatter(context: Context) {

    private val formatters = FormatterFactory.create(context)
    private val context = context

    /**
     * An invalid progress yields an empty string, and so does a progress with no measure set; a
     * track count has any fraction dropped by toInt.
     */
    fun formatProgress(challengeProgress: ChallengeProgress): String {
        if (!challengeProgress.isValid) return ""
        return when {
            challengeProgress.distanceCompleted != null -> formatDistance(challengeProgress.distanceCompleted!!)
            challengeProgress.elevationGainCompleted != null -> formatters.createAltitudeFormatter()
                .formatAltitudeAs(challengeProgress.elevationGainCompleted!!).format()
            challengeProgress.timeCompleted != null -> formatters.createValueFormatter()
                .format(challengeProgress.timeCompleted!!).formatShort(false)
            challengeProgress.trackCountCompleted != null -> challengeProgress.trackCountCompleted!!.toInt().toString()
            else -> ""
        }
    }

    /**
     * Returns null when no percentage is set; otherwise the percent formatter shows it as a whole
     * number.
     */
    fun formatPercentage(challengeProgress: ChallengeProgress) =
        challengeProgress.percentageCompleted?.toDouble()?.let {
            formatters.createPercentFormatter().setValue(challengeProgress.percentageCompleted)
                .format(NumberFormat.wholeNumber())
        }

    /**
     * Negative remaining amounts for distance, elevation and time are clamped to 0.0 before
     * formatting; for example, a remaining distance of -120.0 is shown as a zero distance.
     */
    fun formatRemaining(challengeProgress: ChallengeProgress): String {
        if (!challengeProgress.isValid) return ""
        return when {
            challengeProgress.distanceRemaining != null -> formatDistance(
                if (challengeProgress.distanceRemaining!! > 0) challengeProgress.distanceRemaining!! else 0.0
            )
            challengeProgress.elevationGainRemaining != null -> formatters.createAltitudeFormatter().formatAltitudeAs(
                if(challengeProgress.elevationGainRemaining!! > 0) challengeProgress.elevationGainRemaining!! else 0.0
            ).format()
            challengeProgress.timeRemaining != null -> formatters.createValueFormatter().format(
                if(challengeProgress.timeRemaining!! > 0) challengeProgress.timeRemaining!! else 0.0
            ).formatShort(false)
            challengeProgress.trackCountRemaining != null -> challengeProgress.trackCountRemaining!!.toInt().toString()
            else -> ""
        }
    }

    /**
     * A missing participant, or a participant without a progress percentage, counts as not
     * completed, because the missing percentage falls back to 0.0.
     */
    fun isCompleted(challenge: Challenge) =
        challenge.challengeParticipant != null &&
                (challenge.challengeParticipant.progress?.percentageCompleted ?: 0.0) >= 100

    /**
     * True when the participant has reached 100 percent, even if the challenge is still running,
     * or when the challenge itself is finished.
     */
    fun isDone(challenge: Challenge) = isCompleted(challenge) || challenge.isFinished

    /**
     * A finished challenge always gets the ended text; a running one counts down to its end date,
     * and any other counts down to its start date; null means less than one whole day is left.
     */
    fun describeTimeLeft(challengeSnippet: ChallengeSnippet): String? {
        if (challengeSnippet.isFinished) return FormattedText.ofResource(context, R.string.challenges_ended).text
        if (challengeSnippet.isRunning) {
            val daysLeft = daysUntil(challengeSnippet.endDateTime)
            return when {
                daysLeft <= 0L -> null
                daysLeft <= 1L -> FormattedText.ofResource(context, R.string.challenges_endsIn1Day).text
                daysLeft <= 6L -> FormattedText.ofResource(context, R.string.challenges_endsInDays)
                    .withValue(daysLeft.toString()).text
                daysLeft == 7L -> FormattedText.ofResource(context, R.string.challenges_endsIn1Week).text
                // For example, 20 days gives (6 + 20) / 7 = 3 weeks and 8 days gives 2, so this
                // branch covers 2 to 12 weeks, for 8 to 84 days.
                daysLeft <= 12 * 7L -> {
                    // round up to whole weeks
                    val weeksLeft = (6 + daysLeft) / 7
                    FormattedText.ofResource(context, R.string.challenges_endsInWeeks)
                        .withValue(weeksLeft.toString()).text
                }
                else -> {

                    // Reached only when more than 84 days remain.
                    val monthsLeft = monthsUntil(challengeSnippet.endDateTime)
                    FormattedText.ofResource(context, R.string.challenges_endsInMonths)
                        .withValue(monthsLeft.toString()).text
                }
            }
        } else {
            // Uses the same thresholds and week rounding as the end-date branch above.
            val daysBefore = daysUntil(challengeSnippet.startDateTime)
            return when {
                daysBefore <= 0L -> null
                daysBefore <= 1L -> FormattedText.ofResource(context, R.string.challenges_startsInDay).text
                daysBefore <= 6L -> FormattedText.ofResource(context, R.string.challenges_startsInDays)
                    .withValue(daysBefore.toString()).text
                daysBefore == 7L -> FormattedText.ofResource(context, R.string.challenges_startsIn1Week).text
                daysBefore <= 12 * 7L -> {
                    // round up to whole weeks
                    val weeksLeft = (6 + daysBefore) / 7
                    FormattedText.ofResource(context, R.string.challenges_startsInWeeks)
                        .withValue(weeksLeft.toString()).text
                }
                else -> {

                    val monthsBefore = monthsUntil(challengeSnippet.startDateTime)
                    FormattedText.ofResource(context, R.string.challenges_startsInMonths)
                        .withValue(monthsBefore.toString()).text
                }
            }
        }
    }

    /**
     * toDays truncates, so 36 hours ahead gives 1 and 23 hours ahead gives 0; a time that is now
     * or in the past also gives 0.
     */
    private fun daysUntil(dateTime: String): Long {
        val now = System.currentTimeMillis()
        val endTimestamp = formatters.createLabels().fromNameAndSuffix(dateTime).millis
        if (endTimestamp <= now) {
            return 0
        }
        return TimeUnit.MILLISECONDS.toDays(Math.abs(endTimestamp - now))
    }

    private fun monthsUntil(dateTime: String): Int {
        val now = System.currentTimeMillis()
        val endTimestamp = formatters.createLabels().fromNameAndSuffix(dateTime).millis
        if (endTimestamp <= now) {
            return 0
        }
        // The remaining span is read as a date counted from the epoch, and its whole months since
        // the epoch are returned; with a 12 * 7 day minimum this is at least about 2.
        val remainingDate = Calendar.getInstance()
        remainingDate.timeInMillis = TimeUnit.MILLISECONDS.toMillis(Math.abs(endTimestamp - now))
        return (remainingDate.get(Calendar.YEAR) - 1970) * 12 + remainingDate.get(Calendar.MONTH)
    }

    /**
     * Every "{1}" in the template is replaced; a null goal replaces it with an empty string.
     */
    fun fillGoalTemplate(titleTemplate: String, goal: ChallengeGoal?): String {
        return titleTemplate.replace("{1}", formatGoal(goal))
    }

    /**
     * Unlike formatProgress, a goal distance is shown as a whole number, and a goal time goes
     * through formatRounded.
     */
    fun formatGoal(goal: ChallengeGoal?): String {
        goal?.let {
            return when {
                goal.distance != null -> formatDistance(goal.distance!!, true)
                goal.elevationGain != null -> formatters.createAltitudeFormatter()
                    .formatAltitudeAs(goal.elevationGain!!).format()
                goal.time != null -> formatters.createValueFormatter().formatRounded(goal.time!!)
                    .formatShort(false)
                goal.trackCount != null ->  FormattedText.ofResource(context, R.string.msg_trackN)
                    .withFirst(goal.trackCount!!.toInt().toString()).text
                else -> ""
            }
        }
        return ""
    }

    /**
     * asWhole is set only by formatGoal; progress and remaining distances use the formatter's
     * default number format.
     */
    private fun formatDistance(distance: Double, asWhole: Boolean = false): String {
        // In imperial units, distances over 1600 m are passed in metres like shorter distances.
        val distanceFormatter = if (formatters.unitSystem == UnitSystem.IMPERIAL) {
            if (distance > 1600.0) {
                formatters.createDistanceFormatter().setValue(
                    distance
                )
            } else {
                formatters.createDistanceFormatter().setValue(distance)
            }
        } else {
            formatters.createDistanceFormatter().setValue(distance)
        }
        return if (asWhole) {
            distanceFormatter.format(NumberFormat.wholeNumber())
        } else {
            distanceFormatter.format()
        }
    }

    companion object
}
