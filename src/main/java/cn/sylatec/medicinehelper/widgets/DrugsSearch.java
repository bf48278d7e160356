/*
 * Home-screen app widget whose tap opens MainActivity. On each update it builds the same
 * RemoteViews layout for every widget id and attaches a PendingIntent to the root view. onReceive
 * only delegates to the base class, which dispatches update broadcasts to onUpdate.
 */
package cn.sylatec.medicinehelper.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.activity.MainActivity;

public class DrugsSearch extends AppWidgetProvider {

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Every widget instance gets the same layout, and tapping its root opens MainActivity.
        for (int i = 0; i < appWidgetIds.length; ++i) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.layout_widget_drugs_search);
            // Request code 0 and flags 0 are the same for every instance, so all of them match one
            // PendingIntent that launches the same activity.
            remoteViews.setOnClickPendingIntent(R.id.root, PendingIntent.getActivity(context, 0,
                    new Intent(context, MainActivity.class), 0));
            appWidgetManager.updateAppWidget(appWidgetIds[i], remoteViews);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
