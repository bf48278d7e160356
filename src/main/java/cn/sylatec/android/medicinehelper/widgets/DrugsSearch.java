/*
 * Home-screen widget provider. For every widget instance being updated, it inflates the search
 * layout, makes the search field open the main tabs screen when tapped, and pushes the views to
 * the widget manager.
 */
package cn.sylatec.android.medicinehelper.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.activity.MainTabs;

public class DrugsSearch extends AppWidgetProvider {

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
			RemoteViews mView = new RemoteViews(context.getPackageName(), R.layout.main_drugs_search);
			
			// 查询框的点击跳转
			Intent clickIntent = new Intent(context, MainTabs.class);
			// Request code 0 and flags 0 are the same for every instance, so all widgets share one
			// equivalent PendingIntent that opens the same screen.
			PendingIntent PIClickIntent = PendingIntent.getActivity(context, 0, clickIntent, 0);
			mView.setOnClickPendingIntent(R.id.main_drugs_search_et, PIClickIntent);
			
			appWidgetManager.updateAppWidget(appWidgetId, mView);
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
}
