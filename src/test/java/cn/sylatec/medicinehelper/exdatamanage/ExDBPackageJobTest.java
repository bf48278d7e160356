/*
 * Walks the offline data package screen. ExDBPackageActivity's pager holds the downloaded list
 * (DrugPackageFragment) at index 0 and the full list (DrugDownloadFragment) at index 1. The first
 * test downloads category 1 from the full list, waits for its file and its downloaded row, and
 * reads a label through DataPackageHost. It then deletes the package from the downloaded list's
 * menu and checks the file, the DrugCatDatabase rows and both lists. The second test binds one
 * ExDrugCategoryView twice to check that a reused row takes the package form. setUp prepares the
 * host and signs in before any screen is built.
 */
package cn.sylatec.medicinehelper.exdatamanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.data.DrugDatabaseHelper;
import cn.sylatec.medicinehelper.common.favorite.FilePaths;
import cn.sylatec.medicinehelper.common.model.exdbdownloadinfo.DownloadStatus;
import cn.sylatec.medicinehelper.common.model.exdbdownloadinfo.DrugCategory;
import cn.sylatec.medicinehelper.common.provider.exdrugdb.data.DrugCatDatabase;
import cn.sylatec.medicinehelper.dataupdate.DataPackageHost;
import cn.sylatec.medicinehelper.exdatamanage.widget.ExDrugCategoryView;
import cn.sylatec.medicinehelper.user.UserTestSupport;
import cn.sylatec.testing.MainLooper;
import cn.sylatec.testing.ServerRule;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import io.reactivex.schedulers.Schedulers;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The offline data screen lists the server's categories; downloading one puts its database on the
 * device, the downloaded tab lists it and, offline, the label of a drug of that category shows the package's
 * text; deleting it there removes the file and its row, and the full list offers it for download again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CommonApplication.class)
public class ExDBPackageJobTest {

    @Rule
    public ServerRule server = new ServerRule();

    @Before
    public void setUp() throws Exception {
        DataPackageHost.prepare();
        UserTestSupport.signIn();
    }

    @After
    public void tearDown() {
        UserTestSupport.signOut();
        DrugDatabaseHelper.getInstance().closeDatabase();
    }

