package cn.sylatec.testing;

import cn.sylatec.medicinehelper.common.data.DataRepository;
import cn.sylatec.medicinehelper.common.favorite.FilePaths;

import java.io.File;
import java.io.InputStream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.zeroturnaround.zip.ZipUtil;

/** The drug database as the host's first start leaves it. */
public final class DrugDb {

    private DrugDb() {
    }

    /** The first start's unpacking of assets/drug.zip into the drugs directory, on the mounted storage. */
    public static void install() throws Exception {
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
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
