/*
 * Table indexed by connection state ordinal that gives four states the numbers 1 to 4; every other
 * state keeps the array default 0.
 */
package unnamed;

public final class ConnectionStateMap2 {
   /**
    * Sized from values(), so every ordinal is a valid index.
    */
   public static final int[] $SwitchMap$unnamed$VpnConnection$ConnectionState =
           new int[VpnConnection.State.values().length];

   static {
      $SwitchMap$unnamed$VpnConnection$ConnectionState[VpnConnection.State.DISCONNECTED.ordinal()] = 1;
      $SwitchMap$unnamed$VpnConnection$ConnectionState[VpnConnection.State.CONNECTED.ordinal()] = 2;
      $SwitchMap$unnamed$VpnConnection$ConnectionState[VpnConnection.State.PWD_REQUEST.ordinal()] = 3;
      $SwitchMap$unnamed$VpnConnection$ConnectionState[VpnConnection.State.PAUSED.ordinal()] = 4;
   }
}
