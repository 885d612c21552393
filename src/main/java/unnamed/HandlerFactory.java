/*
 * Singleton value provider whose get() returns a new android.os.Handler on every call, bound to
 * the calling thread's Looper.
 */
package unnamed;

import android.os.Handler;

import kotlin.jvm.internal.Lambda;

public final class HandlerFactory extends Lambda implements ValueProvider {
   public static final HandlerFactory INSTANCE;

   @Override
   public Object get() {
      return new Handler();
   }

   public HandlerFactory() {
      super(0);
   }

   static {
      INSTANCE = new HandlerFactory();
   }
}
