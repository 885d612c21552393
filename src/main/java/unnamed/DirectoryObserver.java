/*
 * Watches a directory and refreshes a LogFragment's view of the log file that belongs to the
 * fragment's current profile. Nothing happens when the fragment has no source. Events for any
 * other file name are ignored. An open or create event clears the fragment's current content
 * before loading, and a modify event only loads new lines.
 */
package unnamed;

import android.content.Context;
import android.os.FileObserver;

import kotlin.jvm.internal.Intrinsics;

public final class DirectoryObserver extends FileObserver {
    public final LogFragment owner;

    @Override
    public final void onEvent(int event, String path) {
        VpnProfile server = owner.fileSource;

        if (server != null) {
            if (server == null) {
                Intrinsics.throwNpe();
                throw null;
            }
            Context context = owner.getContext();

            if (context == null) {
                Intrinsics.throwNpe();
                throw null;
            }
            // Only the file name is compared, because FileObserver reports paths relative to the
            // watched directory.
            if (Intrinsics.areEqual(server.getLogFile(context).getName(), path)) {
                switch (event) {
                    case FileObserver.OPEN:
                    case FileObserver.CREATE:
                        // Falls through, so a log that was just opened or created is reloaded from
                        // empty instead of being appended to the old text.
                        owner.closeAndClear();
                        // falls through
                    case FileObserver.MODIFY:
                        owner.loadNewLines(300);
                        break;
                }
            }
        }
    }

    public DirectoryObserver(LogFragment owner, int first, String logPath, int watcher) {
        super(logPath, watcher);
        this.owner = owner;
    }
}
