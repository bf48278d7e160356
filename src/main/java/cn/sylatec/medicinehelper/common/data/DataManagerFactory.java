/*
 * Dagger-style Factory that supplies the DataRepository from a DataManagerModule. get delegates to
 * provide, which throws with the shown message if the module returns null.
 */
package cn.sylatec.medicinehelper.common.data;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
public final class DataManagerFactory implements Factory<DataRepository> {
    private final DataManagerModule module;

    @Override
    public DataRepository get() {
        return provide();
    }

    public DataManagerFactory(DataManagerModule module) {
        this.module = module;
    }

    public DataRepository provide() {
        return Preconditions.checkNotNull(module.getDataManager(), "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Static creator matching the constructor, so callers can build the factory without using new.
     */
    public static DataManagerFactory create(DataManagerModule module) {
        return new DataManagerFactory(module);
    }
}
