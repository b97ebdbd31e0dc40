/*
 * Inserts two rides directly through the database's DAO and checks that the view model's history
 * and earnings flows pick them up, then empties both through the view model. The later timestamp
 * must come first in the history, the fares must sum to 120 + 80 = 200, and a null trip distance
 * must survive storage. Clearing must bring the history back to an empty list and the total back
 * to 0.
 */
package com.example

import com.example.data.RideDatabase
import com.example.data.RideHistoryEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RideHistoryTest : AppHarness() {

    /**
     * Only fare and timestamp vary between rides; fareString is built from fare, so 120 gives
     * "₹120". tripKm is left null so the null case can be checked after reading back.
     */
    private fun ride(fare: Int, timestamp: Long) =
        RideHistoryEntity(fare = fare, fareString = "₹$fare", pickupKm = 1.5f, tripKm = null,
            pickupLocation = "Station", dropoffLocation = "Airport", appName = "Ola", timestamp = timestamp)

    @Test
    fun insertedRidesReachTheHistoryNewestFirstWithTheirTotalUntilCleared() {
        launch()
        // Both flows keep a collector for the whole test, and it is cancelled at the end.
        // Unconfined starts each collector on the calling thread, so no dispatcher loop has to
        // run.
        val watching = CoroutineScope(Dispatchers.Unconfined)
        watching.launch { vm.rideHistory.collect {} }
        watching.launch { vm.totalEarnings.collect {} }
        val dao = RideDatabase.getInstance(app).rideHistoryDao()
        runBlocking {
            dao.insertRide(ride(120, timestamp = 1_000))
            dao.insertRide(ride(80, timestamp = 2_000))
        }
        // Waits until both flows have caught up, because the inserts reach the view model
        // asynchronously.
        waitUntil { vm.rideHistory.value.size == 2 && vm.totalEarnings.value == 200 }
        // The ride with timestamp 2000 (fare 80) comes before the one at 1000 (fare 120), so the
        // order is newest first.
        assertEquals(listOf(80, 120), vm.rideHistory.value.map { it.fare })
        assertEquals(null, vm.rideHistory.value.first().tripKm)
        // The rides went to an on-disk database file with this name.
        assertTrue(app.getDatabasePath("ride_taker_database").exists())

        vm.clearHistory()
        waitUntil { vm.rideHistory.value.isEmpty() && vm.totalEarnings.value == 0 }
        watching.cancel()
    }
}
