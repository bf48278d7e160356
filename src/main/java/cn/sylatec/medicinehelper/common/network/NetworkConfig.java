/*
 * Keeps the current server environment in a static field, derives the app id and app key from it,
 * and initializes the shared API singletons with a Context. The environment defaults to
 * production, so setEnv has to run before getAppId or getAppKey for them to return the other
 * environment's values.
 */
package cn.sylatec.medicinehelper.common.network;

import android.content.Context;

import cn.sylatec.medicinehelper.common.network.api.DrugSearchApi;
import cn.sylatec.medicinehelper.common.network.api.DrugService;
import cn.sylatec.medicinehelper.common.network.api.DxyApi;
import cn.sylatec.medicinehelper.common.network.api.JobApi;
import cn.sylatec.medicinehelper.common.network.api.NewsService;
import cn.sylatec.medicinehelper.common.network.api.ProDrugApi;
import cn.sylatec.medicinehelper.common.network.api.SubjectGuideApi;

public class NetworkConfig {

    public enum Env {
        ENV_PRODUCT(0),
        ENV_DEVELOP(1),
        ENV_TEST(2);

        int value;

        Env(int v) {
            value = v;
        }
    }

    /**
     * Static and app-wide: changing it affects every later call to getAppId and getAppKey.
     */
    private static Env currentEnv = Env.ENV_PRODUCT;

    public static void setEnv(Env env) {
        currentEnv = env;
    }

    public static Env getEnv() {
        return currentEnv;
    }

    public static String getAppId() {
        String appId;
        // Develop and test share the test values; default returns the production value for any
        // constant not listed here.
        switch (currentEnv) {
            case ENV_PRODUCT:
                appId = "PRODUCT_APP_ID";
                break;
            case ENV_DEVELOP:
            case ENV_TEST:
                appId = "TEST_APP_ID";
                break;
            default:
                appId = "PRODUCT_APP_ID";
                break;
        }
        return appId;
    }

    public static String getAppKey() {
        String appKey;
        switch (currentEnv) {
            case ENV_PRODUCT:
                appKey = "PRODUCT_APP_KEY";
                break;
            case ENV_DEVELOP:
            case ENV_TEST:
                appKey = "TEST_APP_KEY";
                break;
            default:
                appKey = "PRODUCT_APP_KEY";
                break;
        }
        return appKey;
    }

    /**
     * Initializes seven singletons in this order, all with the same Context.
     */
    public static void initServices(Context cxt) {
        NewsService.getInstance().init(cxt);
        DrugService.getInstance().init(cxt);
        SubjectGuideApi.getInstance().init(cxt);
        ProDrugApi.getInstance().init(cxt);
        DxyApi.getInstance().init(cxt);
        JobApi.getInstance().init(cxt);
        DrugSearchApi.getInstance().init(cxt);
    }

}
