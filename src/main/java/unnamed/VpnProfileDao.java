/*
 * Stores and loads VpnProfileDbItem rows in the vpn_profiles table through one Room database
 * handle. The constructor builds three entity adapters and one shared delete statement, all bound
 * to that handle. The two write methods run them inside explicit transactions. Each read method
 * acquires a pooled query, maps cursor columns back into items, and closes the cursor and returns
 * the query in a finally block. Flags are written as 1 or 0 and read back as "not zero", so the
 * write and read paths must keep the same column names and the same order of values.
 */
package unnamed;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * All fields are final and set once in the constructor, so every method of one instance works
 * against the same database and the same adapter objects.
 */
public final class VpnProfileDao {
    /**
     * Database handle that every adapter, statement and query here is created from; its
     * beginTransaction, setTransactionSuccessful and endTransaction calls wrap both writes.
     */
    public final AppDatabase database;
    /**
     * Insert adapter whose placeholders 1 to 20 must follow the column list in its INSERT text;
     * insertProfile only reaches it after the update changed no row.
     */
    public final EntityInsertionAdapter<VpnProfileDbItem> insertionAdapter;
    /**
     * Delete adapter keyed by uuid alone; every other field of the item it is handed is ignored.
     */
    public final EntityDeletionOrUpdateAdapter<VpnProfileDbItem> deleteAdapter;
    /**
     * Update adapter that binds all twenty columns and then the uuid again as the WHERE key; the
     * row count its handle call returns drives the insert-or-update choice in insertProfile.
     */
    public final EntityDeletionOrUpdateAdapter<VpnProfileDbItem> updateAdapter;
    /**
     * Reusable compiled DELETE by uuid. A caller must acquire it, bind it, execute it and then
     * release it, in that order, so the next caller can take the same statement.
     */
    public final SharedSQLiteStatement deleteByUuidStatement;

