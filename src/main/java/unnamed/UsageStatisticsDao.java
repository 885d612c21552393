/*
 * Prepares an insert adapter and a shared delete statement over the given Room database, then
 * offers three calls. insert runs the adapter inside a transaction, while querySessions and
 * queryTotals bind a uuid and a start_time window to a pooled query and map the cursor. Each call
 * asserts it is outside a suspending transaction and frees its cursor and statement in finally.
 */
package unnamed;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the usage_statistics table: one row per finished session of a profile.
 */
public final class UsageStatisticsDao {
    public final RoomDatabase database;
    /**
     * Adds a session; the id is given by AUTOINCREMENT.
     */
    public final EntityInsertionAdapter<UsageRecord> insertionAdapter;
    /**
     * Deletes every session of one profile; the uuid is its single parameter (see ClearSessionTask).
     */
    public final SharedSQLiteStatement deleteStatement;

    public UsageStatisticsDao(RoomDatabase database) {
        this.database = database;
        insertionAdapter = new EntityInsertionAdapter<UsageRecord>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, UsageRecord record) {
                // A null uuid is bound as SQL NULL, because bindString does not accept null; such
                // a row never matches the uuid = ? queries below.
                if (record.uuid == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, record.uuid);
                }
                // Indexes 1 to 5 follow the column order in createQuery; id is left out so SQLite
                // assigns it.
                statement.bindLong(2, record.startTime);
                statement.bindLong(3, record.duration);
                statement.bindLong(4, record.sent);
                statement.bindLong(5, record.received);
            }

            @Override
            public String createQuery() {
                return "INSERT INTO `usage_statistics` (`uuid`,`start_time`,`duration`,`bytes_sent`,`bytes_received`) VALUES (?,?,?,?,?)";
            }
        };
        deleteStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM usage_statistics WHERE uuid = ?";
            }
        };
    }

    /**
     * Stores one finished session.
     */
    public void insert(UsageRecord record) {
        this.database.assertNotSuspendingTransaction();
        // Without setTransactionSuccessful, endTransaction rolls back, so an insert that throws
        // leaves no row behind.
        this.database.beginTransaction();
        try {
            insertionAdapter.insert(record);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * The sessions of the profile uuid that started between from and to (ms, both included),
     * newest first.
     */
    public List<UsageRecord> querySessions(String uuid, long from, long to) {
        // BETWEEN includes both ends: from 1000 and to 2000 match start times 1000 and 2000. The 3
        // must equal the number of ? placeholders.
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM usage_statistics WHERE uuid = ? AND start_time BETWEEN ? AND ? ORDER BY start_time DESC", 3);
        statement.bindString(1, uuid);
        statement.bindLong(2, from);
        statement.bindLong(3, to);
        this.database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(this.database, statement, false, null);
        try {
            int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            int uuidIndex = CursorUtil.getColumnIndexOrThrow(cursor, "uuid");
            int startIndex = CursorUtil.getColumnIndexOrThrow(cursor, "start_time");
            int durationIndex = CursorUtil.getColumnIndexOrThrow(cursor, "duration");
            int sentIndex = CursorUtil.getColumnIndexOrThrow(cursor, "bytes_sent");
            int receivedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "bytes_received");
            // getCount sizes the list up front; an empty window gives an empty list, not null.
            ArrayList<UsageRecord> list = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                list.add(new UsageRecord(cursor.getLong(idIndex), cursor.getString(uuidIndex), cursor.getLong(startIndex),
                        cursor.getLong(durationIndex), cursor.getLong(sentIndex), cursor.getLong(receivedIndex)));
            }
            return list;
        } finally {
            cursor.close();
            // release returns the query object to Room's pool, so it must not be used afterwards.
            statement.release();
        }
    }

    /**
     * The sums of duration and bytes over the same sessions as querySessions; startTime is the
     * earliest start (0 when there is no session).
     */
    public UsageRecord queryTotals(String uuid, long from, long to) {
        // ifnull turns the NULL that min and sum give for no matching rows into 0, so an empty
        // window yields 0, 0, 0, 0; sessions of 60000 and 30000 ms give duration 90000.
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT ifnull(min(start_time), 0), ifnull(sum(duration), 0), ifnull(sum(bytes_sent), 0), ifnull(sum(bytes_received), 0) FROM usage_statistics WHERE uuid = ? AND start_time BETWEEN ? AND ?", 3);
        statement.bindString(1, uuid);
        statement.bindLong(2, from);
        statement.bindLong(3, to);
        this.database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(this.database, statement, false, null);
        try {
            // An aggregate without GROUP BY returns exactly one row, so this branch is not reached
            // by this query.
            if (!cursor.moveToFirst()) {
                return null;
            }
            // id is 0 because the result is a sum and not a stored row; columns are read by
            // position in SELECT order.
            return new UsageRecord(0, uuid, cursor.getLong(0), cursor.getLong(1), cursor.getLong(2), cursor.getLong(3));
        } finally {
            cursor.close();
            statement.release();
        }
    }
}
