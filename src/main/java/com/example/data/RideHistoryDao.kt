package com.example.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * DAO for querying and managing the ride history records
 */
@Dao
interface RideHistoryDao {
    /**
     * Gets all ride history entities ordered by timestamp desc, as a reactive stream
     */
    @Query("SELECT * FROM ride_history ORDER BY timestamp DESC")
    fun getAllRides(): Flow<List<RideHistoryEntity>>

    /**
     * Inserts a single ride into history
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRide(ride: RideHistoryEntity)

    /**
     * Deletes all ride records from history table
     */
    @Query("DELETE FROM ride_history")
    suspend fun clearHistory()
}
