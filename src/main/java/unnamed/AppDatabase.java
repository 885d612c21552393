package unnamed;

import androidx.room.RoomDatabase;

/**
 * The Room database base of the app's database; its DAOs check with ensureOpen before each query.
 */
public abstract class AppDatabase extends RoomDatabase {

    /**
     * A query may not run inside a suspending (coroutine) transaction of this database.
     */
    public void ensureOpen() {
        assertNotSuspendingTransaction();
    }
}
