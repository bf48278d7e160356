package cn.sylatec.medicinehelper.user.biz;

import static cn.sylatec.medicinehelper.user.UserTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.user.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Job 33: the download manager shows the downloaded guides and pathways in two tabs; with nothing
 * downloaded each tab shows its empty state.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CommonApplication.class)
public class DownloadManageTest {

    @Test
    public void nothingDownloadedShowsBothEmptyStates() {
        DownloadManageActivity activity = Robolectric.buildActivity(DownloadManageActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals("用药指南", pager.getAdapter().getPageTitle(0));
        assertEquals("临床路径", pager.getAdapter().getPageTitle(1));

        View guides = pager.getChildAt(0);
        assertTrue(await(() -> guides.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE));
        assertEquals("还没有下载的指南", ((TextView) guides.findViewById(R.id.tv_favor_stuff_empty)).getText().toString());
        View pathways = pager.getChildAt(1);
        assertTrue(await(() -> pathways.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE));
        assertEquals("还没有下载的临床路径", ((TextView) pathways.findViewById(R.id.tv_favor_stuff_empty)).getText().toString());
    }
}
