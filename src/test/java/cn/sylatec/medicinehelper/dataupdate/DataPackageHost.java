package cn.sylatec.medicinehelper.dataupdate;

/** The host's part shared with the offline-package tests: drug.db installed, downloads possible. */
public final class DataPackageHost {
    private DataPackageHost() {
    }

    public static void prepare() throws Exception {
        JobRunner.clear();
        JobRunner.installDrugDb();
    }
}
