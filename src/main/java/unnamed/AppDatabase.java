package unnamed;

import androidx.room.RoomDatabase;

/**
 * The Room database base of the app's database.
 */
public abstract class AppDatabase extends RoomDatabase {
}
