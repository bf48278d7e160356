/*
 * Builds a SQLCipher category database for category 5 at the path FilePaths gives for it, keyed
 * with a known secret and holding rows for two drugs. It then stores the category's row, whose
 * secret is encrypted under the current database password, through DrugCatRepository.
 * EncryptedDbCache then queries the properties of one drug in that category and must return only
 * that drug's two fields. Both asynchronous steps are waited on by idling the main looper, and
 * tearDown resets the session's login type.
 */
package cn.sylatec.medicinehelper.common.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.util.SparseArrayCompat;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.download.DrugCatRepository;
import cn.sylatec.medicinehelper.common.favorite.FilePaths;
import cn.sylatec.medicinehelper.common.model.exdbdownloadinfo.DrugCategory;
import cn.sylatec.medicinehelper.common.model.exdbdownloadinfo.ModelEntityConvertUtil;
import cn.sylatec.medicinehelper.common.util.Encryption;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import net.sqlcipher.database.SQLiteDatabase;

import cn.sylatec.sso.v2.UserSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * An offline category database (drgcat/cat-N.db) opened with the secret its category row keeps,
 * and the drug properties read from it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CommonApplication.class)
public class EncryptedDbCacheTest {

    @After
    public void restoreLoginType() {
        // the application sets up the login screen's phone page; the session is one per process
        UserSession.getInstance(org.robolectric.RuntimeEnvironment.getApplication())
                .setClientInfo(null, null, null, UserSession.LoginType.USER_NAME);
    }

    @Test
    public void drugPropertiesAreReadFromTheDownloadedCategoryDb() {
        // the category database as a download leaves it
        File dbFile = new File(FilePaths.getCategoryDbPath(5));
        // Creates the parent directory so SQLCipher can create the file.
        dbFile.getParentFile().mkdirs();
        // The file is deleted first so openOrCreateDatabase starts an empty database, not one left
        // by an earlier run.
        dbFile.delete();
        // The second argument is the key the file is encrypted with; the cache must recover it
        // from the category row.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile.getPath(), "cat5-secret", null);
        // The table name carries a 4 as the schema requires; the columns are drug id, field id and
        // value.
        db.compileStatement("CREATE TABLE drug_prop_4 (drugId INTEGER, fieldId INTEGER, value TEXT)").execute();
        db.compileStatement("INSERT INTO drug_prop_4 VALUES (1234, 3, '口服，一次1片')").execute();
        db.compileStatement("INSERT INTO drug_prop_4 VALUES (1234, 5, '孕妇禁用')").execute();
        // A row for another drug, which the query must leave out.
        db.compileStatement("INSERT INTO drug_prop_4 VALUES (1244, 3, '其他药品')").execute();
        db.close();

        // its row in the category table: the server sends the secret under the database password
        DrugCategory category = new DrugCategory();
        category.setCateId(5);
        category.setCateName("示例分类");
        // The secret is stored encrypted with the current database password, the way the server
        // sends it.
        category.setNewEncryptSecret(Encryption.encryptAes("cat5-secret", Encryption.getCurrentDbPassword()));
        AtomicReference<Object> saved = new AtomicReference<>();
        // The completion callback sets the flag, and waitFor idles the looper until it is set.
        DrugCatRepository.Operations.insertDrugCategory(
                ModelEntityConvertUtil.convertUIModelIntoDBEntityForInsert(category), () -> saved.set(true));
        waitFor(saved);

        AtomicReference<Object> props = new AtomicReference<>();
        // Both the result and any error go into props, so waitFor can rethrow an error as a
        // failure.
        EncryptedDbCache.getInstance().queryDrugProps("5", 1234).subscribe(props::set, props::set);
        waitFor(props);
        @SuppressWarnings("unchecked")
        SparseArrayCompat<String> values = (SparseArrayCompat<String>) props.get();
        // Exactly two fields: the row for drug 1244 was not returned.
        assertEquals(2, values.size());
        assertEquals("口服，一次1片", values.get(3));
        assertEquals("孕妇禁用", values.get(5));
    }

    /**
     * Idles the main looper until the reference is set, for at most 60 seconds, and turns a stored
     * Throwable into an AssertionError.
     */
    private static void waitFor(AtomicReference<Object> ref) {
        long end = System.currentTimeMillis() + 60000;
        while (ref.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(ref.get());
        if (ref.get() instanceof Throwable) {
            throw new AssertionError((Throwable) ref.get());
        }
    }
}
