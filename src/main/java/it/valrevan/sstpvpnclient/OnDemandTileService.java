package it.valrevan.sstpvpnclient;

import unnamed.OnDemandTileServiceBase;

/**
 * Empty final subclass; all behaviour is inherited from OnDemandTileServiceBase.
 */
public final class OnDemandTileService extends OnDemandTileServiceBase {}
