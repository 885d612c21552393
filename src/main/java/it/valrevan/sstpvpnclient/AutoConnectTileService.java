/*
 * Final app-package subclass of the library AutoConnectTileService that declares no members.
 */
package it.valrevan.sstpvpnclient;


public final class AutoConnectTileService extends unnamed.AutoConnectTileService {}
