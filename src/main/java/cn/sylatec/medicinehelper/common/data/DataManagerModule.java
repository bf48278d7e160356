/*
 * Supplies the repository through DataRepository.getInstance, so the factory returns the shared
 * instance.
 */
package cn.sylatec.medicinehelper.common.data;

public class DataManagerModule {
    DataRepository getDataManager() {
        return DataRepository.getInstance();
    }
}
