/*
 * Wires the ride history schema into Room's open cycle. On a fresh file Room calls
 * createAllTables, which writes the ride_history table and records the identity hash. On later
 * opens Room checks that hash and calls onValidateSchema, which compares the live table against
 * the expected column list. The invalidation tracker watches ride_history so that observing
 * queries re-run after writes, and rideHistoryDao hands out a single lazily built DAO bound to
 * this database.
 */
package com.example.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class RideDatabase_Impl : RideDatabase() {
  /**
   * Built on the first rideHistoryDao() call and then reused, so every caller shares one DAO
   * instance tied to this database.
   */
  private val _rideHistoryDao: Lazy<RideHistoryDao> = lazy {
    RideHistoryDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The leading 1 is the schema version and must match the version in the @Database annotation.
    // The first hash is the same value that createAllTables stores in room_master_table.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "b286b6aef8a1bb3eefedadd229c27b92", "f3d70c39cba783631cae3be4444857d5") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // id uses AUTOINCREMENT, so SQLite never reuses an id, even after rows are deleted.
        // pickupKm and tripKm are the only nullable columns, matching the Float? fields of the
        // entity.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `ride_history` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `fare` INTEGER NOT NULL, `fareString` TEXT NOT NULL, `pickupKm` REAL, `tripKm` REAL, `pickupLocation` TEXT NOT NULL, `dropoffLocation` TEXT NOT NULL, `appName` TEXT NOT NULL, `timestamp` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Stores the identity hash so that a later open can tell whether the on-disk schema
        // matches this code.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b286b6aef8a1bb3eefedadd229c27b92')")
      }

      // Drops only ride_history and leaves room_master_table in place; this runs when a
      // destructive migration rebuilds the schema.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `ride_history`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Sets up change tracking on every open, so the flow returned by getAllRides can react to
      // writes.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected table description column by column, reads the real one from the
      // connection, and reports a mismatch as a failed result whose message carries both
      // descriptions.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsRideHistory: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRideHistory.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsRideHistory.put("fare", TableInfo.Column("fare", "INTEGER", true, 0, null, 1))
        _columnsRideHistory.put("fareString", TableInfo.Column("fareString", "TEXT", true, 0, null, 1))
        // Unlike the other columns, pickupKm and tripKm are declared without NOT NULL, and the
        // check must agree or validation fails.
        _columnsRideHistory.put("pickupKm", TableInfo.Column("pickupKm", "REAL", false, 0, null, 1))
        _columnsRideHistory.put("tripKm", TableInfo.Column("tripKm", "REAL", false, 0, null, 1))
        _columnsRideHistory.put("pickupLocation", TableInfo.Column("pickupLocation", "TEXT", true, 0, null, 1))
        _columnsRideHistory.put("dropoffLocation", TableInfo.Column("dropoffLocation", "TEXT", true, 0, null, 1))
        _columnsRideHistory.put("appName", TableInfo.Column("appName", "TEXT", true, 0, null, 1))
        _columnsRideHistory.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1))
        val _foreignKeysRideHistory: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRideHistory: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRideHistory: TableInfo = TableInfo("ride_history", _columnsRideHistory, _foreignKeysRideHistory, _indicesRideHistory)
        val _existingRideHistory: TableInfo = read(connection, "ride_history")
        // Equality also covers foreign keys and indices, which are both expected to be empty, so
        // an index added to the table outside this code also fails the check.
        if (!_infoRideHistory.equals(_existingRideHistory)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |ride_history(com.example.data.RideHistoryEntity).
              | Expected:
              |""".trimMargin() + _infoRideHistory + """
              |
              | Found:
              |""".trimMargin() + _existingRideHistory)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // ride_history is the only table tracked. The DAO's flow names the same table, and that is how
    // inserts and clears reach its observers.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "ride_history")
  }

  public override fun clearAllTables() {
    // Deletes every row of ride_history, the only table this database declares.
    super.performClear(false, "ride_history")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // The list comes back empty because the DAO needs no type converters, as its companion shows.
    _typeConvertersMap.put(RideHistoryDao::class, RideHistoryDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun rideHistoryDao(): RideHistoryDao = _rideHistoryDao.value
}
