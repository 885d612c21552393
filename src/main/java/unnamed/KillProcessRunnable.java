/*
 * Shared runnable that ends the current app process by killing its own pid.
 */
package unnamed;

public final class KillProcessRunnable implements Runnable {
   public static final KillProcessRunnable INSTANCE = new KillProcessRunnable();

   @Override
   public final void run() {
      android.os.Process.killProcess(android.os.Process.myPid());
   }
}
