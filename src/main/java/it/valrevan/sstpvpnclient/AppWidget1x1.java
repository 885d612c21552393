/*
 * Final widget class that adds nothing and inherits all behavior from WidgetRemoteViewsFactory.
 */
package it.valrevan.sstpvpnclient;

import unnamed.WidgetRemoteViewsFactory;

public final class AppWidget1x1 extends WidgetRemoteViewsFactory {}
