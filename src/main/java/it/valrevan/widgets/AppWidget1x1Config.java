/*
 * Builds the intent that reopens this configuration activity for one widget. The widget id goes
 * under the standard AppWidgetManager extra, and NEW_TASK lets a non-activity context start it.
 */
package it.valrevan.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import unnamed.WidgetConfigActivity;

public final class AppWidget1x1Config extends WidgetConfigActivity {
	
	@Override
	public Intent buildIntent(final Context context, final int appWidgetId) {
		
		final Intent configIntent = new Intent(context, AppWidget1x1Config.class);
		
		configIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		
		return configIntent;
	}

}
