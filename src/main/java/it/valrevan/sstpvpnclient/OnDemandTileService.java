/*
 * Final app-package subclass of the library OnDemandTileService that declares no members.
 */
package it.valrevan.sstpvpnclient;


public final class OnDemandTileService extends unnamed.OnDemandTileService {}
