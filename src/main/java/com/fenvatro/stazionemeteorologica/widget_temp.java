/*
 * Home-screen widget provider that starts an aggiornaDatiWidget task on each system update and on
 * each broadcast carrying its own AGGIORNA action. buildButtonPendingIntent makes that broadcast
 * for a button in the widget, and pushWidgetUpdate hands finished RemoteViews to every instance of
 * this provider.
 */
package com.fenvatro.stazionemeteorologica;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * The home-screen widget: every update, and every tap that asks for one, runs aggiornaDatiWidget.
 */
public class widget_temp extends AppWidgetProvider {

    /**
     * The custom action name that onReceive compares against to tell a button tap from the
     * standard widget broadcasts.
     */
    private static final String AGGIORNA = "com.fenvatro.stazionemeteorologica.AGGIORNA_WIDGET";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        new aggiornaDatiWidget(context).execute();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass call comes first so the standard update broadcast still reaches onUpdate;
        // the check below only reacts to the custom action.
        super.onReceive(context, intent);
        if (AGGIORNA.equals(intent.getAction()))
            new aggiornaDatiWidget(context).execute();
    }

    public static PendingIntent buildButtonPendingIntent(Context context) {
        Intent intent = new Intent(context, widget_temp.class);
        intent.setAction(AGGIORNA);
        // Request code 0 with FLAG_UPDATE_CURRENT means repeated calls share one PendingIntent and
        // update its extras, instead of creating a new one each time.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Hands the views to every widget_temp on the home screen. */
    public static void pushWidgetUpdate(Context context, RemoteViews views) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Looks up all widget ids of this provider class and applies the same views to all of them
        // in one call.
        manager.updateAppWidget(manager.getAppWidgetIds(new ComponentName(context, widget_temp.class)), views);
    }
}
