/*
 * Opens the picture viewer with three image URLs through newIntent and builds it from that intent.
 * The test checks the pager's starting page, that the title counter follows paging, and that a tap
 * on a picture finishes the activity. The CommonApplication statics are set by hand because no
 * application is configured.
 */
package cn.sylatec.medicinehelper.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.favorite.AppPreferences;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import uk.co.senab.photoview.PhotoView;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewPictureActivityTest {

    @Test
    public void pagesThroughThePicturesWithACountInTheTitleAndATapCloses() {
        Application app = RuntimeEnvironment.getApplication();
        CommonApplication.appContext = app;
        CommonApplication.configStore = new AppPreferences(app);
        ArrayList<String> urls = new ArrayList<>(Arrays.asList(
                "https://drugs.mainsite.example/a.png", "https://drugs.mainsite.example/b.png",
                "https://drugs.mainsite.example/c.png"));
        // The 1 passed here is the page shown first, as the pager check below confirms.
        Intent intent = ViewPictureActivity.newIntent(app, urls, 1, 0);

        ViewPictureActivity activity = Robolectric.buildActivity(ViewPictureActivity.class, intent).setup().get();

        ViewPager pager = activity.findViewById(R.id.viewpager);
        TextView title = activity.findViewById(R.id.title);
        assertEquals(1, pager.getCurrentItem());
        // The counter is one-based: pager index 1 of three pictures reads 2/3.
        assertEquals("幻灯展示(2/3)", title.getText().toString());
        pager.setCurrentItem(2);
        // Moving to index 2 updates the title straight away, to 3/3.
        assertEquals("幻灯展示(3/3)", title.getText().toString());

        // a tap on a picture page closes the viewer
        PhotoView page = (PhotoView) pager.getChildAt(0);
        // The tap listener is called directly instead of sending touch events; child 0 is simply
        // the first page view the pager holds, and any page closes the viewer.
        page.getOnViewTapListener().onViewTap(page, 10f, 10f);
        assertTrue(activity.isFinishing());
    }
}
