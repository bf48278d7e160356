package cn.sylatec.medicinehelper.drug.biz;

import cn.sylatec.medicinehelper.common.data.DataRepository;
import cn.sylatec.medicinehelper.common.favorite.FilePaths;

import java.io.File;
import java.io.InputStream;

import org.robolectric.RuntimeEnvironment;
import org.zeroturnaround.zip.ZipUtil;

/** What the host does before the disease, interaction and calculator screens run: drug.db in place. */
public final class DrugbTestSupport {

    private DrugbTestSupport() {
    }

    /** The first start's unpacking of assets/drug.zip into the drugs directory. */
    public static void installDrugDb() throws Exception {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        File target = new File(FilePaths.getDrugsDir() + "drug.db");
        target.getParentFile().mkdirs();
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("drug.zip")) {
            ZipUtil.unpackEntry(in, "drug.db", target);
        }
        // the repository is one per process: point its DAO at this application's drug.db
        DataRepository.getInstance().release();
        new DataRepository();
    }
}
