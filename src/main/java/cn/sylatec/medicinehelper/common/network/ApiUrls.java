/*
 * Maps the active network environment, read from NetworkConfig.getEnv() on every call, to a base
 * address for each backend, and builds a few complete page addresses on top of those bases.
 * RetrofitProvider calls getUrlByType to turn a ServerType into a Retrofit base URL. The value is
 * fixed when each Retrofit instance is built, so a later environment change only affects instances
 * built afterwards. The page builders join a base with CommonApplication fields such as
 * encryptionKey, deviceId and ssoUserId, read at the moment of the call.
 */
package cn.sylatec.medicinehelper.common.network;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.util.RequestUtils;

import java.util.HashMap;
import java.util.Map;

public class ApiUrls {

    public static String getWebServicesUrl() {
        NetworkConfig.Env env = NetworkConfig.getEnv();
        String baseUrl;
        // Development and test share one host. Production, and any environment not listed here,
        // falls through to the production host through default, and the same pattern repeats in
        // the other getters.
        switch (env) {
            case ENV_DEVELOP:
            case ENV_TEST:
                baseUrl = "http://www.devsite.example/webservices/";
                break;
            case ENV_PRODUCT:
            default:
                baseUrl = "https://www.mainsite.example/webservices/";
                break;
        }
        return baseUrl;
    }

    //drugs相关接口域名
    public static String getDrugsUrl() {
        NetworkConfig.Env env = NetworkConfig.getEnv();
        String baseUrl;
        switch (env) {
            case ENV_DEVELOP:
            case ENV_TEST:
                baseUrl = "http://drugs.devsite.example/";
                break;
            case ENV_PRODUCT:
            default:
                baseUrl = "https://drugs.mainsite.example/";
                break;
        }
        return baseUrl;
    }

    //drugs相关api接口域名
    static String getDrugsApiUrl() {
        NetworkConfig.Env env = NetworkConfig.getEnv();
        String baseUrl;
        switch (env) {
            case ENV_DEVELOP:
            case ENV_TEST:
                baseUrl = "http://drugs.devsite.example/api/";
                break;
            case ENV_PRODUCT:
            default:
                baseUrl = "https://drugs.mainsite.example/api/";
                break;
        }
        return baseUrl;
    }

    //drugs相关Pro用户api接口域名
    static String getDrugsUserApiUrl() {
        NetworkConfig.Env env = NetworkConfig.getEnv();
        String baseUrl;
        switch (env) {
            case ENV_DEVELOP:
            case ENV_TEST:
                baseUrl = "http://drugs.devsite.example/user/api/";
                break;
            case ENV_PRODUCT:
            default:
                baseUrl = "https://drugs.mainsite.example/user/api/";
                break;
        }
        return baseUrl;
    }

    //新版药学接口域名
    static String getNewDrugsUrl() {
        // Unlike the other getters, development and test get separate hosts here, and every
        // environment uses https.
        NetworkConfig.Env env = NetworkConfig.getEnv();
        String baseUrl;
        switch (env) {
            case ENV_DEVELOP:
                baseUrl = "https://newdrugs-dev.devsite.example/";
                break;
            case ENV_TEST:
                baseUrl = "https://newdrugs-test.devsite.example/";
                break;
            case ENV_PRODUCT:
            default:
                baseUrl = "https://newdrugs.mainsite.example/";
                break;
        }
        return baseUrl;
    }

    //社区域名
    public static String getIDxyUrl() {
        NetworkConfig.Env env = NetworkConfig.getEnv();
        String baseUrl;
        switch (env) {
            case ENV_DEVELOP:
            case ENV_TEST:
                baseUrl = "http://i.devsite.example/";
                break;
            case ENV_PRODUCT:
            default:
                baseUrl = "https://i.mainsite.example/";
                break;
        }
        return baseUrl;
    }

    /**
     * Chosen by TYPE_JOB in getUrlByType.
     */
    static String getJobMdUrl() {
        NetworkConfig.Env env = NetworkConfig.getEnv();
        String baseUrl;
        switch (env) {
            case ENV_DEVELOP:
            case ENV_TEST:
                baseUrl = "https://www.careers-dev.example/";
                break;
            case ENV_PRODUCT:
            default:
                baseUrl = "https://www.careers.example/";
                break;
        }
        return baseUrl;
    }

    //认证域名
    public static String getAuthUrl() {
        // There is no trailing slash, so callers append paths that begin with '/', as
        // getActivateInfoUrl and getJumpUrl do.
        NetworkConfig.Env env = NetworkConfig.getEnv();
        String baseUrl;
        switch (env) {
            case ENV_DEVELOP:
            case ENV_TEST:
                baseUrl = "http://auth.devsite.example";
                break;
            case ENV_PRODUCT:
            default:
                baseUrl = "https://auth.mainsite.example";
                break;
        }
        return baseUrl;
    }

