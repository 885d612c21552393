/*
 * Builds two lookup tables, indexed by VpnConnection.State ordinal, that turn a state into a small
 * case number for a switch. The switch therefore does not depend on the enum's declaration order.
 * Both arrays are filled once, in the static initializer, when the class loads. A state that is
 * not assigned keeps 0, which matches no numbered case.
 */
package unnamed;

/**
 * Switch tables mapping connection states to case indexes.
 */
public final class ConnectionStateSwitchMap {
    /**
     * Numbers 17 states from 1 to 17 whatever their ordinals are; for example CONNECTED maps to 16
     * and PWD_REQUEST to 17.
     */
    public static final int[] STATE_SWITCH = new int[VpnConnection.State.values().length];
    public static final int[] CONNECTING_STATE_SWITCH;

    static {
        STATE_SWITCH[VpnConnection.State.DISCONNECTED.ordinal()] = 1;
        STATE_SWITCH[VpnConnection.State.DISCONNECTING.ordinal()] = 2;
        STATE_SWITCH[VpnConnection.State.PAUSING.ordinal()] = 3;
        STATE_SWITCH[VpnConnection.State.PAUSED.ordinal()] = 4;
        STATE_SWITCH[VpnConnection.State.CONNECTING.ordinal()] = 5;
        STATE_SWITCH[VpnConnection.State.CONNECTING_WAIT.ordinal()] = 6;
        STATE_SWITCH[VpnConnection.State.CONNECTING_AUTH.ordinal()] = 7;
        STATE_SWITCH[VpnConnection.State.CONNECTING_GET_CONFIG.ordinal()] = 8;
        STATE_SWITCH[VpnConnection.State.CONNECTING_ASSIGN_IP.ordinal()] = 9;
        STATE_SWITCH[VpnConnection.State.CONNECTING_ADD_ROUTES.ordinal()] = 10;
        STATE_SWITCH[VpnConnection.State.CONNECTING_RESOLVE.ordinal()] = 11;
        STATE_SWITCH[VpnConnection.State.CONNECTING_RESOLVE_DONE.ordinal()] = 12;
        STATE_SWITCH[VpnConnection.State.CONNECTING_TCP_CONNECT.ordinal()] = 13;
        STATE_SWITCH[VpnConnection.State.CONNECTING_WAIT_TAP_EMULATOR.ordinal()] = 14;
        STATE_SWITCH[VpnConnection.State.SAVE_SERVER_CERT_REQUEST.ordinal()] = 15;
        STATE_SWITCH[VpnConnection.State.CONNECTED.ordinal()] = 16;
        STATE_SWITCH[VpnConnection.State.PWD_REQUEST.ordinal()] = 17;
        // Covers only the eight detailed connecting steps, renumbered 1 to 8. CONNECTING itself,
        // CONNECTING_RESOLVE_DONE and every other state read 0.
        CONNECTING_STATE_SWITCH = new int[VpnConnection.State.values().length];
        CONNECTING_STATE_SWITCH[VpnConnection.State.CONNECTING_WAIT.ordinal()] = 1;
        CONNECTING_STATE_SWITCH[VpnConnection.State.CONNECTING_AUTH.ordinal()] = 2;
        CONNECTING_STATE_SWITCH[VpnConnection.State.CONNECTING_GET_CONFIG.ordinal()] = 3;
        CONNECTING_STATE_SWITCH[VpnConnection.State.CONNECTING_ASSIGN_IP.ordinal()] = 4;
        CONNECTING_STATE_SWITCH[VpnConnection.State.CONNECTING_ADD_ROUTES.ordinal()] = 5;
        CONNECTING_STATE_SWITCH[VpnConnection.State.CONNECTING_RESOLVE.ordinal()] = 6;
        CONNECTING_STATE_SWITCH[VpnConnection.State.CONNECTING_TCP_CONNECT.ordinal()] = 7;
        CONNECTING_STATE_SWITCH[VpnConnection.State.CONNECTING_WAIT_TAP_EMULATOR.ordinal()] = 8;
    }
}
