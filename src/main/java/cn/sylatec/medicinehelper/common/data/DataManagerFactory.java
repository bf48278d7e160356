package cn.sylatec.medicinehelper.common.data;

import a.a.b_2;
import a.a.c_2;

/**
 * Builds the repository through DataManagerModule, so every provide() returns the shared instance.
 */
public final class DataManagerFactory implements b_2<DataRepository> {
    private final DataManagerModule module;

    /**
     * Delegates to provide().
     */
    @Override
    public Object b() {
        return provide();
    }

    public DataManagerFactory(DataManagerModule module) {
        this.module = module;
    }

    public DataRepository provide() {
        return c_2.a(module.getDataManager(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static DataManagerFactory create(DataManagerModule module) {
        return new DataManagerFactory(module);
    }
}
