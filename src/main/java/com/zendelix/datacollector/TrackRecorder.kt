package com.zendelix.datacollector

import android.content.Context
import android.location.Location
import android.util.Log
import java.io.File
import java.io.IOException

/**
 * Developer-mode logger of the raw fixes a [DataCollector] receives: one CSV line per fix in
 * `logs/datacollector_<start millis>.csv` of the app's external files folder.
 */
class TrackRecorder(context: Context) {
    private val file: File? = context.getExternalFilesDir(null)?.let { File(it, "logs") }
        ?.takeIf { it.isDirectory || it.mkdirs() }
        ?.let { File(it, "datacollector_${System.currentTimeMillis()}.csv") }

    /**
     * Appends the raw [location], the number of track points so far and the filtered altitude.
     */
    fun record(location: Location, locations: List<Location>, filteredAltitude: Float) {
        val out = file ?: return
        try {
            if (!out.exists()) out.writeText("time,latitude,longitude,altitude,accuracy,speed,bearing,provider,points,filteredAltitude\n")
            out.appendText(listOf(location.time, location.latitude, location.longitude, location.altitude,
                location.accuracy, location.speed, location.bearing, location.provider,
                locations.size, filteredAltitude).joinToString(",") + "\n")
        } catch (e: IOException) {
            Log.e(TrackRecorder::class.java.name, "Failed to write the fix log", e)
        }
    }
}
