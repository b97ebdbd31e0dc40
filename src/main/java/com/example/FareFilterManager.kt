/*
 * Stores the fare filter's switches and fare bounds in the private fare_filter preferences file.
 * Every setter saves with apply(), so the new value can be read at once and is written to disk
 * later.
 */
package com.example

import android.content.Context

/**
 * The fare filter's saved settings: off by default, with the range 50 to 100.
 */
class FareFilterManager(context: Context) {

    private val prefs = context.getSharedPreferences("fare_filter", Context.MODE_PRIVATE)

    fun isFilterEnabled(): Boolean = prefs.getBoolean("filter_enabled", false)

    fun setFilterEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("filter_enabled", enabled).apply()
    }

    fun getMinFare(): Int = prefs.getInt("min_fare", 50)

    fun getMaxFare(): Int = prefs.getInt("max_fare", 100)

    fun setDistanceFilterEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("distance_filter_enabled", enabled).apply()
    }
}
