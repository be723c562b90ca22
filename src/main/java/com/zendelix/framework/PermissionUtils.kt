package com.zendelix.framework

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.fragment.app.Fragment

/**
 * Location permission and location settings checks.
 */
object PermissionUtils {

    /** True when the fine or the coarse location permission is granted. */
    @JvmStatic
    fun hasLocationPermission(context: Context): Boolean =
        listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).any {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }

    /** True when location is switched on in the device settings. */
    @JvmStatic
    fun isLocationEnabled(context: Context): Boolean =
        (context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager)
            ?.let { LocationManagerCompat.isLocationEnabled(it) } ?: false

    /** The newest last known fix of all providers, or null without permission or fix. */
    @JvmStatic
    @SuppressLint("MissingPermission")
    fun getLastLocation(context: Context): Location? {
        if (!hasLocationPermission(context)) return null
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        return manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
    }

    private val LOCATION_PERMISSIONS = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    private const val REQUEST_LOCATION = 7001
    private const val REQUEST_CAMERA = 7002

    /** True when location may be used; otherwise the fragment asks for it (answered in its onRequestPermissionsResult). */
    @JvmStatic
    fun hasLocationPermission(fragment: Fragment): Boolean {
        if (hasLocationPermission(fragment.requireContext())) return true
        fragment.requestPermissions(LOCATION_PERMISSIONS, REQUEST_LOCATION)
        return false
    }

    @JvmStatic
    fun hasPermissions(fragment: Fragment): Boolean = hasLocationPermission(fragment)

    /** True when the camera may be used; otherwise the fragment asks for it. */
    @JvmStatic
    fun hasCameraPermission(fragment: Fragment): Boolean {
        if (ContextCompat.checkSelfPermission(fragment.requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) return true
        fragment.requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
        return false
    }

    @JvmStatic
    fun checkLocationSettings(context: Context): Boolean = isLocationEnabled(context)

    /** True when this is the answer to the location request and a location permission was granted. */
    @JvmStatic
    fun isGranted(context: Context, requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean =
        requestCode == REQUEST_LOCATION && grantResults.any { it == PackageManager.PERMISSION_GRANTED }

    @JvmStatic
    fun onLocationPermissionsResult(context: Context, requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean =
        isGranted(context, requestCode, permissions, grantResults)

    /** True when this is the answer to the camera request and it was granted; a refusal shows [deniedText]. */
    @JvmStatic
    fun onCameraPermissionsResult(context: Context, requestCode: Int, permissions: Array<out String>, grantResults: IntArray, @StringRes deniedText: Int): Boolean {
        if (requestCode != REQUEST_CAMERA) return false
        val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        if (!granted) Toast.makeText(context, deniedText, Toast.LENGTH_LONG).show()
        return granted
    }

    @JvmStatic
    fun getLastKnownLocation(context: Context?): Location? = context?.let { getLastLocation(it) }

    @JvmStatic
    fun hasGpsProvider(context: Context?): Boolean =
        (context?.getSystemService(Context.LOCATION_SERVICE) as? LocationManager)?.allProviders?.contains(LocationManager.GPS_PROVIDER) == true
}
