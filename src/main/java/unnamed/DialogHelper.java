package unnamed;

import android.database.Cursor;

import androidx.room.util.CursorUtil;

/**
 * Cursor helper of the DAOs.
 */
public final class DialogHelper {

    private DialogHelper() {
    }

    /**
     * The index of the named column; a column the cursor lacks throws IllegalArgumentException.
     */
    public static int getColumnIndex(Cursor cursor, String name) {
        return CursorUtil.getColumnIndexOrThrow(cursor, name);
    }
}
