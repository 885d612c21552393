/*
 * Application subclass that runs the base startup first, then registers each of two widget
 * providers paired with its configuration class.
 */
package it.valrevan.sstpvpnclient;

import it.valrevan.widgets.AppWidget1x1Config;
import it.valrevan.widgets.AppWidgetSmallConfig;

import unnamed.SstpApp;

public final class App extends SstpApp {
    @Override
    public void onCreate() {
        super.onCreate();
        registerProvider(AppWidget1x1.class, AppWidget1x1Config.class);
        registerProvider(AppWidgetSmall.class, AppWidgetSmallConfig.class);
    }
}
