package unnamed;

import android.content.Context;
import android.os.FileObserver;

public final class DirectoryObserver extends FileObserver {
    public final WatcherOwner owner;

    /**
     * Called on the observer's own thread, not the main thread. Only events naming the profile's
     * log file are handled.
     */
    @Override
    public final void onEvent(int event, String path) {
        VpnProfile server = owner.fragment.fileSource;

        if (server != null) {
            if (server == null) {
                nt.a();
                throw null;
            }
            Context context = owner.fragment.getContext();

            if (context == null) {
                nt.a();
                throw null;
            }
            if (nt.a(server.getLogFile(context).getName(), path)) {
                switch (event) {
                    case FileObserver.OPEN:
                    case FileObserver.CREATE:
                        // Open and create clear the shown content first, then fall through to load
                        // lines the same way MODIFY does.
                        owner.fragment.closeAndClear();
                        // falls through
                    case FileObserver.MODIFY:
                        owner.fragment.loadNewLines(300);
                        break;
                }
            }
        }
    }

    /**
     * watcher is the FileObserver event mask used for logPath.
     */
    public DirectoryObserver(WatcherOwner owner, int first, String logPath, int watcher) {
        super(logPath, watcher);
        this.owner = owner;
    }
}
