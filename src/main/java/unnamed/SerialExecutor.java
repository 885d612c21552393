/*
 * Runs submitted tasks one at a time, in submission order, on an underlying executor. Each task is
 * wrapped so that, when it finishes or throws, the next queued task is handed over. active holds
 * the wrapper that is running, or null when the queue has drained.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

public class SerialExecutor implements Executor {

    public final ArrayDeque<Runnable> tasks = new ArrayDeque<>();

    public final Executor executor;

    public Runnable active;

    @Override
    public synchronized void execute(final Runnable task) {

        this.tasks.offer(new Runnable() {

            @Override
            public void run() {

                try {
                    task.run();
                } finally {
                    // This sits in finally so that a throwing task still passes control on;
                    // otherwise the queue would stall for good.
                    scheduleNext();
                }
            }
        });

        // A new chain starts only when nothing is running. Otherwise the running task's
        // scheduleNext picks this one up later.
        if (this.active == null) {
            scheduleNext();
        }
    }

    public synchronized void scheduleNext() {
        if ((this.active = this.tasks.poll()) != null) {
            this.executor.execute(this.active);
        }
    }

    public SerialExecutor(Executor executor) {
        this.executor = executor;
    }
}
