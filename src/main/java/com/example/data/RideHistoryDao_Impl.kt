/*
 * Carries out the three ride history operations over raw SQLite statements. Inserts go through a
 * reusable adapter that binds each entity field by position into an INSERT OR REPLACE. Reads run
 * through a flow that re-runs the SELECT whenever ride_history changes and rebuilds the whole list
 * each time. Clearing runs one DELETE as a write, which in turn triggers a fresh emission from
 * that flow.
 */
package com.example.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class RideHistoryDao_Impl(
  __db: RoomDatabase,
) : RideHistoryDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfRideHistoryEntity: EntityInsertAdapter<RideHistoryEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfRideHistoryEntity = object : EntityInsertAdapter<RideHistoryEntity>() {
      // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the next id. For example, an
      // entity with the default id 0 gets a new row, while id 5 replaces the existing row 5.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `ride_history` (`id`,`fare`,`fareString`,`pickupKm`,`tripKm`,`pickupLocation`,`dropoffLocation`,`appName`,`timestamp`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: RideHistoryEntity) {
        // Bind positions are 1-based and must follow the column order in the query text above.
        statement.bindLong(1, entity.id.toLong())
        statement.bindLong(2, entity.fare.toLong())
        statement.bindText(3, entity.fareString)
        val _tmpPickupKm: Float? = entity.pickupKm
        if (_tmpPickupKm == null) {
          statement.bindNull(4)
        } else {
          // A Float widens to a double exactly, and getAllRides narrows it back to the same Float.
          // A null distance is stored as SQL NULL.
          statement.bindDouble(4, _tmpPickupKm.toDouble())
        }
        val _tmpTripKm: Float? = entity.tripKm
        if (_tmpTripKm == null) {
          statement.bindNull(5)
        } else {
          statement.bindDouble(5, _tmpTripKm.toDouble())
        }
        statement.bindText(6, entity.pickupLocation)
        statement.bindText(7, entity.dropoffLocation)
        statement.bindText(8, entity.appName)
        statement.bindLong(9, entity.timestamp)
      }
    }
  }

  /**
   * Runs on a writable connection inside a transaction.
   */
  public override suspend fun insertRide(ride: RideHistoryEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfRideHistoryEntity.insert(_connection, ride)
  }

  public override fun getAllRides(): Flow<List<RideHistoryEntity>> {
    val _sql: String = "SELECT * FROM ride_history ORDER BY timestamp DESC"
    // The flow runs the block once when it is collected and again after each change to
    // ride_history. Each time it emits a complete, newly built list ordered newest first.
    return createFlow(__db, false, arrayOf("ride_history")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name once, before the row loop, so the order of columns in
        // SELECT * does not matter; a missing column throws.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFare: Int = getColumnIndexOrThrow(_stmt, "fare")
        val _columnIndexOfFareString: Int = getColumnIndexOrThrow(_stmt, "fareString")
        val _columnIndexOfPickupKm: Int = getColumnIndexOrThrow(_stmt, "pickupKm")
        val _columnIndexOfTripKm: Int = getColumnIndexOrThrow(_stmt, "tripKm")
        val _columnIndexOfPickupLocation: Int = getColumnIndexOrThrow(_stmt, "pickupLocation")
        val _columnIndexOfDropoffLocation: Int = getColumnIndexOrThrow(_stmt, "dropoffLocation")
        val _columnIndexOfAppName: Int = getColumnIndexOrThrow(_stmt, "appName")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _result: MutableList<RideHistoryEntity> = mutableListOf()
        // step() returns true once for each row, so an empty table yields an empty list.
        while (_stmt.step()) {
          val _item: RideHistoryEntity
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpFare: Int
          _tmpFare = _stmt.getLong(_columnIndexOfFare).toInt()
          val _tmpFareString: String
          _tmpFareString = _stmt.getText(_columnIndexOfFareString)
          val _tmpPickupKm: Float?
          if (_stmt.isNull(_columnIndexOfPickupKm)) {
            _tmpPickupKm = null
          } else {
            _tmpPickupKm = _stmt.getDouble(_columnIndexOfPickupKm).toFloat()
          }
          val _tmpTripKm: Float?
          if (_stmt.isNull(_columnIndexOfTripKm)) {
            _tmpTripKm = null
          } else {
            _tmpTripKm = _stmt.getDouble(_columnIndexOfTripKm).toFloat()
          }
          val _tmpPickupLocation: String
          _tmpPickupLocation = _stmt.getText(_columnIndexOfPickupLocation)
          val _tmpDropoffLocation: String
          _tmpDropoffLocation = _stmt.getText(_columnIndexOfDropoffLocation)
          val _tmpAppName: String
          _tmpAppName = _stmt.getText(_columnIndexOfAppName)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          // The arguments are positional and must follow the entity's constructor order.
          _item = RideHistoryEntity(_tmpId,_tmpFare,_tmpFareString,_tmpPickupKm,_tmpTripKm,_tmpPickupLocation,_tmpDropoffLocation,_tmpAppName,_tmpTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when reading a row throws.
        _stmt.close()
      }
    }
  }

  /**
   * Removes every row, and subscribers to getAllRides then receive an empty list. Because of
   * AUTOINCREMENT, SQLite keeps its id counter, so new rides continue from the highest id ever
   * used.
   */
  public override suspend fun clearHistory() {
    val _sql: String = "DELETE FROM ride_history"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // A single step is enough, because DELETE returns no rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The list is empty because every entity field is a number or a String, which SQLite stores
     * directly.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
