/*
 * Turns a byte count into a localized size string. It picks bytes, kilobytes, megabytes or
 * gigabytes by thresholds that step by 1024, then fills the matching resource's value placeholder
 * through FormattedText. The result is computed on the first getText call and cached, so
 * withNumberFormat must be called before that to take effect.
 */
package com.zendelix.format

import android.content.Context
import com.zendelix.resources.AppResources
import com.zendelix.math.Units
import java.util.Locale

/**
 * Formats a byte count as a file-size string.
 */
class FileSizeFormatter(
    private val context: Context,
    private val locale: Locale,
    private val bytes: Long) {

    /**
     * An empty string means the text is not computed yet; getText fills it once.
     */
    private var text: String

    /**
     * Defaults to one decimal with grouping; the byte branch ignores it and prints the raw count.
     */
    private var numberFormat: NumberFormat

    init {
        text = ""
        numberFormat = NumberFormat.oneDecimal()
    }

    fun withNumberFormat(numberFormat: NumberFormat): FileSizeFormatter {
        this.numberFormat = numberFormat
        return this
    }

    fun getText(): String {
        if (text.isEmpty()) {
            text = formatBytes(bytes)
        }

        return text
    }

    /**
     * Thresholds step by 1024, so 1536 bytes becomes 1.5 in the kilobyte resource.
     */
    private fun formatBytes(bytes: Long): String {
        val formattedText: FormattedText

        if (bytes < Units.byteUnits.kilobytesToBytes(1.0)) {
            formattedText = FormattedText.createResource(context, AppResources.StringIds.fileSizeBytes).withValue(bytes.toString())
        } else {
            val kiloBytes = Units.byteUnits.bytesToKilobytes(bytes)

            if (kiloBytes < Units.byteUnits.megabytesToKilobytes(1.0)) {
                formattedText = FormattedText.createResource(context, AppResources.StringIds.fileSizeKilobytes).withValue(numberFormat.format(locale, kiloBytes))
            } else {
                val megaBytes = Units.byteUnits.kilobytesToMegabytes(kiloBytes)

                // For 5,000,000 bytes: 4882.8 kilobytes is past 1024, and 4.77 megabytes is below
                // 1024, so the megabyte resource shows 4.8.
                if (megaBytes < Units.byteUnits.gigabytesToMegabytes(1.0)) {
                    formattedText = FormattedText.createResource(context, AppResources.StringIds.fileSizeMegabytes).withValue(numberFormat.format(locale, megaBytes))
                } else {
                    val gigaBytes = Units.byteUnits.megabytesToGigabytes(megaBytes)

                    formattedText = FormattedText.createResource(context, AppResources.StringIds.fileSizeGigabytes).withValue(numberFormat.format(locale, gigaBytes))
                }
            }
        }

        return formattedText.text
    }
}
