/*
 * Sets up process-wide state on start: a Room database built by hand from its generated
 * implementation class, ConfigStore registries for the sstp profile type, and a main-thread
 * Handler. A one-off config migration may run on the cached thread pool. Until it ends, tasks
 * given to executeWhenReady wait in pendingTasks. Once initialized is set under the pendingTasks
 * lock, they are posted to the main thread. Other code reaches the database, app context, thread
 * helpers and widget refresh through the static instance and Companion, which depend on onCreate
 * having assigned instance.
 */
package unnamed;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.room.DatabaseConfiguration;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

import it.valrevan.room.Database;
import it.valrevan.sstpvpn.EditActivity;
import it.valrevan.sstpvpn.SstpSandBoxService;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public abstract class SstpApp extends Application {

    public static final Companion companion = new Companion();

    /**
     * Assigned at the start of onCreate and null before it. Companion methods dereference it.
     */
    public static SstpApp instance;

    /**
     * A cached thread pool that Room uses for queries and transactions, and that submitTask and
     * callAndWait use too.
     */
    public final ExecutorService executor = Executors.newCachedThreadPool();

    public Database database;

    /**
     * The same database, for the Kotlin callers (SstpApp.db).
     */
    public static Database db;

    public ConfigStore widgetManager;

    /**
     * Read and written only while holding the pendingTasks lock. Once true, executeWhenReady runs
     * tasks at once instead of queuing them.
     */
    public boolean initialized;

    /**
     * Holds tasks that arrive before initialization ends. runPendingTasks posts them to the main
     * thread in insertion order, then empties the list.
     */
    public final LinkedList<ValueProvider<Unit>> pendingTasks = new LinkedList<>();

    public Handler mainHandler;

    /**
     * Maps each widget provider class to its config activity class. registerProvider fills it and
     * updateWidgets walks it.
     */
    public final HashMap<Class<? extends WidgetProvider>, Class<? extends WidgetConfigActivity>>
            providerMap = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // instance is set before anything else so that Companion calls made later in startup,
        // including the migration task, find the app.
        instance = this;

        mainHandler = new Handler(Looper.getMainLooper());

        final Context appContext = getApplicationContext();
        String name = "database";
        if (name.trim().length() == 0) {
            throw new IllegalArgumentException("Cannot build a database with null or empty name."
                    + " If you are trying to create an in memory database, use Room"
                    + ".inMemoryDatabaseBuilder");
        }
        RoomDatabase.JournalMode journalMode = RoomDatabase.JournalMode.AUTOMATIC;
        RoomDatabase.MigrationContainer migrationContainer = new RoomDatabase.MigrationContainer();
        final Migration[] autoMigrations = new Migration[] {
                Database.Companion.getMigration()
        };
        Set<Integer> migrationStartAndEndVersions = new HashSet<>();
        for (Migration autoMigration : autoMigrations) {
            migrationStartAndEndVersions.add(autoMigration.startVersion);
            migrationStartAndEndVersions.add(autoMigration.endVersion);
        }

        // The one migration from Database.Companion is registered so that Room can upgrade an
        // older database file when it opens.
        migrationContainer.addMigrations(autoMigrations);

        if (appContext == null) {
            throw new IllegalArgumentException("Cannot provide null context for the database.");
        }
        // The same pool serves as both the query and the transaction executor in the configuration
        // below.
        Executor queryExecutor = executor;
        FrameworkSQLiteOpenHelperFactory openHelperFactory = new FrameworkSQLiteOpenHelperFactory();

        final DatabaseConfiguration jdCtx = new DatabaseConfiguration(appContext, name,
                openHelperFactory, migrationContainer, null, false, journalMode.resolve$room_runtime_release(appContext),
                queryExecutor, queryExecutor, false, true, false, null, null, null);

        final String packageName = Database.class.getPackage().getName();
        final String fullClassName = Database.class.getCanonicalName();
        // Builds Room's generated class name: nested-class dots become underscores and "_Impl" is
        // added. For example, it.valrevan.room.Database gives it.valrevan.room.Database_Impl.
        final String implName = (!packageName.isEmpty()
                ? fullClassName.substring(packageName.length() + 1) : fullClassName)
                .replace('.', '_') + "_Impl";

        Object dbInstance;
        try {
            // Room's implementation class is loaded and built by reflection. If it is missing or
            // cannot be built, a RuntimeException aborts onCreate.
            dbInstance = Class.forName(packageName.isEmpty() ? implName : packageName + "." + implName)
                    .newInstance();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("cannot find implementation for "
                    + Database.class.getCanonicalName() + ". " + implName
                    + " does not exist");
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Cannot access the constructor"
                    + Database.class.getCanonicalName());
        } catch (InstantiationException e) {
            throw new RuntimeException("Failed to create an instance of "
                    + Database.class.getCanonicalName());
        }

        RoomDatabase roomDatabase = (RoomDatabase) dbInstance;
        // init must run before any DAO use, because it hands the database its configuration and
        // open helper.
        roomDatabase.init(jdCtx);
        database = (Database) roomDatabase;
        db = database;
        widgetManager = ConfigStore.Companion.init(this);
        // Registers the sstp type key to SstpProfile, its edit activity and its sandbox service,
        // so ConfigStore can resolve all three from a profile.
        widgetManager.profileTypes.put("sstp", SstpProfile.class);
        widgetManager.editActivities.put(SstpProfile.class, EditActivity.class);
        widgetManager.sandboxServices.put(SstpProfile.class, SstpSandBoxService.class);
        // The migration runs only when the stored database_version is not 2. On first launch it
        // reads 0, writes 2 and submits the task; later launches read 2 and take the else branch.
        // The version is saved before the task runs, so a failed migration is not retried.
        if (AppUtils.getLocalPreferences(this).getInt("database_version", 0) != 2) {
            final EncryptedPreferences preferences = AppUtils.getLocalPreferences(this);
            preferences.putInt("database_version", 2);
            preferences.save();

            // The task runs on the pool, so onCreate returns at once while executeWhenReady
            // callers queue in the meantime.
            companion.submitTask(new ValueProvider<Unit>() {

                private void migrateConfigs() {

                    final ConfigStore configStore = ConfigStore.Companion.instance();
                    final File certificatesDir = AppUtils.getConfigDir(configStore.context);

                    // Old files are moved only when the config directory does not exist yet. For
                    // example, files/home.cfg moves into the config directory and cache/home.log
                    // into the log directory.
                    if (! certificatesDir.exists()) {

                        final File logsDir =
                                AppUtils.getLogDir(configStore.context);

                        certificatesDir.mkdir();
                        logsDir.mkdir();

                        final Context context = configStore.context;
                        final File[] configFiles = context.getFilesDir().listFiles();

                        for (File configFile : configFiles) {

                            if (configFile.getName().endsWith(".cfg")) {

                                AppUtils.moveToDir(configFile, certificatesDir);
                                final String logFileName = configFile.getName().replace(".cfg", ".log");
                                final File logFile = new File(
                                        configStore.context.getCacheDir(), logFileName);

                                AppUtils.moveToDir(logFile, logsDir);
                            }
                        }
                    }

                    // Every file in the config directory is loaded by its name with .cfg removed,
                    // so home.cfg loads as home. A null result is skipped.
                    final File[] certDirs =
                            AppUtils.getConfigDir(configStore.context).listFiles();

                    for (File certDir : certDirs) {

                        final VpnProfile item =
                                configStore.load(
                                        certDir.getName().replace(".cfg", ""));

                        if (item != null) {
                            configStore.add(item);
                        }
                    }

                    // Listeners are told LOADED once, after all profiles are added.
                    configStore.notifyListeners(null,
                            ConfigStore.ChangeType.LOADED);

                    // initialized is set under the lock, so a concurrent executeWhenReady either
                    // sees it true and runs its task, or has already queued the task, which is
                    // drained here.
                    synchronized (pendingTasks) {
                        initialized = true;
                        runPendingTasks();
                    }
                }

                @Override
                public Unit get() {

                    try {
                        migrateConfigs();
                    } catch (RuntimeException e) {
                        // A failed migration still ends startup, so queued tasks are not left
                        // waiting.
                        Log.e("SstpApp", "Config migration failed", e);
                        synchronized (pendingTasks) {
                            initialized = true;
                            runPendingTasks();
                        }
                    }
                    return Unit.INSTANCE;
                }
            });

        } else {
            // With no migration due, startup ends here on the main thread, and any queued tasks
            // are posted or run at once.
            synchronized (pendingTasks) {
                initialized = true;
                runPendingTasks();
            }
        }
    }

    /**
     * Callers hold the pendingTasks lock, as every caller here does. When called on the main
     * thread, postToMain runs each task inline while the lock is held. Clearing the list after
     * posting keeps any task from running twice. Nothing happens while the list is empty or
     * initialization is pending.
     */
    public final void runPendingTasks() {

        if (!pendingTasks.isEmpty() && initialized) {
            for (ValueProvider<Unit> it : pendingTasks) {
                companion.postToMain(it);
            }
            pendingTasks.clear();
        }
    }

    /**
     * Runs task at once on the main thread, or posts it there from any other thread.
     */
    public static void runTaskInMainThread(Runnable task) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            task.run();
        } else {
            instance.mainHandler.post(task);
        }
    }

    /**
     * The build line of the about text: the version code of the installed package.
     */
    public static String buildDetails() {
        return "build " + companion.getVersionCode();
    }

    public final void registerProvider(Class<? extends WidgetProvider> serviceClass,
            Class<? extends WidgetConfigActivity> providerClass) {

        // A second registration for the same provider class replaces the config class stored
        // before.
        providerMap.put(serviceClass, providerClass);
    }

    /**
     * Runs a ValueProvider as a Callable, for the executor.
     */
    static final class CallableTask<T> implements Callable<T> {
        private final ValueProvider<? extends T> task;

        CallableTask(ValueProvider<? extends T> task) {
            this.task = task;
        }

        @Override
        public T call() {
            return task.get();
        }
    }

    /**
     * Runs a ValueProvider as a Runnable, for the main handler; its value is dropped.
     */
    static final class RunnableTask implements Runnable {
        private final ValueProvider<?> task;

        RunnableTask(ValueProvider<?> task) {
            this.task = task;
        }

        @Override
        public void run() {
            task.get();
        }
    }

    public static final class Companion {

        /**
         * The thread a task runs on depends on timing. After initialization it runs immediately on
         * the caller's thread while the lock is held; before that it is queued and later posted to
         * the main thread.
         */
        public final void executeWhenReady(ValueProvider<Unit> task) {
            synchronized (SstpApp.companion.getApp().pendingTasks) {

                if (SstpApp.companion.getApp().initialized) {
                    task.get();
                } else {
                    Boolean.valueOf(SstpApp.companion.getApp().pendingTasks.add(task));
                }
            }
        }

        public final Database getDatabase() {
            return SstpApp.companion.getApp().database;
        }

        public final SstpApp getApp() {
            return instance;
        }

        public final <T> Future<T> submitTask(ValueProvider<? extends T> task) {
            // The returned Future reports the task's value, or its exception wrapped in
            // ExecutionException on get.
            return instance.executor.submit((Callable) (task != null ? new CallableTask(task) : task));
        }

        /**
         * On the main thread the task is sent to the pool, and this call blocks until it finishes.
         * On any other thread it runs inline. Any failure, including ExecutionException and
         * InterruptedException, is rethrown unchecked without wrapping.
         */
        public final <T> T callAndWait(ValueProvider<? extends T> task) {
            try {
                return Looper.getMainLooper().getThread() == Thread.currentThread()
                        ? (T) SstpApp.instance.executor.submit((Callable)(task != null ? new CallableTask(task) : task)).get()
                        : task.get();
            } catch (Throwable e) {
                throw sneakyThrow(e);
            }
        }

        public final void postToMain(ValueProvider<Unit> task) {
            // On the main thread the task runs immediately, inside this call, rather than after
            // the current message.
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                task.get();
            } else {
                SstpApp.instance.mainHandler.post((Runnable)(task != null ? new RunnableTask(task) : task));
            }
        }

        public final void postDelayed(long delay, Runnable task) {
            // A delay of zero or less is posted with no delay.
            if (delay > 0L) {
                SstpApp.instance.mainHandler.postDelayed(task, delay);
            } else {
                SstpApp.instance.mainHandler.post(task);
            }
        }

        public final void removeCallback(Runnable task) {
            SstpApp.instance.mainHandler.removeCallbacks(task);
        }

        /**
         * Each set bit in mask replaces one argument with null, which the instance method then
         * fills with its default: 1 is context, 2 is manager, 4 is widgetIds and 8 is filterClass.
         * For example, mask 12 keeps the context and manager but refreshes every widget of every
         * registered provider.
         */
        public static void updateWidgets(Companion companion, Context context, AppWidgetManager manager, int[] widgetIds, Class filterClass, int mask) {

            if ((mask & 1) != 0) {
                context = null;
            }

            if ((mask & 2) != 0) {
                manager = null;
            }

            if ((mask & 4) != 0) {
                widgetIds = null;
            }

            if ((mask & 8) != 0) {
                filterClass = null;
            }

            companion.updateWidgets(context, manager, widgetIds, filterClass);
        }

        /**
         * A null context becomes the app context, and a null manager comes from that context. For
         * each provider that matches filterClass, or for every provider when it is null, this
         * updates either the given ids or all of that provider's ids. Given ids are applied to
         * every matching provider. The first exception ends the remaining updates and is dropped.
         */
        public final void updateWidgets(Context context, AppWidgetManager manager, int[] widgetIds, Class<? extends WidgetProvider> filterClass) {

            if (context == null) {
                context = this.getAppContext();
            }

            if (manager == null) {
                manager = AppWidgetManager.getInstance(context);
            }

            try {

                for (Map.Entry<Class<? extends WidgetProvider>, Class<? extends
                        WidgetConfigActivity>> entry : SstpApp.instance.providerMap.entrySet()) {

                    Class<? extends WidgetProvider> providerClass = entry
                            .getKey();
                    Class<? extends WidgetConfigActivity> configClass = entry
                            .getValue();
                    if (filterClass == null || Objects.equals(providerClass,
                            filterClass)) {

                        ComponentName cn = new ComponentName(context, providerClass);
                        int[] ids = widgetIds != null ? widgetIds :
                                manager.getAppWidgetIds(cn);
                        int id;

                        int count = ids.length;
                        int index = 0;

                        while (index < count) {

                            id = ids[index];

                            // Each widget's config is loaded with the config activity class paired
                            // with this provider in providerMap.
                            WidgetConfigActivity.WidgetConfig wc =
                                    WidgetConfigActivity.companion
                                            .loadConfig(context, id, configClass);
                            // The provider needs a public no-argument constructor, and a new
                            // instance builds the views for each widget id.
                            manager.updateAppWidget(id, providerClass.getConstructor()
                                    .newInstance().buildViews(context, wc));

                            ++index;
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        public final Context getAppContext() {
            Context context = getApp().getApplicationContext();
            return context;
        }

        /**
         * Looks up the app's own package info with no flags. A failed lookup is rethrown
         * unchecked.
         */
        public final int getVersionCode() {
            try {
                final PackageInfo info =
                        SstpApp.companion.getApp().getPackageManager().getPackageInfo(
                                SstpApp.companion.getApp().getPackageName(), 0);
                return info.versionCode;
            } catch (Throwable e) {
                throw sneakyThrow(e);
            }
        }

        // Rethrows checked exceptions without declaring them
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }

        /**
         * Private, so the static companion field is the only instance.
         */
        private Companion() {
        }

    }
}
