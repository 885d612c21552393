/*
 * Implements the Room database for the two tables, vpn_profiles and usage_statistics, at schema
 * version 2. createOpenHelper wires an anonymous RoomOpenHelper.Delegate into the configured
 * SQLite helper factory. The delegate creates, drops and validates the tables, clears leftover
 * triggers before a migration, and relays lifecycle events to the registered callbacks. The static
 * accessors let the delegate reach the database's callback list and current database. The DAO
 * getters build each DAO lazily and share it for the life of the instance. clearAllTables empties
 * both tables and then compacts the file.
 */
package it.valrevan.room;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import unnamed.UsageStatisticsDao;
import unnamed.VpnProfileDao;

public final class Database_Impl extends Database {
    /**
     * Volatile so the unsynchronized first read in the getter sees either null or a fully
     * constructed DAO.
     */
    public volatile UsageStatisticsDao usageStatisticsDao;
    public volatile VpnProfileDao vpnProfileDao;

    @Override
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // Room checks the stored identity hash in room_master_table against the first hash string
        // passed with this delegate, and the second is an accepted legacy value.
        RoomOpenHelper openHelper = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `vpn_profiles` (`uuid` TEXT NOT NULL, `name` TEXT NOT NULL, `text1` TEXT NOT NULL, `text2` TEXT NOT NULL, `owner` TEXT NOT NULL, `usage` INTEGER NOT NULL, `preferred` INTEGER NOT NULL, `connect_on_boot` INTEGER NOT NULL, `enable_auto_connect` INTEGER NOT NULL, `mobile_connect` INTEGER NOT NULL, `mobile_pause` INTEGER NOT NULL, `mobile_disconnect` INTEGER NOT NULL, `wimax_connect` INTEGER NOT NULL, `wimax_pause` INTEGER NOT NULL, `wimax_disconnect` INTEGER NOT NULL, `wifi_connect` INTEGER NOT NULL, `wifi_pause` INTEGER NOT NULL, `wifi_disconnect` INTEGER NOT NULL, `enable_on_demand` INTEGER NOT NULL, `has_on_demand_routes` INTEGER NOT NULL, PRIMARY KEY(`uuid`))");
                SupportSQLiteDatabase db2 = db;
                // This is the version-2 layout with id, uuid, bytes_sent and bytes_received, the
                // same layout MIGRATION_1_2 produces, so fresh and migrated databases end up
                // alike.
                db2.execSQL("CREATE TABLE IF NOT EXISTS `usage_statistics` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `uuid` TEXT NOT NULL, `start_time` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `bytes_sent` INTEGER NOT NULL, `bytes_received` INTEGER NOT NULL)");
                db2.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE on a fixed id keeps a single master row, so a repeated create
                // overwrites the hash instead of adding rows.
                db2.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a04983f6f8ee516d5d9461be21015f04')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `vpn_profiles`");
                db.execSQL("DROP TABLE IF EXISTS `usage_statistics`");
                // The callback list may be null when none were registered, so it is checked before
                // size() is read. Each callback is told that the data was destroyed.
                if (Database_Impl.getCallbacks(Database_Impl.this) != null) {
                    int size = Database_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        Database_Impl.this.mCallbacks.get(i).onDestructiveMigration(db);
                    }
                }
            }

            // Drops the FTS content sync triggers left in the database.
            @Override
            public void onPreMigrate(SupportSQLiteDatabase db) {
                List<String> dropSql = new ArrayList<>();
                // Trigger names are collected and the cursor is closed before any DROP runs, so
                // sqlite_master is not changed while it is still being read.
                Cursor cursor = db.query("SELECT name FROM sqlite_master WHERE type = 'trigger'");
                try {
                    while (cursor.moveToNext()) {
                        dropSql.add(cursor.getString(0));
                    }
                } finally {
                    cursor.close();
                }
                for (String triggerName : dropSql) {
                    // Only triggers with this prefix are dropped; any other trigger is kept.
                    if (triggerName.startsWith("room_fts_content_sync_")) {
                        db.execSQL("DROP TRIGGER IF EXISTS " + triggerName);
                    }
                }
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase db) {
            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {
                // Runs only when the database file is first created, after createAllTables,
                // passing the same db to every registered callback in list order.
                List<? extends RoomDatabase.Callback> callbacks = Database_Impl.getCallbacks(Database_Impl.this);
                if (callbacks != null) {
                    for (RoomDatabase.Callback callback : callbacks) {
                        callback.onCreate(db);
                    }
                }
            }

            // Keeps the open database and starts change tracking on it, as Room requires.
            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                Database_Impl.setDatabase(Database_Impl.this, db);
                Database_Impl.this.internalInitInvalidationTracker(db);
                List<? extends RoomDatabase.Callback> callbacks = Database_Impl.getCallbacks(Database_Impl.this);
                if (callbacks != null) {
                    for (RoomDatabase.Callback callback : callbacks) {
                        callback.onOpen(db);
                    }
                }
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // The Column arguments are the name, the SQL type, the not-null flag, the
                // primary-key position, the default and the source flag. Position 1 marks uuid as
                // the only key column, and 0 marks a non-key column.
                HashMap<String, TableInfo.Column> _columnsVpnProfiles = new HashMap(20);
                _columnsVpnProfiles.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 1, null, 1));
                _columnsVpnProfiles.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
                _columnsVpnProfiles.put("text1", new TableInfo.Column("text1", "TEXT", true, 0, null, 1));
                _columnsVpnProfiles.put("text2", new TableInfo.Column("text2", "TEXT", true, 0, null, 1));
                _columnsVpnProfiles.put("owner", new TableInfo.Column("owner", "TEXT", true, 0, null, 1));
                _columnsVpnProfiles.put("usage", new TableInfo.Column("usage", "INTEGER", true, 0, null, 1));
                _columnsVpnProfiles.put("preferred", new TableInfo.Column("preferred", "INTEGER", true, 0, null, 1));
                _columnsVpnProfiles.put("connect_on_boot", new TableInfo.Column("connect_on_boot", "INTEGER", true, 0, null, 1));
                _columnsVpnProfiles.put("enable_auto_connect", new TableInfo.Column("enable_auto_connect", "INTEGER", true, 0, null, 1));
                _columnsVpnProfiles.put("mobile_connect", new TableInfo.Column("mobile_connect", "INTEGER", true, 0, null, 1));
                _columnsVpnProfiles.put("mobile_pause", new TableInfo.Column("mobile_pause", "INTEGER", true, 0, null, 1));
                _columnsVpnProfiles.put("mobile_disconnect", new TableInfo.Column("mobile_disconnect", "INTEGER", true, 0, null, 1));
                _columnsVpnProfiles.put("wimax_connect", new TableInfo.Column("wimax_connect", "INTEGER", true, 0, null, 1));
                _columnsVpnProfiles.put("wimax_pause", new TableInfo.Column("wimax_pause", "INTEGER", true, 0, null, 1));
                _columnsVpnProfiles.put("wimax_disconnect", new TableInfo.Column("wimax_disconnect", "INTEGER", true, 0, null, 1));
                _columnsVpnProfiles.put("wifi_connect", new TableInfo.Column("wifi_connect", "INTEGER", true, 0, null, 1));
                _columnsVpnProfiles.put("wifi_pause", new TableInfo.Column("wifi_pause", "INTEGER", true, 0, null, 1));
                _columnsVpnProfiles.put("wifi_disconnect", new TableInfo.Column("wifi_disconnect", "INTEGER", true, 0, null, 1));
                _columnsVpnProfiles.put("enable_on_demand", new TableInfo.Column("enable_on_demand", "INTEGER", true, 0, null, 1));
                _columnsVpnProfiles.put("has_on_demand_routes", new TableInfo.Column("has_on_demand_routes", "INTEGER", true, 0, null, 1));
                HashSet<TableInfo.ForeignKey> _foreignKeysVpnProfiles = new HashSet(0);
                HashSet<TableInfo.Index> _indicesVpnProfiles = new HashSet(0);
                TableInfo _infoVpnProfiles = new TableInfo("vpn_profiles", _columnsVpnProfiles, _foreignKeysVpnProfiles, _indicesVpnProfiles);
                // TableInfo.read builds the same description from the live table, so equals fails
                // on any added, missing or retyped column.
                TableInfo _existingVpnProfiles = TableInfo.read(db, "vpn_profiles");
                if (!_infoVpnProfiles.equals(_existingVpnProfiles)) {
                    // Returns at the first mismatching table, so usage_statistics is never checked
                    // when vpn_profiles already differs. The message prints both descriptions side
                    // by side.
                    return new RoomOpenHelper.ValidationResult(false, "vpn_profiles(it.valrevan.room.VpnProfileDbItem).\n Expected:\n" + _infoVpnProfiles + "\n Found:\n" + _existingVpnProfiles);
                }
                // id is key position 1. AUTOINCREMENT does not appear in TableInfo, so only the
                // column set, types, nullability and key are compared.
                HashMap<String, TableInfo.Column> _columnsUsageStatistics = new HashMap(6);
                _columnsUsageStatistics.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsUsageStatistics.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 0, null, 1));
                _columnsUsageStatistics.put("start_time", new TableInfo.Column("start_time", "INTEGER", true, 0, null, 1));
                _columnsUsageStatistics.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, 1));
                _columnsUsageStatistics.put("bytes_sent", new TableInfo.Column("bytes_sent", "INTEGER", true, 0, null, 1));
                _columnsUsageStatistics.put("bytes_received", new TableInfo.Column("bytes_received", "INTEGER", true, 0, null, 1));
                HashSet<TableInfo.ForeignKey> _foreignKeysUsageStatistics = new HashSet(0);
                HashSet<TableInfo.Index> _indicesUsageStatistics = new HashSet(0);
                TableInfo _infoUsageStatistics = new TableInfo("usage_statistics", _columnsUsageStatistics, _foreignKeysUsageStatistics, _indicesUsageStatistics);
                TableInfo _existingUsageStatistics = TableInfo.read(db, "usage_statistics");
                // A valid result needs both tables to match.
                if (_infoUsageStatistics.equals(_existingUsageStatistics)) {
                    return new RoomOpenHelper.ValidationResult(true, null);
                }
                return new RoomOpenHelper.ValidationResult(false, "usage_statistics(it.valrevan.room.UsageStatistics).\n Expected:\n" + _infoUsageStatistics + "\n Found:\n" + _existingUsageStatistics);
            }
        }, "a04983f6f8ee516d5d9461be21015f04", "d7a90fdecaed4d0a25e7433c50410d0f");
        Context context = config.context;
        String str = config.name;
        // The context is required because the builder needs it. The name from the configuration
        // and this RoomOpenHelper, as the lifecycle callback, go into the helper that the
        // configured factory creates.
        if (context != null) {
            return config.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(context).name(str).callback(openHelper).build());
        }
        throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
    }

    public static List<? extends RoomDatabase.Callback> getCallbacks(Database_Impl impl) {
        return impl.mCallbacks;
    }

    /**
     * Sets the database field that the Room base class reads, and returns the same object to allow
     * chaining.
     */
    public static SupportSQLiteDatabase setDatabase(Database_Impl impl, SupportSQLiteDatabase database) {
        impl.mDatabase = database;
        return database;
    }

    public static List callbacksOf(Database_Impl impl) {
        return impl.mCallbacks;
    }

    /**
     * Empties both tables in one transaction, then checkpoints and compacts the file.
     */
    @Override
    public void clearAllTables() {
        // Room throws here when called on the main thread unless main-thread queries were allowed.
        assertNotMainThread();
        SupportSQLiteDatabase db = getOpenHelper().getWritableDatabase();
        try {
            beginTransaction();
            db.execSQL("DELETE FROM `vpn_profiles`");
            db.execSQL("DELETE FROM `usage_statistics`");
            // If either DELETE throws, this line is skipped, and endTransaction rolls back both
            // deletes together.
            setTransactionSuccessful();
        } finally {
            endTransaction();
            // The checkpoint and VACUUM sit in finally, so they run even after a failed delete.
            // The checkpoint cursor is closed at once, because only its side effect is needed.
            db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite rejects VACUUM inside a transaction, so it is skipped while an outer
            // transaction is still open on this connection.
            if (!db.inTransaction()) {
                db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public InvalidationTracker createInvalidationTracker() {
        // Both maps are empty because there are no shadow tables and no views. The tracker watches
        // only the two named tables.
        return new InvalidationTracker(this, new HashMap(0), new HashMap(0), "vpn_profiles", "usage_statistics");
    }

    /**
     * Uses double-checked locking: the fast path returns an existing DAO without locking, and the
     * synchronized block makes sure at most one VpnProfileDao is built per instance, even when
     * first calls race.
     */
    @Override
    public VpnProfileDao vpnProfileDao() {
        VpnProfileDao _vpnProfileDao;
        if (this.vpnProfileDao != null) {
            return this.vpnProfileDao;
        }
        synchronized (this) {
            if (this.vpnProfileDao == null) {
                this.vpnProfileDao = new VpnProfileDao(this);
            }
            _vpnProfileDao = this.vpnProfileDao;
        }
        return _vpnProfileDao;
    }

    /**
     * Same lazy, locked, single-instance scheme as vpnProfileDao, and it also locks on this, so
     * the two getters never build at the same time.
     */
    @Override
    public UsageStatisticsDao usageStatisticsDao() {
        UsageStatisticsDao _usageStatisticsDao;
        if (this.usageStatisticsDao != null) {
            return this.usageStatisticsDao;
        }
        synchronized (this) {
            if (this.usageStatisticsDao == null) {
                this.usageStatisticsDao = new UsageStatisticsDao(this);
            }
            _usageStatisticsDao = this.usageStatisticsDao;
        }
        return _usageStatisticsDao;
    }
}
