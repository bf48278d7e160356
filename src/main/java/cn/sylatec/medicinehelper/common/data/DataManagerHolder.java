/*
 * Creates one DataRepository and one EncryptedDbCache on first request and keeps them in static
 * fields, so every holder from create() returns the same objects. The release methods call release
 * or clearCache but leave the fields set, so later getters return those same objects again. The
 * lazy null checks have no locking of their own.
 */
package cn.sylatec.medicinehelper.common.data;

import cn.sylatec.medicinehelper.common.database.EncryptedDbCache;

public class DataManagerHolder {
    private static DataRepository dataManager;
    private static EncryptedDbCache store;

    private DataManagerHolder() {
    }

    public static DataManagerHolder create() {
        return new DataManagerHolder();
    }

    public DataRepository getDataManager() {
        if (dataManager == null) {
            dataManager = new DataRepository();
        }
        return dataManager;
    }

    public void releaseDataManager() {
        if (dataManager != null) {
            dataManager.release();
        }
    }

    public EncryptedDbCache getStore() {
        if (store == null) {
            store = new EncryptedDbCache();
        }
        return store;
    }

    public void releaseStore() {
        if (store != null) {
            store.clearCache();
        }
    }
}//End Holder
