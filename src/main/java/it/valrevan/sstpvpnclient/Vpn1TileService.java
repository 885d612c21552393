/*
 * First of four identical final VpnQuickSettingsTile subclasses, none adding any members.
 */
package it.valrevan.sstpvpnclient;

import unnamed.VpnQuickSettingsTile;

public final class Vpn1TileService extends VpnQuickSettingsTile {}