    //Mall
    public static String getMallUrl() {
        NetworkConfig.Env env = NetworkConfig.getEnv();
        String baseUrl;
        switch (env) {
            case ENV_DEVELOP:
            case ENV_TEST:
                baseUrl = "https://mall.devsite.example";
                break;
            case ENV_PRODUCT:
            default:
                baseUrl = "https://mall.mainsite.example";
                break;
        }
        return baseUrl;
    }

    /**
     * Chosen by TYPE_UTD in getUrlByType.
     */
    public static String getUtdUrl() {
        NetworkConfig.Env env = NetworkConfig.getEnv();
        String baseUrl;
        switch (env) {
            case ENV_DEVELOP:
            case ENV_TEST:
                baseUrl = "https://drugsutd.devsite.example/";
                break;
            case ENV_PRODUCT:
            default:
                baseUrl = "https://drugsutd.mainsite.example/";
                break;
        }
        return baseUrl;
    }

    /**
     * 根据枚举类型，获取不同的API URL
     *
     * @param type 类型
     * @return apiUrl
     */
    public static String getUrlByType(ServerType type) {
        String url;
        // type must be non-null, because a switch on a null enum throws NullPointerException.
        // TYPE_CMS and default both resolve to getWebServicesUrl.
        switch (type) {
            case TYPE_DRUGS:
                url = getDrugsApiUrl();
                break;
            case TYPE_DRUGS_PRO:
                url = getDrugsUserApiUrl();
                break;
            case TYPE_NEW_DRUGS:
                url = getNewDrugsUrl();
                break;
            case TYPE_I_DXY://社区相关接口
                url = getIDxyUrl();
                break;
            case TYPE_JOB:
                url = getJobMdUrl();
                break;
            case TYPE_UTD:
                url = getUtdUrl();
                break;
            case TYPE_CMS:
            default:
                url = getWebServicesUrl();
                break;
        }
        return url;
    }

    /**
     * Each constant selects one base in getUrlByType. TYPE_NEW_DRUGS also changes the Gson setup
     * in RetrofitProvider, and changes the interceptors when HttpClientFactory is given the type.
     */
    public enum ServerType {
        TYPE_CMS,
        TYPE_DRUGS,
        TYPE_DRUGS_PRO,
        TYPE_NEW_DRUGS,
        TYPE_I_DXY,
        TYPE_JOB,
        TYPE_UTD
    }

    /**
     * 修改通行证资料
     */
    public static String getSettingRedirectUrl() {
        Map<String, String> params = new HashMap<>();
        params.put("anchor", "setting");
        // The service value points back to the home page with ac set to encryptionKey.
        // buildQueryString then turns this map into the query that follows "redirect?".
        params.put("service", getIDxyUrl() + "home?ac=" + CommonApplication.encryptionKey);

        return getIDxyUrl() + "redirect?" + RequestUtils.buildQueryString(params);
    }

    /**
     * 激活状态查询地址
     */
    public static String getActivateInfoUrl() {
        // The auth base has no trailing slash, so the path supplies the leading '/'.
        return "" + getAuthUrl() + "/accounts/activate/info";
    }

    /**
     * Mall 页面跳转地址
     */
    public static String getJumpUrl() {
        StringBuilder builder = new StringBuilder();
        // %23 is the percent-encoded '#', so the mall's hash route travels inside the service
        // value and does not start a fragment of the outer URL.
        String encodedService = getMallUrl() + "/%23/";
        // Every value is appended as it is. StringBuilder writes a null String field as the text
        // "null", so an unset ssoUserId yields "username=null".
        builder.append(getAuthUrl())
                .append("/api/user/jump?ac=")
                .append(CommonApplication.encryptionKey)
                .append("&mc=")
                .append(CommonApplication.deviceId)
                .append("&service=")
                .append(encodedService)
                .append("&username=")
                .append(CommonApplication.ssoUserId);

        return builder.toString();
    }

    /**
     * 抽奖页面
     */
    public static String getLotteryUrl() {
        // The "#/lottery/index" fragment comes after the query, so only ac reaches the server. The
        // fragment stays on the client side.
        return getIDxyUrl() + "idxyer?ac=" + CommonApplication.encryptionKey + "#/lottery/index";
    }

    /**
     * 虚拟币记录
     */
    public static String getMoneyLogsUrl() {
        // The service value is not encoded, so "&anchor=money/logs" becomes a second top-level
        // parameter of the redirect instead of part of service.
        return getIDxyUrl() + "redirect?service=" + getIDxyUrl() + "idxyer&anchor=money/logs";
    }

    /**
     * 医生认证
     */
    public static String getDoctorIdentifyUrl() {
        return getIDxyUrl() + "doctor/identify";
    }

}
