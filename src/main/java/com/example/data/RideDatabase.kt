package com.example.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Main Room Database for the application
 */
@Database(entities = [RideHistoryEntity::class], version = 1, exportSchema = false)
abstract class RideDatabase : RoomDatabase() {
    abstract fun rideHistoryDao(): RideHistoryDao

    companion object {
        /**
         * Makes a write from one thread visible to the unlocked read in other threads.
         */
        @Volatile
        private var INSTANCE: RideDatabase? = null

        /**
         * Provides a singleton instance of the database
         */
        fun getInstance(context: Context): RideDatabase {
            // Double-checked locking: the unlocked read skips synchronizing once the instance
            // exists, and the second read under the lock stops two threads from each building a
            // database.
            return INSTANCE ?: synchronized(this) {
                val instance = INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    RideDatabase::class.java,
                    "ride_taker_database"
                )
                    // Allow destructive migration to clear older schema incompatibilities automatically
                    .fallbackToDestructiveMigration(true)
                    .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
