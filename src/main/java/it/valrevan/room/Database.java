/*
 * Declares the Room database for VPN profiles and usage statistics, with one abstract accessor per
 * DAO and one schema migration from version 1 to version 2. The migration lives in a static field,
 * reachable directly or through the stateless Companion's getter.
 */
package it.valrevan.room;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import kotlin.jvm.internal.DefaultConstructorMarker;

import unnamed.AppDatabase;
import unnamed.UsageStatisticsDao;
import unnamed.VpnProfileDao;

public abstract class Database extends AppDatabase {
    public static final Database.Companion Companion = new Database.Companion(null);
    public static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        // Renames the old usage_statistics columns by copying the rows into a recreated table.
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Any exception thrown by a statement is caught and discarded, so migrate returns
            // normally whichever step failed.
            try {
                SupportSQLiteDatabase supportDb = database;
                supportDb.execSQL("CREATE TABLE IF NOT EXISTS `vpn_profiles` (`uuid` TEXT NOT NULL, `name` TEXT NOT NULL, `text1` TEXT NOT NULL, `text2` TEXT NOT NULL, `owner` TEXT NOT NULL, `usage` INTEGER NOT NULL, `preferred` INTEGER NOT NULL, `connect_on_boot` INTEGER NOT NULL, `enable_auto_connect` INTEGER NOT NULL, `mobile_connect` INTEGER NOT NULL, `mobile_pause` INTEGER NOT NULL, `mobile_disconnect` INTEGER NOT NULL, `wimax_connect` INTEGER NOT NULL, `wimax_pause` INTEGER NOT NULL, `wimax_disconnect` INTEGER NOT NULL, `wifi_connect` INTEGER NOT NULL, `wifi_pause` INTEGER NOT NULL, `wifi_disconnect` INTEGER NOT NULL, `enable_on_demand` INTEGER NOT NULL, `has_on_demand_routes` INTEGER NOT NULL, PRIMARY KEY(`uuid`))");
                // This old-shape create does nothing when usage_statistics already exists; when it
                // is missing, it gives the rename below a table to work on.
                supportDb.execSQL("CREATE TABLE IF NOT EXISTS `usage_statistics` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `vpn_id` TEXT NOT NULL, `start_time` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `data_sent` INTEGER NOT NULL, `data_received` INTEGER NOT NULL)");
                supportDb.execSQL("ALTER TABLE usage_statistics RENAME TO usage_statistics_old");
                supportDb.execSQL("CREATE TABLE IF NOT EXISTS `usage_statistics` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `uuid` TEXT NOT NULL, `start_time` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `bytes_sent` INTEGER NOT NULL, `bytes_received` INTEGER NOT NULL)");
                // Columns map by position: vpn_id to uuid, data_sent to bytes_sent and
                // data_received to bytes_received. The old _id is not copied, so each copied row
                // gets a new id from the new table's AUTOINCREMENT key.
                supportDb.execSQL("INSERT INTO usage_statistics (uuid, start_time, duration, bytes_sent, bytes_received) SELECT vpn_id, start_time, duration, data_sent, data_received FROM usage_statistics_old");
                supportDb.execSQL("DROP TABLE usage_statistics_old");
            } catch (Exception e) {
            }
        }
    };

    public abstract VpnProfileDao vpnProfileDao();

    public abstract UsageStatisticsDao usageStatisticsDao();

    public static final class Companion {
        public Companion(DefaultConstructorMarker $constructor_marker) {
        }

        /**
         * Returns the same Migration object as the static field, not a copy.
         */
        public final Migration getMigration() {
            return Database.MIGRATION_1_2;
        }
    }
}