    @Test
    public void aPackageIsDownloadedListedReadAndDeleted() throws Exception {
        ActivityController<ExDBPackageActivity> controller = Robolectric.buildActivity(ExDBPackageActivity.class).setup();
        ExDBPackageActivity activity = controller.get();
        // The categories arrive asynchronously, so the test waits for both the visible pager and a
        // non-empty category list.
        assertTrue("no categories", MainLooper.await(() -> activity.findViewById(R.id.viewpager).getVisibility() == View.VISIBLE
                && !activity.getCategories().isEmpty()));
        DrugPackageFragment downloaded = (DrugPackageFragment) activity.pagerAdapter.getItem(0);
        DrugDownloadFragment all = (DrugDownloadFragment) activity.pagerAdapter.getItem(1);
        // The full list holds four rows, and the first is the 全部离线数据 aggregate row.
        assertTrue(MainLooper.await(() -> all.getAdapter().getData().size() == 4));
        assertEquals("全部离线数据", all.getAdapter().getData().get(0).getCateName());
        // The row is found by category id rather than by a fixed index, since the aggregate row
        // comes first.
        int row = all.findPositionByCateId(1);
        DrugCategory category = all.getAdapter().getData().get(row);
        assertEquals("抗感染药", category.getCateName());
        assertEquals(DownloadStatus.DEFAULT, category.getStatus());

        // the row's download button; off Wi-Fi the app asks first
        layOut(all);
        // findViewByPosition only finds rows that layOut has created as views.
        View rowView = ((RecyclerView) all.getView().findViewById(R.id.recyclerView)).getLayoutManager().findViewByPosition(row);
        rowView.findViewById(R.id.textButton).performClick();
        // The download button opens a MaterialDialog, and its positive button confirms the
        // download.
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        confirm.getActionButton(DialogAction.POSITIVE).performClick();

        // The path of category 1's database file is fixed before the wait, so the await checks
        // that exact file.
        File db = new File(FilePaths.getCategoryDbPath(1));
        // category is the object the full list holds, so its status is read as it changes during
        // the download.
        assertTrue("not downloaded", MainLooper.await(() -> category.getStatus() == DownloadStatus.FINISH && db.exists()));
        assertTrue("not listed", MainLooper.await(() -> downloaded.findPositionByCateId(1) >= 0));
        DrugCategory listed = downloaded.getAdapter().getData().get(downloaded.findPositionByCateId(1));
        assertEquals("抗感染药", listed.getCateName());
        // The downloaded row reports completion through getUpdateStatus, not the getStatus field
        // the full list uses.
        assertEquals(DownloadStatus.FINISH, listed.getUpdateStatus());

        // offline, the label of a drug whose label drug.db does not hold (头孢氨苄片) is read from the package
        String label = DataPackageHost.labelShownOffline(1003, "头孢氨苄片");
        assertTrue(label, label.contains("口服。成人一次0.25～0.5g，每6小时1次。") && label.contains("对头孢菌素类药物过敏者禁用"));

        // deleting it on the downloaded tab
        downloaded.onCategoryClick(listed, downloaded.findPositionByCateId(1));
        MaterialDialog menu = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("删除", menu.getItems().get(0).toString());
        // Selects the first item through onItemSelected with a throwaway View, as a tap on the
        // dialog's list would.
        menu.onItemSelected(menu, new View(activity), 0, menu.getItems().get(0), false);
        // Deletion counts as done only when the file is gone and the category database holds no
        // row for id 1. The query runs on the io scheduler and is blocked on inside each poll.
        assertTrue("not deleted", MainLooper.await(() -> !db.exists()
                && DrugCatDatabase.getInstance(activity).drugCatDao().queryByCatIds(new int[] {1})
                        .subscribeOn(Schedulers.io()).blockingGet().isEmpty()));
        // Both lists update: the downloaded tab no longer finds id 1, and the full list's row
        // falls back to DEFAULT, which offers the download again.
        assertEquals(-1, downloaded.findPositionByCateId(1));
        assertEquals(DownloadStatus.DEFAULT, category.getStatus());
        assertFalse(new File(FilePaths.getCategoryDbPath(1)).exists());
    }

    @Test
    public void aRowReboundFromTheAllRowToAPackageShowsThePackagesButton() {
        ExDBPackageActivity activity = Robolectric.buildActivity(ExDBPackageActivity.class).setup().get();
        // The row view is built on its own rather than through a list, so reuse is checked in
        // isolation.
        ExDrugCategoryView row = new ExDrugCategoryView(activity);
        DrugCategory all = new DrugCategory();
        all.setItemType(DrugCategory.TYPE_PARENT);
        // The view is bound first as the aggregate TYPE_PARENT row and then rebound as a
        // TYPE_PARENT_DOWNLOADABLE package, as a recycled row would be. The asserts require the 下载
        // button and a hidden expand arrow, so nothing from the first binding may remain.
        row.bindCategory(1, all);
        DrugCategory pack = new DrugCategory();
        pack.setItemType(DrugCategory.TYPE_PARENT_DOWNLOADABLE);
        row.bindCategory(1, pack);
        assertEquals("下载", ((TextView) row.findViewById(R.id.textButton)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.arrowExpand).getVisibility());
    }

    private static void layOut(DrugDownloadFragment fragment) {
        // Lays the list out at a fixed 1080×1920, because under Robolectric it has no parent size
        // and would create no row views.
        View list = fragment.getView().findViewById(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Runs the main looper's pending tasks, so work posted during layout is done before the
        // test reads the rows.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
