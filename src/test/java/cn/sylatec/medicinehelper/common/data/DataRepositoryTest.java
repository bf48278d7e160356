/*
 * Before each test, drug.db is unpacked from the assets zip into the drugs directory, where the
 * repository opens it. The tests query the DataRepository singleton in two ways. Observable
 * results are read with blockingFirst, and callback-based loaders go through the local await
 * helper, which idles the main looper until the callback fires. One drug property is stored
 * encrypted and is decrypted with the current database password. After each test the database
 * helper closes the database.
 */
package cn.sylatec.medicinehelper.common.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.sylatec.medicinehelper.common.favorite.FilePaths;
import cn.sylatec.medicinehelper.common.model.DrugCategoryBean;
import cn.sylatec.medicinehelper.common.model.DrugDetailBean;
import cn.sylatec.medicinehelper.common.model.SearchItemEntity;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.util.Encryption;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zeroturnaround.zip.ZipUtil;

/**
 * Drug search and browsing through DataRepository on the drug.db that ships as assets/drug.zip.
 */
@RunWith(RobolectricTestRunner.class)
public class DataRepositoryTest {

    @Before
    public void installDrugDb() throws Exception {
        // the host's part of the first start: drug.zip unpacked to the drugs directory
        File target = new File(FilePaths.getDrugsDir() + "drug.db");
        // Creates the drugs directory so the entry can be written into it.
        target.getParentFile().mkdirs();
        // try-with-resources closes the asset stream once the entry is extracted.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("drug.zip")) {
            // Only the drug.db entry of the zip is written, to the target file.
            ZipUtil.unpackEntry(in, "drug.db", target);
        }
    }

    @After
    public void release() {
        // the process ends here: drug.db is closed whichever MedicineDao the repository still holds
        DrugDatabaseHelper.getInstance().closeDatabase();
    }

    @Test
    public void searchFindsDrugsByChineseNameAndByPinyin() {
        DataRepository repository = DataRepository.getInstance();

        // blockingFirst waits for the observable's first list; the two hits are then checked in
        // order.
        ArrayList<SearchItemEntity> byName = repository.searchDrugs("阿莫西林", 20, 1).blockingFirst();
        assertEquals(2, byName.size());
        assertEquals("1001", byName.get(0).drugId);  // higher position first
        assertEquals("阿莫西林胶囊", byName.get(0).displayName.toString());
        assertEquals("华康示例制药有限公司", byName.get(0).companyName);

        // pinyin initials are matched as a prefix, whatever the case
        ArrayList<SearchItemEntity> byPinyin = repository.searchDrugs("DYXAJF", 20, 1).blockingFirst();
        // The upper-case initials still match, and 1006 comes before 1007.
        assertEquals(2, byPinyin.size());
        assertEquals("1006", byPinyin.get(0).drugId);
        assertEquals("1007", byPinyin.get(1).drugId);

        // A name with no match gives an empty list, not an error.
        assertTrue(repository.searchDrugs("不存在的药", 20, 1).blockingFirst().isEmpty());
    }

    @Test
    public void categoriesInstructionAndVersionAreRead() {
        DataRepository repository = DataRepository.getInstance();

        // The argument picks the level: -1 yields the three top categories, 2 a sub list.
        ArrayList<DrugCategoryBean> top = await(cb -> repository.loadWesternCategories(-1, cb));
        assertEquals(3, top.size());
        assertEquals("抗感染药", top.get(0).cnName);
        ArrayList<DrugCategoryBean> sub = await(cb -> repository.loadWesternCategories(2, cb));
        assertEquals("血管紧张素转换酶抑制剂", sub.get(0).cnName);

        DrugDetailBean detail = repository.observeDrugDetail(1004).blockingFirst();
        assertEquals("卡托普利片", detail.showName);
        assertEquals("远山示例生物制药有限公司", detail.companyName);
        assertEquals("妊娠期禁用", detail.warning);
        // The property at key 3 is stored encrypted; decrypting it with the current database
        // password gives the usage text.
        assertEquals("口服。成人一次12.5mg，每日2～3次，按需调整。", Encryption.decryptAes(
                repository.observeDrugProps(1004).blockingFirst().get(3), Encryption.getCurrentDbPassword()));

        // the version the launcher compares with R.string.db_version
        assertEquals("1", await(repository::loadDbVersion));
    }

    /**
     * Adapts the repository's callback-style loaders so await can start them.
     */
    private interface Call<T> {
        void start(ResultCallback<T> callback);
    }

    /**
     * Holds the success value or the throwable in one reference. A success value of null looks
     * like no answer at all, so await keeps idling until the 60-second limit and then fails
     * assertNotNull.
     */
    private static <T> T await(Call<T> call) {
        AtomicReference<Object> result = new AtomicReference<>();
        call.start(new ResultCallback<T>() {
            @Override
            public void onSuccess(T t) {
                result.set(t);
            }

            @Override
            public void onError(Throwable throwable) {
                result.set(throwable);
            }
        });
        // The wait is bounded at 60 seconds.
        long end = System.currentTimeMillis() + 60000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            // Callbacks posted to the main looper only run when it is idled here.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(result.get());
        // An error delivered through onError becomes a test failure that carries that error.
        if (result.get() instanceof Throwable) {
            throw new AssertionError((Throwable) result.get());
        }
        // Anything that is not a Throwable is taken as the success value.
        @SuppressWarnings("unchecked") T t = (T) result.get();
        return t;
    }
}
