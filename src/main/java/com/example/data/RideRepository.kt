package com.example.data

import kotlinx.coroutines.flow.Flow

/**
 * Hands the ride history of the Room database to the view model.
 */
class RideRepository(private val dao: RideHistoryDao) {
    val allRides: Flow<List<RideHistoryEntity>> = dao.getAllRides()

    suspend fun clearHistory() {
        dao.clearHistory()
    }
}
