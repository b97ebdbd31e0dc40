/*
 * Stores the driver-zone and no-zone switches in the private location_filter preferences file.
 * Each zone's locations are kept as one comma-separated string, and only the switches have setters
 * here.
 */
package com.example

import android.content.Context

/**
 * The zone filters' saved settings: each is off by default, with an empty list of locations.
 */
class LocationFilterManager(context: Context) {

    private val prefs = context.getSharedPreferences("location_filter", Context.MODE_PRIVATE)

    fun isDriverZoneEnabled(): Boolean = prefs.getBoolean("driver_zone_enabled", false)

    fun setDriverZoneEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("driver_zone_enabled", enabled).apply()
    }

    fun getDriverZoneLocations(): List<String> = locations("driver_zone_locations")

    fun isNoZoneEnabled(): Boolean = prefs.getBoolean("no_zone_enabled", false)

    fun setNoZoneEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("no_zone_enabled", enabled).apply()
    }

    fun getNoZoneLocations(): List<String> = locations("no_zone_locations")

    /**
     * Splits on commas, trims each part and drops blanks, so a missing key gives an empty list and
     * " A, ,B," gives [A, B].
     */
    private fun locations(key: String): List<String> =
        prefs.getString(key, "").orEmpty().split(",").map { it.trim() }.filter { it.isNotEmpty() }
}
