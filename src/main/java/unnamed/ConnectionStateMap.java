package unnamed;

// Maps connection states to the case indexes of a switch over them.
public final class ConnectionStateMap {
    /**
     * Filled from ordinals at class load, so reordering the enum constants keeps the mapping.
     * Unlisted states stay 0.
     */
    public static final int[] $SwitchMap$unnamed$VpnConnection$State = new int[VpnConnection.State.values().length];

    static {
        $SwitchMap$unnamed$VpnConnection$State[VpnConnection.State.CONNECTED.ordinal()] = 1;
        $SwitchMap$unnamed$VpnConnection$State[VpnConnection.State.PAUSED.ordinal()] = 2;
        $SwitchMap$unnamed$VpnConnection$State[VpnConnection.State.SAVE_SERVER_CERT_REQUEST.ordinal()] = 3;
        $SwitchMap$unnamed$VpnConnection$State[VpnConnection.State.PWD_REQUEST.ordinal()] = 4;
    }
}
