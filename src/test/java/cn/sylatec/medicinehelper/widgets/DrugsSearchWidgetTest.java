/*
 * Places the home-screen search widget through Robolectric's ShadowAppWidgetManager and checks,
 * for every placed instance, that its root view carries the click that starts MainActivity.
 */
package cn.sylatec.medicinehelper.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The home-screen search widget (registered in the manifest): each placed widget shows the search
 * box, and a tap on it opens the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DrugsSearchWidgetTest {

    @Test
    public void eachPlacedWidgetOpensTheMainScreenWhenTapped() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

        // Two instances are placed so the test also covers a second widget id, not just the first;
        // the returned ids are the ones the loop checks.
        int[] ids = widgets.createWidgets(DrugsSearch.class, R.layout.layout_widget_drugs_search, 2);

        assertEquals(2, ids.length);
        for (int id : ids) {
            View root = widgets.getViewFor(id).findViewById(R.id.root);
            assertNotNull(root);
            root.performClick();
            // getNextStartedActivity removes the intent it returns, so each loop pass sees only
            // the intent from its own tap and a widget with no click handler gives null.
            Intent started = shadowOf(app).getNextStartedActivity();
            assertNotNull("a tap on widget " + id + " opens a screen", started);
            assertEquals(new ComponentName(app, MainActivity.class), started.getComponent());
        }
    }
}
