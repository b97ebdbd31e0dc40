package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Represents a past ride stored in the Room database
 */
@Entity(tableName = "ride_history")
data class RideHistoryEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val fare: Int,
    val fareString: String,
    val pickupKm: Float?,
    val tripKm: Float?,
    val pickupLocation: String,
    val dropoffLocation: String,
    val appName: String,
    val timestamp: Long = System.currentTimeMillis()
)
