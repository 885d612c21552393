/*
 * Deletes the usage-statistics rows for one profile's uuid by running the DAO's shared delete
 * statement inside a Room transaction, and returns Unit.
 */
package unnamed;

import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import kotlin.jvm.internal.Lambda;

public final class ClearSessionTask extends Lambda implements ValueProvider {
    public final VpnProfile session;

    // Runs the prepared statement for this profile's uuid inside a database transaction.
    @Override
    public Object get() {
        UsageStatisticsDao dao = SstpApp.companion.getDatabase().usageStatisticsDao();
        String uuid = this.session.getUuid();
        UsageStatisticsDao daoImpl = dao;
        // Throws if called inside a suspending Room transaction, because this is a blocking call.
        daoImpl.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement statement = daoImpl.deleteStatement.acquire();
        // A null uuid binds SQL NULL to the statement's single parameter.
        if (uuid == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, uuid);
        }
        daoImpl.database.beginTransaction();
        SupportSQLiteStatement frameworkStatement = statement;
        try {
            frameworkStatement.executeUpdateDelete();
            daoImpl.database.setTransactionSuccessful();
        } catch (Throwable e) {
            daoImpl.database.endTransaction();
            daoImpl.deleteStatement.release(statement);
            throw e;
        }
        daoImpl.database.endTransaction();
        SharedSQLiteStatement sharedStatement = daoImpl.deleteStatement;
        // Release hands the statement back to the shared pool for the next acquire.
        sharedStatement.release(frameworkStatement);
        return Unit.INSTANCE;
    }

    public ClearSessionTask(VpnProfile session) {
        super(0);
        this.session = session;
    }
}
