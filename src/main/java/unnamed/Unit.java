/*
 * Single shared instance, created at class load, printing as kotlin.Unit.
 */
package unnamed;

public final class Unit {
   public static final Unit INSTANCE;

   @Override
   public String toString() {
      return "kotlin.Unit";
   }

   static {
      Unit instance = new Unit();
      INSTANCE = instance;
   }
}