    /**
     * Creates each adapter against the given database. The SQL text of each adapter is fixed here,
     * and each bind method below must match the placeholder order of its own query.
     */
    public VpnProfileDao(AppDatabase database) {
        this.database = database;
        // Placeholders are 1-based and follow the column order in createQuery: uuid at 1, name at
        // 2, primaryText into text1 at 3, secondaryText into text2 at 4, owner at 5, usage at 6,
        // then the fourteen flags at 7 to 20.
        insertionAdapter = new EntityInsertionAdapter<VpnProfileDbItem>(database) {
            @Override
            public void bind(SupportSQLiteStatement sqlBinder, VpnProfileDbItem vpnProfileDbItem) {
                // Each text field is bound as SQL NULL when it is null and as text otherwise, so a
                // missing name or owner is stored as NULL rather than as some placeholder string.
                if (vpnProfileDbItem.uuid == null) {
                    sqlBinder.bindNull(1);
                } else {
                    sqlBinder.bindString(1, vpnProfileDbItem.uuid);
                }
                if (vpnProfileDbItem.name == null) {
                    sqlBinder.bindNull(2);
                } else {
                    sqlBinder.bindString(2, vpnProfileDbItem.name);
                }
                if (vpnProfileDbItem.primaryText == null) {
                    sqlBinder.bindNull(3);
                } else {
                    sqlBinder.bindString(3, vpnProfileDbItem.primaryText);
                }
                if (vpnProfileDbItem.secondaryText == null) {
                    sqlBinder.bindNull(4);
                } else {
                    sqlBinder.bindString(4, vpnProfileDbItem.secondaryText);
                }
                if (vpnProfileDbItem.owner == null) {
                    sqlBinder.bindNull(5);
                } else {
                    sqlBinder.bindString(5, vpnProfileDbItem.owner);
                }
                // usage is bound as a long with no range check, so whatever value the item holds
                // is stored unchanged.
                sqlBinder.bindLong(6, vpnProfileDbItem.getUsage());
                // Each flag is stored as 1 for true and 0 for false. For example, preferred true
                // binds 1 at slot 7. The readers below turn any non-zero value back into true.
                sqlBinder.bindLong(7, vpnProfileDbItem.preferred ? 1 : 0);
                sqlBinder.bindLong(8, vpnProfileDbItem.connectOnBoot ? 1 : 0);
                sqlBinder.bindLong(9, vpnProfileDbItem.enableAutoConnect ? 1 : 0);
                sqlBinder.bindLong(10, vpnProfileDbItem.getMobileConnect() ? 1 : 0);
                sqlBinder.bindLong(11, vpnProfileDbItem.getMobilePause() ? 1 : 0);
                sqlBinder.bindLong(12, vpnProfileDbItem.getMobileDisconnect() ? 1 : 0);
                sqlBinder.bindLong(13, vpnProfileDbItem.getWimaxConnect() ? 1 : 0);
                sqlBinder.bindLong(14, vpnProfileDbItem.getWimaxPause() ? 1 : 0);
                sqlBinder.bindLong(15, vpnProfileDbItem.getWimaxDisconnect() ? 1 : 0);
                sqlBinder.bindLong(16, vpnProfileDbItem.getWifiConnect() ? 1 : 0);
                sqlBinder.bindLong(17, vpnProfileDbItem.getWifiPause() ? 1 : 0);
                sqlBinder.bindLong(18, vpnProfileDbItem.getWifiDisconnect() ? 1 : 0);
                sqlBinder.bindLong(19, vpnProfileDbItem.getEnableOnDemand() ? 1 : 0);
                sqlBinder.bindLong(20, vpnProfileDbItem.getHasOnDemandRoutes() ? 1 : 0);
            }

            // The OR ABORT conflict clause makes a constraint violation throw instead of replacing
            // or skipping the row, which also leaves the enclosing transaction unmarked.
            @Override
            public String createQuery() {
                return "INSERT OR ABORT INTO `vpn_profiles` (`uuid`,`name`,`text1`,`text2`,`owner`,`usage`,`preferred`,`connect_on_boot`,`enable_auto_connect`,`mobile_connect`,`mobile_pause`,`mobile_disconnect`,`wimax_connect`,`wimax_pause`,`wimax_disconnect`,`wifi_connect`,`wifi_pause`,`wifi_disconnect`,`enable_on_demand`,`has_on_demand_routes`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }
        };
        // Only slot 1 is bound because the DELETE text has a single placeholder. A null uuid
        // produces the test "uuid = NULL", which SQL never treats as true, so such a delete
        // removes nothing.
        deleteAdapter = new EntityDeletionOrUpdateAdapter<VpnProfileDbItem>(database) {
            @Override
            public void bind(SupportSQLiteStatement sqlBinder, VpnProfileDbItem vpnProfileDbItem) {
                if (vpnProfileDbItem.uuid == null) {
                    sqlBinder.bindNull(1);
                } else {
                    sqlBinder.bindString(1, vpnProfileDbItem.uuid);
                }
            }

            @Override
            public String createQuery() {
                return "DELETE FROM `vpn_profiles` WHERE `uuid` = ?";
            }
        };
        // Slots 1 to 20 repeat the insert binding exactly, and slot 21 feeds the WHERE clause.
        // Both slot 1 and slot 21 come from the same uuid field, so SET uuid writes the key back
        // with its current value.
        updateAdapter = new EntityDeletionOrUpdateAdapter<VpnProfileDbItem>(database) {
            @Override
            public void bind(SupportSQLiteStatement sqlBinder, VpnProfileDbItem vpnProfileDbItem) {
                if (vpnProfileDbItem.uuid == null) {
                    sqlBinder.bindNull(1);
                } else {
                    sqlBinder.bindString(1, vpnProfileDbItem.uuid);
                }
                if (vpnProfileDbItem.name == null) {
                    sqlBinder.bindNull(2);
                } else {
                    sqlBinder.bindString(2, vpnProfileDbItem.name);
                }
                if (vpnProfileDbItem.primaryText == null) {
                    sqlBinder.bindNull(3);
                } else {
                    sqlBinder.bindString(3, vpnProfileDbItem.primaryText);
                }
                if (vpnProfileDbItem.secondaryText == null) {
                    sqlBinder.bindNull(4);
                } else {
                    sqlBinder.bindString(4, vpnProfileDbItem.secondaryText);
                }
                if (vpnProfileDbItem.owner == null) {
                    sqlBinder.bindNull(5);
                } else {
                    sqlBinder.bindString(5, vpnProfileDbItem.owner);
                }
                // Uses the same usage and flag encoding as the insert adapter, so a row written by
                // either path reads back the same way.
                sqlBinder.bindLong(6, vpnProfileDbItem.getUsage());
                sqlBinder.bindLong(7, vpnProfileDbItem.preferred ? 1 : 0);
                sqlBinder.bindLong(8, vpnProfileDbItem.connectOnBoot ? 1 : 0);
                sqlBinder.bindLong(9, vpnProfileDbItem.enableAutoConnect ? 1 : 0);
                sqlBinder.bindLong(10, vpnProfileDbItem.getMobileConnect() ? 1 : 0);
                sqlBinder.bindLong(11, vpnProfileDbItem.getMobilePause() ? 1 : 0);
                sqlBinder.bindLong(12, vpnProfileDbItem.getMobileDisconnect() ? 1 : 0);
                sqlBinder.bindLong(13, vpnProfileDbItem.getWimaxConnect() ? 1 : 0);
                sqlBinder.bindLong(14, vpnProfileDbItem.getWimaxPause() ? 1 : 0);
                sqlBinder.bindLong(15, vpnProfileDbItem.getWimaxDisconnect() ? 1 : 0);
                sqlBinder.bindLong(16, vpnProfileDbItem.getWifiConnect() ? 1 : 0);
                sqlBinder.bindLong(17, vpnProfileDbItem.getWifiPause() ? 1 : 0);
                sqlBinder.bindLong(18, vpnProfileDbItem.getWifiDisconnect() ? 1 : 0);
                sqlBinder.bindLong(19, vpnProfileDbItem.getEnableOnDemand() ? 1 : 0);
                sqlBinder.bindLong(20, vpnProfileDbItem.getHasOnDemandRoutes() ? 1 : 0);
                // Key for the WHERE clause
                if (vpnProfileDbItem.uuid == null) {
                    // A null uuid makes the WHERE test "uuid = NULL", which no row satisfies.
                    // handle then returns 0, and insertProfile falls through to the insert.
                    sqlBinder.bindNull(21);
                } else {
                    sqlBinder.bindString(21, vpnProfileDbItem.uuid);
                }
            }

            @Override
            public String createQuery() {
                // OR ABORT makes a constraint violation during the update throw.
                // setTransactionSuccessful in insertProfile is then skipped, and the transaction
                // rolls back.
                return "UPDATE OR ABORT `vpn_profiles` SET `uuid` = ?,`name` = ?,`text1` = ?,`text2` = ?,`owner` = ?,`usage` = ?,`preferred` = ?,`connect_on_boot` = ?,`enable_auto_connect` = ?,`mobile_connect` = ?,`mobile_pause` = ?,`mobile_disconnect` = ?,`wimax_connect` = ?,`wimax_pause` = ?,`wimax_disconnect` = ?,`wifi_connect` = ?,`wifi_pause` = ?,`wifi_disconnect` = ?,`enable_on_demand` = ?,`has_on_demand_routes` = ? WHERE `uuid` = ?";
            }
        };
        // Unlike the delete adapter, this statement is bound from a bare uuid string, so a caller
        // can remove a row without building an item first.
        deleteByUuidStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Has one placeholder, bound at index 1 by deleteByUuid.
                return "DELETE FROM vpn_profiles WHERE uuid = ?";
            }
        };
    }

    /**
     * Writes the row of item: updates the row with its uuid, or inserts it when there is none.
     */
    public void insertProfile(VpnProfileDbItem item) {
        // Refuses the call when the current thread is inside a suspending transaction, where this
        // blocking use of the connection is not allowed.
        this.database.assertNotSuspendingTransaction();
        // The update and the possible insert share one transaction, so they commit together or
        // roll back together.
        this.database.beginTransaction();
        try {
            // handle returns how many rows the UPDATE changed: non-zero when a row with this uuid
            // exists, and 0 when none does or the uuid is null. Only the 0 case inserts. For
            // example, saving a new item with uuid "a" updates 0 rows and then inserts it. Saving
            // the same item again updates 1 row and skips the insert.
            if (updateAdapter.handle(item) == 0) {
                // Runs inside the same transaction as the update. If the insert throws under OR
                // ABORT, setTransactionSuccessful below is skipped.
                insertionAdapter.insert(item);
            }
            // Must come after both steps. If either step throws, this line is never reached and
            // endTransaction rolls everything back.
            this.database.setTransactionSuccessful();
        } finally {
            // Runs on every path, committing when the transaction was marked successful and
            // rolling back otherwise. Without it, the transaction would stay open on the
            // connection.
            this.database.endTransaction();
        }
    }

    /**
     * Deletes the row with this uuid, through deleteByUuidStatement.
     */
    public void deleteByUuid(String uuid) {
        // Same suspending-transaction guard as insertProfile, checked before the shared statement
        // is taken.
        this.database.assertNotSuspendingTransaction();
        // The shared statement is bound before the transaction begins. Binding slot 1 overwrites
        // whatever a previous use left there.
        SupportSQLiteStatement stmt = deleteByUuidStatement.acquire();
        // A null uuid binds NULL, and "uuid = NULL" matches no row, so the call deletes nothing
        // and does not throw.
        if (uuid == null) {
            stmt.bindNull(1);
        } else {
            stmt.bindString(1, uuid);
        }
        this.database.beginTransaction();
        try {
            // Deletes every row whose uuid equals the argument. The returned row count is not
            // kept, so deleting a uuid that is not stored completes quietly.
            stmt.executeUpdateDelete();
            // Marks the delete for commit; it is skipped if executeUpdateDelete throws.
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            // The statement is released after endTransaction in the same finally block, so it goes
            // back even when the delete throws. Without this, later callers could not reuse it.
            deleteByUuidStatement.release(stmt);
        }
    }

    /**
     * Returns every profile whose connect_on_boot is 1. The query has no ORDER BY, so the order is
     * whatever SQLite yields. An empty match gives an empty list, not null.
     */
    public List<VpnProfileDbItem> getConnectOnBootProfiles() {
        // Pooled query with 0 arguments, matching the absence of placeholders in its SQL; it must
        // be released after the cursor is closed.
        RoomSQLiteQuery acquire =
                RoomSQLiteQuery.acquire("SELECT * FROM vpn_profiles WHERE connect_on_boot = 1", 0);
        this.database.assertNotSuspendingTransaction();
        // The false argument asks Room not to copy the cursor into memory, and null supplies no
        // cancellation signal. Rows are read straight from the connection while the cursor is
        // open.
        Cursor query =
                DBUtil.query(this.database, acquire, false, null);
        try {
            // Each index is looked up by column name, so the physical column order in the table
            // does not matter. A missing column throws here before any row is read.
            int uuidIndex = CursorUtil.getColumnIndexOrThrow(query, "uuid");
            int nameIndex = CursorUtil.getColumnIndexOrThrow(query, "name");
            int text1Index = CursorUtil.getColumnIndexOrThrow(query, "text1");
            int text2Index = CursorUtil.getColumnIndexOrThrow(query, "text2");
            int ownerIndex = CursorUtil.getColumnIndexOrThrow(query, "owner");
            int usageIndex = CursorUtil.getColumnIndexOrThrow(query, "usage");
            int preferredIndex = CursorUtil.getColumnIndexOrThrow(query, "preferred");
            int connectOnBootIndex = CursorUtil.getColumnIndexOrThrow(query, "connect_on_boot");
            int enableAutoConnectIndex = CursorUtil.getColumnIndexOrThrow(query, "enable_auto_connect");
            int mobileConnectIndex = CursorUtil.getColumnIndexOrThrow(query, "mobile_connect");
            int mobilePauseIndex = CursorUtil.getColumnIndexOrThrow(query, "mobile_pause");
            int mobileDisconnectIndex = CursorUtil.getColumnIndexOrThrow(query, "mobile_disconnect");
            int wimaxConnectIndex = CursorUtil.getColumnIndexOrThrow(query, "wimax_connect");
            int wimaxPauseIndex = CursorUtil.getColumnIndexOrThrow(query, "wimax_pause");
            int wimaxDisconnectIndex = CursorUtil.getColumnIndexOrThrow(query, "wimax_disconnect");
            int wifiConnectIndex = CursorUtil.getColumnIndexOrThrow(query, "wifi_connect");
            int wifiPauseIndex = CursorUtil.getColumnIndexOrThrow(query, "wifi_pause");
            int wifiDisconnectIndex = CursorUtil.getColumnIndexOrThrow(query, "wifi_disconnect");
            int enableOnDemandIndex = CursorUtil.getColumnIndexOrThrow(query, "enable_on_demand");
            int hasOnDemandRoutesIndex = CursorUtil.getColumnIndexOrThrow(query, "has_on_demand_routes");
            // The list is given an initial capacity equal to the row count; a count of 0 still
            // yields an empty list.
            ArrayList arrayList = new ArrayList(query.getCount());
            // The cursor starts before the first row, so moveToNext visits each row once and
            // returns false when none remain.
            while (query.moveToNext()) {
                // A NULL text column reads back as null, mirroring the bindNull branch on write.
                String uuid = query.getString(uuidIndex);
                String name = query.getString(nameIndex);
                String text1 = query.getString(text1Index);
                String text2 = query.getString(text2Index);
                String owner = query.getString(ownerIndex);
                long usage = query.getLong(usageIndex);
                // Starts true and is cleared below only when the stored value is 0. This gives the
                // same result as the "!= 0" test used for the other flags.
                boolean hasOnDemandRoutes = true;
                // Any non-zero integer reads as true. For example, a stored 1 gives true and a
                // stored 0 gives false.
                boolean preferred = query.getInt(preferredIndex) != 0;
                boolean connectOnBoot = query.getInt(connectOnBootIndex) != 0;
                boolean enableAutoConnect = query.getInt(enableAutoConnectIndex) != 0;
                boolean mobileConnect = query.getInt(mobileConnectIndex) != 0;
                boolean mobilePause = query.getInt(mobilePauseIndex) != 0;
                boolean mobileDisconnect = query.getInt(mobileDisconnectIndex) != 0;
                boolean wimaxConnect = query.getInt(wimaxConnectIndex) != 0;
                boolean wimaxPause = query.getInt(wimaxPauseIndex) != 0;
                boolean wimaxDisconnect = query.getInt(wimaxDisconnectIndex) != 0;
                boolean wifiConnect = query.getInt(wifiConnectIndex) != 0;
                boolean wifiPause = query.getInt(wifiPauseIndex) != 0;
                boolean wifiDisconnect = query.getInt(wifiDisconnectIndex) != 0;
                boolean enableOnDemand = query.getInt(enableOnDemandIndex) != 0;
                if (query.getInt(hasOnDemandRoutesIndex) == 0) {
                    hasOnDemandRoutes = false;
                }
                // Arguments follow the constructor order: uuid, name, text1 and text2 as the
                // primary and secondary text, owner, usage, then the fourteen flags in column
                // order.
                arrayList.add(new VpnProfileDbItem(uuid, name, text1, text2, owner, usage, preferred, connectOnBoot, enableAutoConnect, mobileConnect, mobilePause, mobileDisconnect, wimaxConnect, wimaxPause, wimaxDisconnect, wifiConnect, wifiPause, wifiDisconnect, enableOnDemand, hasOnDemandRoutes));
            }
            return arrayList;
        } finally {
            // The cursor is closed before the query goes back to the pool. Both steps happen even
            // when a column lookup or a read throws.
            query.close();
            acquire.release();
        }
    }

    /**
     * Finds one profile by exact name, or returns null when none matches. If several rows share
     * the name, LIMIT 1 keeps the first one SQLite returns; with no ORDER BY, which row that is
     * has no set order.
     */
    public VpnProfileDbItem getProfileByName(String str) {
        // Declared once at the top because at most one row is read. It stays true unless that row
        // stores 0.
        boolean hasOnDemandRoutes = true;
        // Pooled query with one argument slot, matching the single placeholder for name.
        RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT * FROM vpn_profiles WHERE name = ? LIMIT 1", 1);
        // A null name binds NULL. "name = NULL" is never true in SQL, so the method returns null
        // even if some rows store a NULL name.
        if (str == null) {
            acquire.bindNull(1);
        } else {
            acquire.bindString(1, str);
        }
        // Same suspending-transaction guard, run after binding and before the cursor is opened.
        this.database.assertNotSuspendingTransaction();
        Cursor query = DBUtil.query(this.database, acquire, false, null);
        // Stays null when the cursor holds no row, which is how "not found" reaches the caller.
        VpnProfileDbItem vpnProfileDbItem = null;
        try {
            int uuidIndex = CursorUtil.getColumnIndexOrThrow(query, "uuid");
            int nameIndex = CursorUtil.getColumnIndexOrThrow(query, "name");
            int text1Index = CursorUtil.getColumnIndexOrThrow(query, "text1");
            int text2Index = CursorUtil.getColumnIndexOrThrow(query, "text2");
            int ownerIndex = CursorUtil.getColumnIndexOrThrow(query, "owner");
            int usageIndex = CursorUtil.getColumnIndexOrThrow(query, "usage");
            int preferredIndex = CursorUtil.getColumnIndexOrThrow(query, "preferred");
            int connectOnBootIndex = CursorUtil.getColumnIndexOrThrow(query, "connect_on_boot");
            int enableAutoConnectIndex = CursorUtil.getColumnIndexOrThrow(query, "enable_auto_connect");
            int mobileConnectIndex = CursorUtil.getColumnIndexOrThrow(query, "mobile_connect");
            int mobilePauseIndex = CursorUtil.getColumnIndexOrThrow(query, "mobile_pause");
            int mobileDisconnectIndex = CursorUtil.getColumnIndexOrThrow(query, "mobile_disconnect");
            int wimaxConnectIndex = CursorUtil.getColumnIndexOrThrow(query, "wimax_connect");
            int wimaxPauseIndex = CursorUtil.getColumnIndexOrThrow(query, "wimax_pause");
            int wimaxDisconnectIndex = CursorUtil.getColumnIndexOrThrow(query, "wimax_disconnect");
            int wifiConnectIndex = CursorUtil.getColumnIndexOrThrow(query, "wifi_connect");
            int wifiPauseIndex = CursorUtil.getColumnIndexOrThrow(query, "wifi_pause");
            int wifiDisconnectIndex = CursorUtil.getColumnIndexOrThrow(query, "wifi_disconnect");
            int enableOnDemandIndex = CursorUtil.getColumnIndexOrThrow(query, "enable_on_demand");
            int hasOnDemandRoutesIndex = CursorUtil.getColumnIndexOrThrow(query, "has_on_demand_routes");
            // moveToFirst is false for an empty result, so no item is built. Otherwise only the
            // first row is read.
            if (query.moveToFirst()) {
                String uuid = query.getString(uuidIndex);
                String name = query.getString(nameIndex);
                String text1 = query.getString(text1Index);
                String text2 = query.getString(text2Index);
                String owner = query.getString(ownerIndex);
                long usage = query.getLong(usageIndex);
                boolean preferred = query.getInt(preferredIndex) != 0;
                boolean connectOnBoot = query.getInt(connectOnBootIndex) != 0;
                boolean enableAutoConnect = query.getInt(enableAutoConnectIndex) != 0;
                boolean mobileConnect = query.getInt(mobileConnectIndex) != 0;
                boolean mobilePause = query.getInt(mobilePauseIndex) != 0;
                boolean mobileDisconnect = query.getInt(mobileDisconnectIndex) != 0;
                boolean wimaxConnect = query.getInt(wimaxConnectIndex) != 0;
                boolean wimaxPause = query.getInt(wimaxPauseIndex) != 0;
                boolean wimaxDisconnect = query.getInt(wimaxDisconnectIndex) != 0;
                boolean wifiConnect = query.getInt(wifiConnectIndex) != 0;
                boolean wifiPause = query.getInt(wifiPauseIndex) != 0;
                boolean wifiDisconnect = query.getInt(wifiDisconnectIndex) != 0;
                boolean enableOnDemand = query.getInt(enableOnDemandIndex) != 0;
                if (query.getInt(hasOnDemandRoutesIndex) == 0) {
                    hasOnDemandRoutes = false;
                }
                // Built with the same argument order as the list readers, so a profile read by
                // name matches the same profile read in a list.
                vpnProfileDbItem = new VpnProfileDbItem(uuid, name, text1, text2, owner, usage, preferred, connectOnBoot, enableAutoConnect, mobileConnect, mobilePause, mobileDisconnect, wimaxConnect, wimaxPause, wimaxDisconnect, wifiConnect, wifiPause, wifiDisconnect, enableOnDemand, hasOnDemandRoutes);
            }
            return vpnProfileDbItem;
        } finally {
            query.close();
            // The query goes back to the pool on both the found and not-found paths, and also when
            // an exception is thrown.
            acquire.release();
        }
    }

    /**
     * Returns all profiles whose mobile_connect is 1, in no set order. Rows are mapped exactly as
     * in getConnectOnBootProfiles.
     */
    public List<VpnProfileDbItem> getMobileConnectProfiles() {
        RoomSQLiteQuery acquire =
                RoomSQLiteQuery.acquire("SELECT * FROM vpn_profiles WHERE mobile_connect = 1", 0);
        this.database.assertNotSuspendingTransaction();
        Cursor query =
                DBUtil.query(this.database, acquire, false, null);
        try {
            // The column indexes are looked up once per call, before the loop, so each row needs
            // only index-based reads.
            int uuidIndex = CursorUtil.getColumnIndexOrThrow(query, "uuid");
            int nameIndex = CursorUtil.getColumnIndexOrThrow(query, "name");
            int text1Index = CursorUtil.getColumnIndexOrThrow(query, "text1");
            int text2Index = CursorUtil.getColumnIndexOrThrow(query, "text2");
            int ownerIndex = CursorUtil.getColumnIndexOrThrow(query, "owner");
            int usageIndex = CursorUtil.getColumnIndexOrThrow(query, "usage");
            int preferredIndex = CursorUtil.getColumnIndexOrThrow(query, "preferred");
            int connectOnBootIndex = CursorUtil.getColumnIndexOrThrow(query, "connect_on_boot");
            int enableAutoConnectIndex = CursorUtil.getColumnIndexOrThrow(query, "enable_auto_connect");
            int mobileConnectIndex = CursorUtil.getColumnIndexOrThrow(query, "mobile_connect");
            int mobilePauseIndex = CursorUtil.getColumnIndexOrThrow(query, "mobile_pause");
            int mobileDisconnectIndex = CursorUtil.getColumnIndexOrThrow(query, "mobile_disconnect");
            int wimaxConnectIndex = CursorUtil.getColumnIndexOrThrow(query, "wimax_connect");
            int wimaxPauseIndex = CursorUtil.getColumnIndexOrThrow(query, "wimax_pause");
            int wimaxDisconnectIndex = CursorUtil.getColumnIndexOrThrow(query, "wimax_disconnect");
            int wifiConnectIndex = CursorUtil.getColumnIndexOrThrow(query, "wifi_connect");
            int wifiPauseIndex = CursorUtil.getColumnIndexOrThrow(query, "wifi_pause");
            int wifiDisconnectIndex = CursorUtil.getColumnIndexOrThrow(query, "wifi_disconnect");
            int enableOnDemandIndex = CursorUtil.getColumnIndexOrThrow(query, "enable_on_demand");
            int hasOnDemandRoutesIndex = CursorUtil.getColumnIndexOrThrow(query, "has_on_demand_routes");
            // Capacity comes from the cursor's row count; no matching rows give an empty list, not
            // null.
            ArrayList arrayList = new ArrayList(query.getCount());
            while (query.moveToNext()) {
                String uuid = query.getString(uuidIndex);
                String name = query.getString(nameIndex);
                String text1 = query.getString(text1Index);
                String text2 = query.getString(text2Index);
                String owner = query.getString(ownerIndex);
                long usage = query.getLong(usageIndex);
                // Reset to true for each row, so a 0 in an earlier row cannot carry over into the
                // next item.
                boolean hasOnDemandRoutes = true;
                boolean preferred = query.getInt(preferredIndex) != 0;
                boolean connectOnBoot = query.getInt(connectOnBootIndex) != 0;
                boolean enableAutoConnect = query.getInt(enableAutoConnectIndex) != 0;
                boolean mobileConnect = query.getInt(mobileConnectIndex) != 0;
                boolean mobilePause = query.getInt(mobilePauseIndex) != 0;
                boolean mobileDisconnect = query.getInt(mobileDisconnectIndex) != 0;
                boolean wimaxConnect = query.getInt(wimaxConnectIndex) != 0;
                boolean wimaxPause = query.getInt(wimaxPauseIndex) != 0;
                boolean wimaxDisconnect = query.getInt(wimaxDisconnectIndex) != 0;
                boolean wifiConnect = query.getInt(wifiConnectIndex) != 0;
                boolean wifiPause = query.getInt(wifiPauseIndex) != 0;
                boolean wifiDisconnect = query.getInt(wifiDisconnectIndex) != 0;
                boolean enableOnDemand = query.getInt(enableOnDemandIndex) != 0;
                if (query.getInt(hasOnDemandRoutesIndex) == 0) {
                    hasOnDemandRoutes = false;
                }
                // One new item is added per row, so the list size equals the number of rows that
                // matched.
                arrayList.add(new VpnProfileDbItem(uuid, name, text1, text2, owner, usage, preferred, connectOnBoot, enableAutoConnect, mobileConnect, mobilePause, mobileDisconnect, wimaxConnect, wimaxPause, wimaxDisconnect, wifiConnect, wifiPause, wifiDisconnect, enableOnDemand, hasOnDemandRoutes));
            }
            return arrayList;
        } finally {
            // The cursor is closed first and the pooled query released second, on every exit path.
            query.close();
            acquire.release();
        }
    }

    /**
     * Returns the profile with this uuid, or null. The SQL has no LIMIT, but only the first row is
     * read through moveToFirst, so any further rows with the same uuid are ignored.
     */
    public VpnProfileDbItem getProfileByUuid(String str) {
        // Declared once for the single row that may be read, and cleared only when that row stores
        // 0.
        boolean hasOnDemandRoutes = true;
        // One argument slot for the uuid placeholder.
        RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT * FROM vpn_profiles WHERE uuid = ?", 1);
        // A null uuid binds NULL, which matches no row, so the result is null.
        if (str == null) {
            acquire.bindNull(1);
        } else {
            acquire.bindString(1, str);
        }
        this.database.assertNotSuspendingTransaction();
        Cursor query = DBUtil.query(this.database, acquire, false, null);
        // Remains null when no row matches.
        VpnProfileDbItem vpnProfileDbItem = null;
        try {
            int uuidIndex = CursorUtil.getColumnIndexOrThrow(query, "uuid");
            int nameIndex = CursorUtil.getColumnIndexOrThrow(query, "name");
            int text1Index = CursorUtil.getColumnIndexOrThrow(query, "text1");
            int text2Index = CursorUtil.getColumnIndexOrThrow(query, "text2");
            int ownerIndex = CursorUtil.getColumnIndexOrThrow(query, "owner");
            int usageIndex = CursorUtil.getColumnIndexOrThrow(query, "usage");
            int preferredIndex = CursorUtil.getColumnIndexOrThrow(query, "preferred");
            int connectOnBootIndex = CursorUtil.getColumnIndexOrThrow(query, "connect_on_boot");
            int enableAutoConnectIndex = CursorUtil.getColumnIndexOrThrow(query, "enable_auto_connect");
            int mobileConnectIndex = CursorUtil.getColumnIndexOrThrow(query, "mobile_connect");
            int mobilePauseIndex = CursorUtil.getColumnIndexOrThrow(query, "mobile_pause");
            int mobileDisconnectIndex = CursorUtil.getColumnIndexOrThrow(query, "mobile_disconnect");
            int wimaxConnectIndex = CursorUtil.getColumnIndexOrThrow(query, "wimax_connect");
            int wimaxPauseIndex = CursorUtil.getColumnIndexOrThrow(query, "wimax_pause");
            int wimaxDisconnectIndex = CursorUtil.getColumnIndexOrThrow(query, "wimax_disconnect");
            int wifiConnectIndex = CursorUtil.getColumnIndexOrThrow(query, "wifi_connect");
            int wifiPauseIndex = CursorUtil.getColumnIndexOrThrow(query, "wifi_pause");
            int wifiDisconnectIndex = CursorUtil.getColumnIndexOrThrow(query, "wifi_disconnect");
            int enableOnDemandIndex = CursorUtil.getColumnIndexOrThrow(query, "enable_on_demand");
            int hasOnDemandRoutesIndex = CursorUtil.getColumnIndexOrThrow(query, "has_on_demand_routes");
            // False on an empty cursor, which leaves the result null; otherwise the first row is
            // mapped.
            if (query.moveToFirst()) {
                String uuid = query.getString(uuidIndex);
                String name = query.getString(nameIndex);
                String text1 = query.getString(text1Index);
                String text2 = query.getString(text2Index);
                String owner = query.getString(ownerIndex);
                long usage = query.getLong(usageIndex);
                boolean preferred = query.getInt(preferredIndex) != 0;
                boolean connectOnBoot = query.getInt(connectOnBootIndex) != 0;
                boolean enableAutoConnect = query.getInt(enableAutoConnectIndex) != 0;
                boolean mobileConnect = query.getInt(mobileConnectIndex) != 0;
                boolean mobilePause = query.getInt(mobilePauseIndex) != 0;
                boolean mobileDisconnect = query.getInt(mobileDisconnectIndex) != 0;
                boolean wimaxConnect = query.getInt(wimaxConnectIndex) != 0;
                boolean wimaxPause = query.getInt(wimaxPauseIndex) != 0;
                boolean wimaxDisconnect = query.getInt(wimaxDisconnectIndex) != 0;
                boolean wifiConnect = query.getInt(wifiConnectIndex) != 0;
                boolean wifiPause = query.getInt(wifiPauseIndex) != 0;
                boolean wifiDisconnect = query.getInt(wifiDisconnectIndex) != 0;
                boolean enableOnDemand = query.getInt(enableOnDemandIndex) != 0;
                if (query.getInt(hasOnDemandRoutesIndex) == 0) {
                    hasOnDemandRoutes = false;
                }
                // Built from the same twenty columns as every other reader here.
                vpnProfileDbItem = new VpnProfileDbItem(uuid, name, text1, text2, owner, usage, preferred, connectOnBoot, enableAutoConnect, mobileConnect, mobilePause, mobileDisconnect, wimaxConnect, wimaxPause, wimaxDisconnect, wifiConnect, wifiPause, wifiDisconnect, enableOnDemand, hasOnDemandRoutes);
            }
            return vpnProfileDbItem;
        } finally {
            query.close();
            // Release follows close, even when mapping fails.
            acquire.release();
        }
    }

    /**
     * Returns all profiles whose wifi_connect is 1, in no set order, mapped column by column as in
     * the other list readers.
     */
    public List<VpnProfileDbItem> getWifiConnectProfiles() {
        RoomSQLiteQuery acquire =
                RoomSQLiteQuery.acquire("SELECT * FROM vpn_profiles WHERE wifi_connect = 1", 0);
        this.database.assertNotSuspendingTransaction();
        Cursor query =
                DBUtil.query(this.database, acquire, false, null);
        try {
            // A renamed or dropped column would throw here rather than silently returning default
            // values.
            int uuidIndex = CursorUtil.getColumnIndexOrThrow(query, "uuid");
            int nameIndex = CursorUtil.getColumnIndexOrThrow(query, "name");
            int text1Index = CursorUtil.getColumnIndexOrThrow(query, "text1");
            int text2Index = CursorUtil.getColumnIndexOrThrow(query, "text2");
            int ownerIndex = CursorUtil.getColumnIndexOrThrow(query, "owner");
            int usageIndex = CursorUtil.getColumnIndexOrThrow(query, "usage");
            int preferredIndex = CursorUtil.getColumnIndexOrThrow(query, "preferred");
            int connectOnBootIndex = CursorUtil.getColumnIndexOrThrow(query, "connect_on_boot");
            int enableAutoConnectIndex = CursorUtil.getColumnIndexOrThrow(query, "enable_auto_connect");
            int mobileConnectIndex = CursorUtil.getColumnIndexOrThrow(query, "mobile_connect");
            int mobilePauseIndex = CursorUtil.getColumnIndexOrThrow(query, "mobile_pause");
            int mobileDisconnectIndex = CursorUtil.getColumnIndexOrThrow(query, "mobile_disconnect");
            int wimaxConnectIndex = CursorUtil.getColumnIndexOrThrow(query, "wimax_connect");
            int wimaxPauseIndex = CursorUtil.getColumnIndexOrThrow(query, "wimax_pause");
            int wimaxDisconnectIndex = CursorUtil.getColumnIndexOrThrow(query, "wimax_disconnect");
            int wifiConnectIndex = CursorUtil.getColumnIndexOrThrow(query, "wifi_connect");
            int wifiPauseIndex = CursorUtil.getColumnIndexOrThrow(query, "wifi_pause");
            int wifiDisconnectIndex = CursorUtil.getColumnIndexOrThrow(query, "wifi_disconnect");
            int enableOnDemandIndex = CursorUtil.getColumnIndexOrThrow(query, "enable_on_demand");
            int hasOnDemandRoutesIndex = CursorUtil.getColumnIndexOrThrow(query, "has_on_demand_routes");
            // Capacity comes from the row count, and an empty result gives an empty list.
            ArrayList arrayList = new ArrayList(query.getCount());
            while (query.moveToNext()) {
                String uuid = query.getString(uuidIndex);
                String name = query.getString(nameIndex);
                String text1 = query.getString(text1Index);
                String text2 = query.getString(text2Index);
                String owner = query.getString(ownerIndex);
                long usage = query.getLong(usageIndex);
                // Reset for each row; cleared below only when the stored value is 0.
                boolean hasOnDemandRoutes = true;
                boolean preferred = query.getInt(preferredIndex) != 0;
                boolean connectOnBoot = query.getInt(connectOnBootIndex) != 0;
                boolean enableAutoConnect = query.getInt(enableAutoConnectIndex) != 0;
                boolean mobileConnect = query.getInt(mobileConnectIndex) != 0;
                boolean mobilePause = query.getInt(mobilePauseIndex) != 0;
                boolean mobileDisconnect = query.getInt(mobileDisconnectIndex) != 0;
                boolean wimaxConnect = query.getInt(wimaxConnectIndex) != 0;
                boolean wimaxPause = query.getInt(wimaxPauseIndex) != 0;
                boolean wimaxDisconnect = query.getInt(wimaxDisconnectIndex) != 0;
                boolean wifiConnect = query.getInt(wifiConnectIndex) != 0;
                boolean wifiPause = query.getInt(wifiPauseIndex) != 0;
                boolean wifiDisconnect = query.getInt(wifiDisconnectIndex) != 0;
                boolean enableOnDemand = query.getInt(enableOnDemandIndex) != 0;
                if (query.getInt(hasOnDemandRoutesIndex) == 0) {
                    hasOnDemandRoutes = false;
                }
                // Each item gets the flags in column order; swapping two arguments here would
                // silently swap those settings.
                arrayList.add(new VpnProfileDbItem(uuid, name, text1, text2, owner, usage, preferred, connectOnBoot, enableAutoConnect, mobileConnect, mobilePause, mobileDisconnect, wimaxConnect, wimaxPause, wimaxDisconnect, wifiConnect, wifiPause, wifiDisconnect, enableOnDemand, hasOnDemandRoutes));
            }
            return arrayList;
        } finally {
            // Closing and releasing happen together in finally, so an exception while reading rows
            // does not leak the cursor or the pooled query.
            query.close();
            acquire.release();
        }
    }

    /**
     * Returns all profiles whose wimax_connect is 1, in no set order, mapped the same way as the
     * other list readers.
     */
    public List<VpnProfileDbItem> getWimaxConnectProfiles() {
        RoomSQLiteQuery acquire =
                RoomSQLiteQuery.acquire("SELECT * FROM vpn_profiles WHERE wimax_connect = 1", 0);
        this.database.assertNotSuspendingTransaction();
        Cursor query =
                DBUtil.query(this.database, acquire, false, null);
        try {
            // Lookups by name stay correct even if the table's column order changes, as long as
            // the names stay the same.
            int uuidIndex = CursorUtil.getColumnIndexOrThrow(query, "uuid");
            int nameIndex = CursorUtil.getColumnIndexOrThrow(query, "name");
            int text1Index = CursorUtil.getColumnIndexOrThrow(query, "text1");
            int text2Index = CursorUtil.getColumnIndexOrThrow(query, "text2");
            int ownerIndex = CursorUtil.getColumnIndexOrThrow(query, "owner");
            int usageIndex = CursorUtil.getColumnIndexOrThrow(query, "usage");
            int preferredIndex = CursorUtil.getColumnIndexOrThrow(query, "preferred");
            int connectOnBootIndex = CursorUtil.getColumnIndexOrThrow(query, "connect_on_boot");
            int enableAutoConnectIndex = CursorUtil.getColumnIndexOrThrow(query, "enable_auto_connect");
            int mobileConnectIndex = CursorUtil.getColumnIndexOrThrow(query, "mobile_connect");
            int mobilePauseIndex = CursorUtil.getColumnIndexOrThrow(query, "mobile_pause");
            int mobileDisconnectIndex = CursorUtil.getColumnIndexOrThrow(query, "mobile_disconnect");
            int wimaxConnectIndex = CursorUtil.getColumnIndexOrThrow(query, "wimax_connect");
            int wimaxPauseIndex = CursorUtil.getColumnIndexOrThrow(query, "wimax_pause");
            int wimaxDisconnectIndex = CursorUtil.getColumnIndexOrThrow(query, "wimax_disconnect");
            int wifiConnectIndex = CursorUtil.getColumnIndexOrThrow(query, "wifi_connect");
            int wifiPauseIndex = CursorUtil.getColumnIndexOrThrow(query, "wifi_pause");
            int wifiDisconnectIndex = CursorUtil.getColumnIndexOrThrow(query, "wifi_disconnect");
            int enableOnDemandIndex = CursorUtil.getColumnIndexOrThrow(query, "enable_on_demand");
            int hasOnDemandRoutesIndex = CursorUtil.getColumnIndexOrThrow(query, "has_on_demand_routes");
            // An empty match leaves this list empty, and it is returned as is.
            ArrayList arrayList = new ArrayList(query.getCount());
            while (query.moveToNext()) {
                String uuid = query.getString(uuidIndex);
                String name = query.getString(nameIndex);
                String text1 = query.getString(text1Index);
                String text2 = query.getString(text2Index);
                String owner = query.getString(ownerIndex);
                long usage = query.getLong(usageIndex);
                // Per-row default, overwritten with false only when the stored value is 0.
                boolean hasOnDemandRoutes = true;
                boolean preferred = query.getInt(preferredIndex) != 0;
                boolean connectOnBoot = query.getInt(connectOnBootIndex) != 0;
                boolean enableAutoConnect = query.getInt(enableAutoConnectIndex) != 0;
                boolean mobileConnect = query.getInt(mobileConnectIndex) != 0;
                boolean mobilePause = query.getInt(mobilePauseIndex) != 0;
                boolean mobileDisconnect = query.getInt(mobileDisconnectIndex) != 0;
                boolean wimaxConnect = query.getInt(wimaxConnectIndex) != 0;
                boolean wimaxPause = query.getInt(wimaxPauseIndex) != 0;
                boolean wimaxDisconnect = query.getInt(wimaxDisconnectIndex) != 0;
                boolean wifiConnect = query.getInt(wifiConnectIndex) != 0;
                boolean wifiPause = query.getInt(wifiPauseIndex) != 0;
                boolean wifiDisconnect = query.getInt(wifiDisconnectIndex) != 0;
                boolean enableOnDemand = query.getInt(enableOnDemandIndex) != 0;
                if (query.getInt(hasOnDemandRoutesIndex) == 0) {
                    hasOnDemandRoutes = false;
                }
                // The row's text1 and text2 become the primary and secondary text of the item,
                // matching how the adapters wrote them.
                arrayList.add(new VpnProfileDbItem(uuid, name, text1, text2, owner, usage, preferred, connectOnBoot, enableAutoConnect, mobileConnect, mobilePause, mobileDisconnect, wimaxConnect, wimaxPause, wimaxDisconnect, wifiConnect, wifiPause, wifiDisconnect, enableOnDemand, hasOnDemandRoutes));
            }
            return arrayList;
        } finally {
            // Both resources are freed even if a read throws partway through the rows.
            query.close();
            acquire.release();
        }
    }

    /**
     * Counts profiles that have enable_auto_connect set and at least one of the mobile, wimax or
     * wifi connect flags. For example, a row with enable_auto_connect 1 and only wifi_connect 1 is
     * counted. A row with enable_auto_connect 1 and only wifi_pause 1 is not.
     */
    public int countAutoConnectProfiles() {
        // No placeholders, so the argument count is 0.
        RoomSQLiteQuery acquire =
                RoomSQLiteQuery.acquire("SELECT count(0) FROM vpn_profiles WHERE enable_auto_connect = 1 AND (mobile_connect = 1 OR wimax_connect = 1 OR wifi_connect = 1)", 0);
        // Guard checked before the count query opens its cursor.
        this.database.assertNotSuspendingTransaction();
        Cursor query =
                DBUtil.query(this.database, acquire, false, null);
        try {
            // An aggregate with no GROUP BY yields exactly one row, so moveToFirst succeeds and
            // getInt(0) reads the count. The 0 fallback applies only to an empty cursor.
            return query.moveToFirst() ? query.getInt(0) : 0;
        } finally {
            // Closed and released on both return paths.
            query.close();
            acquire.release();
        }
    }

    /**
     * Counts every stored profile. count(0) counts rows whatever their column values, so three
     * stored profiles give 3 and an empty table gives 0.
     */
    public int countProfiles() {
        RoomSQLiteQuery acquire =
                RoomSQLiteQuery.acquire("SELECT count(0) FROM vpn_profiles", 0);
        // Same guard as the other reads, before the query runs.
        this.database.assertNotSuspendingTransaction();
        Cursor query =
                DBUtil.query(this.database, acquire, false, null);
        try {
            // The single result column is read at index 0. The ternary returns 0 only if the
            // cursor has no row.
            return query.moveToFirst() ? query.getInt(0) : 0;
        } finally {
            // The cursor is closed before the pooled query is returned.
            query.close();
            acquire.release();
        }
    }

    /**
     * preferred DESC puts rows with preferred 1 before rows with 0, and rows are then sorted by
     * name ascending within each group. For example, (B, preferred), (A, not preferred) and (C,
     * preferred) come back as B, C, A. SQLite sorts NULL names ahead of other names within a
     * group.
     */
    public List<VpnProfileDbItem> getProfilesSortedByName() {
        RoomSQLiteQuery acquire =
                RoomSQLiteQuery.acquire("SELECT * FROM vpn_profiles ORDER BY preferred DESC, name", 0);
        this.database.assertNotSuspendingTransaction();
        Cursor query =
                DBUtil.query(this.database, acquire, false, null);
        try {
            // Indexes are looked up by name, so the ORDER BY columns need no special handling
            // here.
            int uuidIndex = CursorUtil.getColumnIndexOrThrow(query, "uuid");
            int nameIndex = CursorUtil.getColumnIndexOrThrow(query, "name");
            int text1Index = CursorUtil.getColumnIndexOrThrow(query, "text1");
            int text2Index = CursorUtil.getColumnIndexOrThrow(query, "text2");
            int ownerIndex = CursorUtil.getColumnIndexOrThrow(query, "owner");
            int usageIndex = CursorUtil.getColumnIndexOrThrow(query, "usage");
            int preferredIndex = CursorUtil.getColumnIndexOrThrow(query, "preferred");
            int connectOnBootIndex = CursorUtil.getColumnIndexOrThrow(query, "connect_on_boot");
            int enableAutoConnectIndex = CursorUtil.getColumnIndexOrThrow(query, "enable_auto_connect");
            int mobileConnectIndex = CursorUtil.getColumnIndexOrThrow(query, "mobile_connect");
            int mobilePauseIndex = CursorUtil.getColumnIndexOrThrow(query, "mobile_pause");
            int mobileDisconnectIndex = CursorUtil.getColumnIndexOrThrow(query, "mobile_disconnect");
            int wimaxConnectIndex = CursorUtil.getColumnIndexOrThrow(query, "wimax_connect");
            int wimaxPauseIndex = CursorUtil.getColumnIndexOrThrow(query, "wimax_pause");
            int wimaxDisconnectIndex = CursorUtil.getColumnIndexOrThrow(query, "wimax_disconnect");
            int wifiConnectIndex = CursorUtil.getColumnIndexOrThrow(query, "wifi_connect");
            int wifiPauseIndex = CursorUtil.getColumnIndexOrThrow(query, "wifi_pause");
            int wifiDisconnectIndex = CursorUtil.getColumnIndexOrThrow(query, "wifi_disconnect");
            int enableOnDemandIndex = CursorUtil.getColumnIndexOrThrow(query, "enable_on_demand");
            int hasOnDemandRoutesIndex = CursorUtil.getColumnIndexOrThrow(query, "has_on_demand_routes");
            // Rows are appended in cursor order, which keeps the SQL sort.
            ArrayList arrayList = new ArrayList(query.getCount());
            while (query.moveToNext()) {
                String uuid = query.getString(uuidIndex);
                String name = query.getString(nameIndex);
                String text1 = query.getString(text1Index);
                String text2 = query.getString(text2Index);
                String owner = query.getString(ownerIndex);
                long usage = query.getLong(usageIndex);
                // Cleared below only for a stored 0, giving the same result as the other flags.
                boolean hasOnDemandRoutes = true;
                boolean preferred = query.getInt(preferredIndex) != 0;
                boolean connectOnBoot = query.getInt(connectOnBootIndex) != 0;
                boolean enableAutoConnect = query.getInt(enableAutoConnectIndex) != 0;
                boolean mobileConnect = query.getInt(mobileConnectIndex) != 0;
                boolean mobilePause = query.getInt(mobilePauseIndex) != 0;
                boolean mobileDisconnect = query.getInt(mobileDisconnectIndex) != 0;
                boolean wimaxConnect = query.getInt(wimaxConnectIndex) != 0;
                boolean wimaxPause = query.getInt(wimaxPauseIndex) != 0;
                boolean wimaxDisconnect = query.getInt(wimaxDisconnectIndex) != 0;
                boolean wifiConnect = query.getInt(wifiConnectIndex) != 0;
                boolean wifiPause = query.getInt(wifiPauseIndex) != 0;
                boolean wifiDisconnect = query.getInt(wifiDisconnectIndex) != 0;
                boolean enableOnDemand = query.getInt(enableOnDemandIndex) != 0;
                if (query.getInt(hasOnDemandRoutesIndex) == 0) {
                    hasOnDemandRoutes = false;
                }
                // Items are appended in cursor order, so the list is sorted exactly as the query
                // specified.
                arrayList.add(new VpnProfileDbItem(uuid, name, text1, text2, owner, usage, preferred, connectOnBoot, enableAutoConnect, mobileConnect, mobilePause, mobileDisconnect, wimaxConnect, wimaxPause, wimaxDisconnect, wifiConnect, wifiPause, wifiDisconnect, enableOnDemand, hasOnDemandRoutes));
            }
            return arrayList;
        } finally {
            // The cursor is closed and the query released whether the loop finishes or throws.
            query.close();
            acquire.release();
        }
    }

    /**
     * Preferred rows come first, then rows with higher usage. For example, two non-preferred rows
     * with usage 5 and 12 come back as 12 then 5, after any preferred row whatever its usage. Rows
     * with equal preferred and usage have no set order.
     */
    public List<VpnProfileDbItem> getProfilesSortedByUsage() {
        RoomSQLiteQuery acquire =
                RoomSQLiteQuery.acquire("SELECT * FROM vpn_profiles ORDER BY preferred DESC, usage DESC", 0);
        this.database.assertNotSuspendingTransaction();
        Cursor query =
                DBUtil.query(this.database, acquire, false, null);
        try {
            // Column positions are found by name, the same as in every other reader here.
            int uuidIndex = CursorUtil.getColumnIndexOrThrow(query, "uuid");
            int nameIndex = CursorUtil.getColumnIndexOrThrow(query, "name");
            int text1Index = CursorUtil.getColumnIndexOrThrow(query, "text1");
            int text2Index = CursorUtil.getColumnIndexOrThrow(query, "text2");
            int ownerIndex = CursorUtil.getColumnIndexOrThrow(query, "owner");
            int usageIndex = CursorUtil.getColumnIndexOrThrow(query, "usage");
            int preferredIndex = CursorUtil.getColumnIndexOrThrow(query, "preferred");
            int connectOnBootIndex = CursorUtil.getColumnIndexOrThrow(query, "connect_on_boot");
            int enableAutoConnectIndex = CursorUtil.getColumnIndexOrThrow(query, "enable_auto_connect");
            int mobileConnectIndex = CursorUtil.getColumnIndexOrThrow(query, "mobile_connect");
            int mobilePauseIndex = CursorUtil.getColumnIndexOrThrow(query, "mobile_pause");
            int mobileDisconnectIndex = CursorUtil.getColumnIndexOrThrow(query, "mobile_disconnect");
            int wimaxConnectIndex = CursorUtil.getColumnIndexOrThrow(query, "wimax_connect");
            int wimaxPauseIndex = CursorUtil.getColumnIndexOrThrow(query, "wimax_pause");
            int wimaxDisconnectIndex = CursorUtil.getColumnIndexOrThrow(query, "wimax_disconnect");
            int wifiConnectIndex = CursorUtil.getColumnIndexOrThrow(query, "wifi_connect");
            int wifiPauseIndex = CursorUtil.getColumnIndexOrThrow(query, "wifi_pause");
            int wifiDisconnectIndex = CursorUtil.getColumnIndexOrThrow(query, "wifi_disconnect");
            int enableOnDemandIndex = CursorUtil.getColumnIndexOrThrow(query, "enable_on_demand");
            int hasOnDemandRoutesIndex = CursorUtil.getColumnIndexOrThrow(query, "has_on_demand_routes");
            // The list keeps the order the sorted cursor produces.
            ArrayList arrayList = new ArrayList(query.getCount());
            while (query.moveToNext()) {
                String uuid = query.getString(uuidIndex);
                String name = query.getString(nameIndex);
                String text1 = query.getString(text1Index);
                String text2 = query.getString(text2Index);
                String owner = query.getString(ownerIndex);
                long usage = query.getLong(usageIndex);
                // Per-row default, cleared only when the row stores 0.
                boolean hasOnDemandRoutes = true;
                boolean preferred = query.getInt(preferredIndex) != 0;
                boolean connectOnBoot = query.getInt(connectOnBootIndex) != 0;
                boolean enableAutoConnect = query.getInt(enableAutoConnectIndex) != 0;
                boolean mobileConnect = query.getInt(mobileConnectIndex) != 0;
                boolean mobilePause = query.getInt(mobilePauseIndex) != 0;
                boolean mobileDisconnect = query.getInt(mobileDisconnectIndex) != 0;
                boolean wimaxConnect = query.getInt(wimaxConnectIndex) != 0;
                boolean wimaxPause = query.getInt(wimaxPauseIndex) != 0;
                boolean wimaxDisconnect = query.getInt(wimaxDisconnectIndex) != 0;
                boolean wifiConnect = query.getInt(wifiConnectIndex) != 0;
                boolean wifiPause = query.getInt(wifiPauseIndex) != 0;
                boolean wifiDisconnect = query.getInt(wifiDisconnectIndex) != 0;
                boolean enableOnDemand = query.getInt(enableOnDemandIndex) != 0;
                if (query.getInt(hasOnDemandRoutesIndex) == 0) {
                    hasOnDemandRoutes = false;
                }
                // Appended in cursor order, so the usage ranking survives into the list.
                arrayList.add(new VpnProfileDbItem(uuid, name, text1, text2, owner, usage, preferred, connectOnBoot, enableAutoConnect, mobileConnect, mobilePause, mobileDisconnect, wimaxConnect, wimaxPause, wimaxDisconnect, wifiConnect, wifiPause, wifiDisconnect, enableOnDemand, hasOnDemandRoutes));
            }
            return arrayList;
        } finally {
            // Cleanup runs on every exit path.
            query.close();
            acquire.release();
        }
    }

    /**
     * Matches a row when any of ten flags is 1: connect_on_boot, or any connect, pause or
     * disconnect flag for mobile, wimax or wifi. enable_auto_connect and enable_on_demand are not
     * tested. So a row with only wifi_pause 1 is returned here, although countAutoConnectProfiles
     * would not count it.
     */
    public List<VpnProfileDbItem> getAutoConnectProfiles() {
        // The ten conditions are joined with OR, so a row is returned once however many of its
        // flags are set.
        RoomSQLiteQuery acquire =
                RoomSQLiteQuery.acquire("SELECT * FROM vpn_profiles WHERE connect_on_boot = 1 OR mobile_connect = 1 OR mobile_pause = 1 OR mobile_disconnect = 1 OR wimax_connect = 1 OR wimax_pause = 1 OR wimax_disconnect = 1 OR wifi_connect = 1 OR wifi_pause = 1 OR wifi_disconnect = 1", 0);
        // Guard checked before the cursor is opened.
        this.database.assertNotSuspendingTransaction();
        Cursor query =
                DBUtil.query(this.database, acquire, false, null);
        try {
            // The columns are mapped the same way as in the other list readers, so items here can
            // be compared field for field with theirs.
            int uuidIndex = CursorUtil.getColumnIndexOrThrow(query, "uuid");
            int nameIndex = CursorUtil.getColumnIndexOrThrow(query, "name");
            int text1Index = CursorUtil.getColumnIndexOrThrow(query, "text1");
            int text2Index = CursorUtil.getColumnIndexOrThrow(query, "text2");
            int ownerIndex = CursorUtil.getColumnIndexOrThrow(query, "owner");
            int usageIndex = CursorUtil.getColumnIndexOrThrow(query, "usage");
            int preferredIndex = CursorUtil.getColumnIndexOrThrow(query, "preferred");
            int connectOnBootIndex = CursorUtil.getColumnIndexOrThrow(query, "connect_on_boot");
            int enableAutoConnectIndex = CursorUtil.getColumnIndexOrThrow(query, "enable_auto_connect");
            int mobileConnectIndex = CursorUtil.getColumnIndexOrThrow(query, "mobile_connect");
            int mobilePauseIndex = CursorUtil.getColumnIndexOrThrow(query, "mobile_pause");
            int mobileDisconnectIndex = CursorUtil.getColumnIndexOrThrow(query, "mobile_disconnect");
            int wimaxConnectIndex = CursorUtil.getColumnIndexOrThrow(query, "wimax_connect");
            int wimaxPauseIndex = CursorUtil.getColumnIndexOrThrow(query, "wimax_pause");
            int wimaxDisconnectIndex = CursorUtil.getColumnIndexOrThrow(query, "wimax_disconnect");
            int wifiConnectIndex = CursorUtil.getColumnIndexOrThrow(query, "wifi_connect");
            int wifiPauseIndex = CursorUtil.getColumnIndexOrThrow(query, "wifi_pause");
            int wifiDisconnectIndex = CursorUtil.getColumnIndexOrThrow(query, "wifi_disconnect");
            int enableOnDemandIndex = CursorUtil.getColumnIndexOrThrow(query, "enable_on_demand");
            int hasOnDemandRoutesIndex = CursorUtil.getColumnIndexOrThrow(query, "has_on_demand_routes");
            // An empty result, where no flag is set on any row, gives an empty list.
            ArrayList arrayList = new ArrayList(query.getCount());
            while (query.moveToNext()) {
                String uuid = query.getString(uuidIndex);
                String name = query.getString(nameIndex);
                String text1 = query.getString(text1Index);
                String text2 = query.getString(text2Index);
                String owner = query.getString(ownerIndex);
                long usage = query.getLong(usageIndex);
                // Reset for each row and cleared only for a stored 0.
                boolean hasOnDemandRoutes = true;
                boolean preferred = query.getInt(preferredIndex) != 0;
                boolean connectOnBoot = query.getInt(connectOnBootIndex) != 0;
                boolean enableAutoConnect = query.getInt(enableAutoConnectIndex) != 0;
                boolean mobileConnect = query.getInt(mobileConnectIndex) != 0;
                boolean mobilePause = query.getInt(mobilePauseIndex) != 0;
                boolean mobileDisconnect = query.getInt(mobileDisconnectIndex) != 0;
                boolean wimaxConnect = query.getInt(wimaxConnectIndex) != 0;
                boolean wimaxPause = query.getInt(wimaxPauseIndex) != 0;
                boolean wimaxDisconnect = query.getInt(wimaxDisconnectIndex) != 0;
                boolean wifiConnect = query.getInt(wifiConnectIndex) != 0;
                boolean wifiPause = query.getInt(wifiPauseIndex) != 0;
                boolean wifiDisconnect = query.getInt(wifiDisconnectIndex) != 0;
                boolean enableOnDemand = query.getInt(enableOnDemandIndex) != 0;
                if (query.getInt(hasOnDemandRoutesIndex) == 0) {
                    hasOnDemandRoutes = false;
                }
                // Every flag is copied back, including the ones the WHERE clause did not test.
                arrayList.add(new VpnProfileDbItem(uuid, name, text1, text2, owner, usage, preferred, connectOnBoot, enableAutoConnect, mobileConnect, mobilePause, mobileDisconnect, wimaxConnect, wimaxPause, wimaxDisconnect, wifiConnect, wifiPause, wifiDisconnect, enableOnDemand, hasOnDemandRoutes));
            }
            return arrayList;
        } finally {
            // Close first, then release, on every path.
            query.close();
            acquire.release();
        }
    }

    /**
     * Returns all profiles whose enable_on_demand is 1, in no set order, mapped the same way as
     * the other list readers.
     */
    public List<VpnProfileDbItem> getOnDemandProfiles() {
        RoomSQLiteQuery acquire =
                RoomSQLiteQuery.acquire("SELECT * FROM vpn_profiles WHERE enable_on_demand = 1", 0);
        this.database.assertNotSuspendingTransaction();
        Cursor query =
                DBUtil.query(this.database, acquire, false, null);
        try {
            // The lookups throw if any expected column is missing, before the first row is read.
            int uuidIndex = CursorUtil.getColumnIndexOrThrow(query, "uuid");
            int nameIndex = CursorUtil.getColumnIndexOrThrow(query, "name");
            int text1Index = CursorUtil.getColumnIndexOrThrow(query, "text1");
            int text2Index = CursorUtil.getColumnIndexOrThrow(query, "text2");
            int ownerIndex = CursorUtil.getColumnIndexOrThrow(query, "owner");
            int usageIndex = CursorUtil.getColumnIndexOrThrow(query, "usage");
            int preferredIndex = CursorUtil.getColumnIndexOrThrow(query, "preferred");
            int connectOnBootIndex = CursorUtil.getColumnIndexOrThrow(query, "connect_on_boot");
            int enableAutoConnectIndex = CursorUtil.getColumnIndexOrThrow(query, "enable_auto_connect");
            int mobileConnectIndex = CursorUtil.getColumnIndexOrThrow(query, "mobile_connect");
            int mobilePauseIndex = CursorUtil.getColumnIndexOrThrow(query, "mobile_pause");
            int mobileDisconnectIndex = CursorUtil.getColumnIndexOrThrow(query, "mobile_disconnect");
            int wimaxConnectIndex = CursorUtil.getColumnIndexOrThrow(query, "wimax_connect");
            int wimaxPauseIndex = CursorUtil.getColumnIndexOrThrow(query, "wimax_pause");
            int wimaxDisconnectIndex = CursorUtil.getColumnIndexOrThrow(query, "wimax_disconnect");
            int wifiConnectIndex = CursorUtil.getColumnIndexOrThrow(query, "wifi_connect");
            int wifiPauseIndex = CursorUtil.getColumnIndexOrThrow(query, "wifi_pause");
            int wifiDisconnectIndex = CursorUtil.getColumnIndexOrThrow(query, "wifi_disconnect");
            int enableOnDemandIndex = CursorUtil.getColumnIndexOrThrow(query, "enable_on_demand");
            int hasOnDemandRoutesIndex = CursorUtil.getColumnIndexOrThrow(query, "has_on_demand_routes");
            // Empty when no profile has enable_on_demand set.
            ArrayList arrayList = new ArrayList(query.getCount());
            while (query.moveToNext()) {
                String uuid = query.getString(uuidIndex);
                String name = query.getString(nameIndex);
                String text1 = query.getString(text1Index);
                String text2 = query.getString(text2Index);
                String owner = query.getString(ownerIndex);
                long usage = query.getLong(usageIndex);
                // Per-row default for the routes flag, independent of the enable_on_demand value
                // used in the WHERE clause.
                boolean hasOnDemandRoutes = true;
                boolean preferred = query.getInt(preferredIndex) != 0;
                boolean connectOnBoot = query.getInt(connectOnBootIndex) != 0;
                boolean enableAutoConnect = query.getInt(enableAutoConnectIndex) != 0;
                boolean mobileConnect = query.getInt(mobileConnectIndex) != 0;
                boolean mobilePause = query.getInt(mobilePauseIndex) != 0;
                boolean mobileDisconnect = query.getInt(mobileDisconnectIndex) != 0;
                boolean wimaxConnect = query.getInt(wimaxConnectIndex) != 0;
                boolean wimaxPause = query.getInt(wimaxPauseIndex) != 0;
                boolean wimaxDisconnect = query.getInt(wimaxDisconnectIndex) != 0;
                boolean wifiConnect = query.getInt(wifiConnectIndex) != 0;
                boolean wifiPause = query.getInt(wifiPauseIndex) != 0;
                boolean wifiDisconnect = query.getInt(wifiDisconnectIndex) != 0;
                boolean enableOnDemand = query.getInt(enableOnDemandIndex) != 0;
                if (query.getInt(hasOnDemandRoutesIndex) == 0) {
                    hasOnDemandRoutes = false;
                }
                // The item carries both enable_on_demand and has_on_demand_routes as stored,
                // without checking one against the other.
                arrayList.add(new VpnProfileDbItem(uuid, name, text1, text2, owner, usage, preferred, connectOnBoot, enableAutoConnect, mobileConnect, mobilePause, mobileDisconnect, wimaxConnect, wimaxPause, wimaxDisconnect, wifiConnect, wifiPause, wifiDisconnect, enableOnDemand, hasOnDemandRoutes));
            }
            return arrayList;
        } finally {
            // The cursor and pooled query are freed on both normal and exceptional exits.
            query.close();
            acquire.release();
        }
    }

    /**
     * Returns profiles whose has_on_demand_routes is 1. This flag is independent of
     * enable_on_demand, so a row can appear here but not in getOnDemandProfiles, and the reverse.
     */
    public List<VpnProfileDbItem> getProfilesWithOnDemandRoutes() {
        RoomSQLiteQuery acquire =
                RoomSQLiteQuery.acquire("SELECT * FROM vpn_profiles WHERE has_on_demand_routes = 1", 0);
        this.database.assertNotSuspendingTransaction();
        Cursor query =
                DBUtil.query(this.database, acquire, false, null);
        try {
            // Column lookups by name, the same as the other readers, so every reader builds items
            // the same way.
            int uuidIndex = CursorUtil.getColumnIndexOrThrow(query, "uuid");
            int nameIndex = CursorUtil.getColumnIndexOrThrow(query, "name");
            int text1Index = CursorUtil.getColumnIndexOrThrow(query, "text1");
            int text2Index = CursorUtil.getColumnIndexOrThrow(query, "text2");
            int ownerIndex = CursorUtil.getColumnIndexOrThrow(query, "owner");
            int usageIndex = CursorUtil.getColumnIndexOrThrow(query, "usage");
            int preferredIndex = CursorUtil.getColumnIndexOrThrow(query, "preferred");
            int connectOnBootIndex = CursorUtil.getColumnIndexOrThrow(query, "connect_on_boot");
            int enableAutoConnectIndex = CursorUtil.getColumnIndexOrThrow(query, "enable_auto_connect");
            int mobileConnectIndex = CursorUtil.getColumnIndexOrThrow(query, "mobile_connect");
            int mobilePauseIndex = CursorUtil.getColumnIndexOrThrow(query, "mobile_pause");
            int mobileDisconnectIndex = CursorUtil.getColumnIndexOrThrow(query, "mobile_disconnect");
            int wimaxConnectIndex = CursorUtil.getColumnIndexOrThrow(query, "wimax_connect");
            int wimaxPauseIndex = CursorUtil.getColumnIndexOrThrow(query, "wimax_pause");
            int wimaxDisconnectIndex = CursorUtil.getColumnIndexOrThrow(query, "wimax_disconnect");
            int wifiConnectIndex = CursorUtil.getColumnIndexOrThrow(query, "wifi_connect");
            int wifiPauseIndex = CursorUtil.getColumnIndexOrThrow(query, "wifi_pause");
            int wifiDisconnectIndex = CursorUtil.getColumnIndexOrThrow(query, "wifi_disconnect");
            int enableOnDemandIndex = CursorUtil.getColumnIndexOrThrow(query, "enable_on_demand");
            int hasOnDemandRoutesIndex = CursorUtil.getColumnIndexOrThrow(query, "has_on_demand_routes");
            // Empty when no row has has_on_demand_routes set.
            ArrayList arrayList = new ArrayList(query.getCount());
            while (query.moveToNext()) {
                String uuid = query.getString(uuidIndex);
                String name = query.getString(nameIndex);
                String text1 = query.getString(text1Index);
                String text2 = query.getString(text2Index);
                String owner = query.getString(ownerIndex);
                long usage = query.getLong(usageIndex);
                // Starts true; for rows returned by this query it stays true unless the stored
                // value is 0.
                boolean hasOnDemandRoutes = true;
                boolean preferred = query.getInt(preferredIndex) != 0;
                boolean connectOnBoot = query.getInt(connectOnBootIndex) != 0;
                boolean enableAutoConnect = query.getInt(enableAutoConnectIndex) != 0;
                boolean mobileConnect = query.getInt(mobileConnectIndex) != 0;
                boolean mobilePause = query.getInt(mobilePauseIndex) != 0;
                boolean mobileDisconnect = query.getInt(mobileDisconnectIndex) != 0;
                boolean wimaxConnect = query.getInt(wimaxConnectIndex) != 0;
                boolean wimaxPause = query.getInt(wimaxPauseIndex) != 0;
                boolean wimaxDisconnect = query.getInt(wimaxDisconnectIndex) != 0;
                boolean wifiConnect = query.getInt(wifiConnectIndex) != 0;
                boolean wifiPause = query.getInt(wifiPauseIndex) != 0;
                boolean wifiDisconnect = query.getInt(wifiDisconnectIndex) != 0;
                boolean enableOnDemand = query.getInt(enableOnDemandIndex) != 0;
                if (query.getInt(hasOnDemandRoutesIndex) == 0) {
                    hasOnDemandRoutes = false;
                }
                // Items keep every stored field, so callers can check the other flags without a
                // second query.
                arrayList.add(new VpnProfileDbItem(uuid, name, text1, text2, owner, usage, preferred, connectOnBoot, enableAutoConnect, mobileConnect, mobilePause, mobileDisconnect, wimaxConnect, wimaxPause, wimaxDisconnect, wifiConnect, wifiPause, wifiDisconnect, enableOnDemand, hasOnDemandRoutes));
            }
            return arrayList;
        } finally {
            // The cursor is closed and the query returned to its pool even if mapping a row
            // throws.
            query.close();
            acquire.release();
        }
    }
}
