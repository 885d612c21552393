package it.valrevan.sstpvpnclient;

import unnamed.AutoConnectTileServiceBase;

/**
 * Empty final subclass; all behaviour is inherited from AutoConnectTileServiceBase.
 */
public final class AutoConnectTileService extends AutoConnectTileServiceBase {}
