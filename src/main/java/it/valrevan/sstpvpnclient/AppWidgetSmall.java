/*
 * Final widget class with no members, relying entirely on VpnRemoteViewsBuilder for its behavior.
 */
package it.valrevan.sstpvpnclient;

import unnamed.VpnRemoteViewsBuilder;

public final class AppWidgetSmall extends VpnRemoteViewsBuilder {}
