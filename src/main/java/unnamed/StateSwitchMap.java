/*
 * Maps VpnConnection.State ordinals to case numbers 1 to 5 for five of the states; every other
 * state keeps the default value 0.
 */
package unnamed;

public final class StateSwitchMap {

    /**
     * Sized by State.values().length, so every ordinal has a slot.
     */
    public static final int[] $SwitchMap$unnamed$VpnConnection$State = new int[VpnConnection.State.values().length];

    static {
        $SwitchMap$unnamed$VpnConnection$State[VpnConnection.State.DISCONNECTED.ordinal()] = 1;
        $SwitchMap$unnamed$VpnConnection$State[VpnConnection.State.CONNECTED.ordinal()] = 2;
        $SwitchMap$unnamed$VpnConnection$State[VpnConnection.State.PAUSED.ordinal()] = 3;
        $SwitchMap$unnamed$VpnConnection$State[VpnConnection.State.PWD_REQUEST.ordinal()] = 4;
        $SwitchMap$unnamed$VpnConnection$State[VpnConnection.State.SAVE_SERVER_CERT_REQUEST.ordinal()] = 5;
    }
}
