/*
 * Static entry point of the ad library. init takes a positive sys id from manifest meta-data or
 * AdConfig.sysId, then resends stored hit records and fetches fresh ad data. getAd picks a cached
 * ad for a slot and drops it if it falls outside its time window. It then stamps a new page id on
 * the ad and records the hit off the main thread. getAd can only return ads that an earlier fetch
 * has already saved to the cache.
 */
package cn.sylatec.library.ad;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import cn.sylatec.library.ad.cache.AdCache;
import cn.sylatec.library.ad.api.AdApiClient;
import cn.sylatec.library.ad.util.AdUtil;
import cn.sylatec.library.ad.model.AdvertisementBean;

import java.util.UUID;

public class AdManager {
    private static final String TAG = "b";

    private AdManager() {
    }

    public static void init(Context context) {
        if (context != null) {
            // readSysId runs first and writes any positive manifest value into AdConfig.sysId, so
            // the manifest wins over a value set in code: manifest 12 and AdConfig 5 leave sysId
            // at 12.
            if (readSysId(context) > 0 || AdConfig.sysId > 0) {
                // 已在 AndroidManifest.xml 进行了 sysid 配置
                // 或
                // 已设置 AdConfig.sysId

                // 初始化
                // 提交缓存数据
                AdCache.getInstance().postPendingAds(context);
                // 获取广告数据
                AdApiClient.getInstance(context).fetchAds(context);

            } else {
                Log.e(TAG, "请先在 AndroidManifest.xml 中设置 <meta-data> 信息, 设置信息请参考帮助文档");
            }
        } else {
            Log.e(TAG, "初始化失败, context 不允许为 Null");
        }
    }

    /**
     * Returns null for a null context, an empty slot id, a slot with no cached ads, or an ad
     * outside its start/end window.
     */
    public static AdvertisementBean getAd(final Context context, String slotId) {
        if (context == null || TextUtils.isEmpty(slotId)) {
            return null;
        }

        // 命中广告
        AdvertisementBean ad = AdCache.getInstance().getAd(context, slotId);
        // 检测时间
        boolean after = true;
        // An empty slot_start or slot_end leaves its flag true, so that side of the window is
        // unbounded.
        boolean before = true;
        if (ad != null) {
            if (!TextUtils.isEmpty(ad.getSlot_start())) {
                after = AdUtil.isAfterStart(ad.getSlot_start());
            }
            if (!TextUtils.isEmpty(ad.getSlot_end())) {
                before = AdUtil.isBeforeEnd(ad.getSlot_end());
            }
        }
        if (ad == null || !after || !before) {
            return null;
        }
        // Sets a fresh 32-character uppercase hex id on each call; AdCache parses a new bean from
        // JSON every time, so earlier returned ads keep their own page ids.
        ad.setPage_id(UUID.randomUUID().toString().replace("-", "").toUpperCase());
        // 异步上报命中记录
        saveAdAsync(context, ad);
        // 返回广告对象
        return ad;
    }

    /**
     * Moves the record to a new thread only when called on the main thread, since recording may
     * read prefs and start a network upload; on any other thread it runs inline.
     */
    private static void saveAdAsync(final Context context, final AdvertisementBean bean) {
        Runnable task = new Runnable() {
                @Override
                public void run() {
                    // Retries the manifest when no sys id is known yet; if it is still not
                    // positive, the hit is silently dropped.
                    if (AdConfig.sysId <= 0) {
                        readSysId(context);
                    }
                    // 保存命中记录
                    if (AdConfig.sysId > 0) {
                        AdCache.getInstance().recordAd(context, bean);
                    }
                }
            };
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            new Thread(task).start();
        } else {
            task.run();
        }
    }

    @Deprecated
    public static void openMaterial(Context context, AdvertisementBean bean) {
        // Appends pageid and redirect=no, using "&" when the URL already has a query: "…/m?a=1"
        // becomes "…/m?a=1&pageid=ABC&redirect=no", then fires it through reportUrl and ignores
        // the reply.
        if (context == null || bean == null || TextUtils.isEmpty(bean.getMaterial_url())) {
            return;
        }
        // 计算添加
        String flag = bean.getMaterial_url().contains("?") ? "&" : "?";
        // 添加参数指令
        String targetUrl = bean.getMaterial_url() + flag + "pageid=" + bean.getPage_id() + "&redirect=no";
        AdApiClient.getInstance(context).reportUrl(targetUrl);
    }

    @Deprecated
    public static String getLinkParam(String materialUrl) {
        if (!TextUtils.isEmpty(materialUrl)) {
            return Uri.parse(materialUrl).getQueryParameter("link");
        }
        return null;
    }

    /**
     * Returns the manifest int "dxy_ad_sys_id", or 0 when there is no meta-data or the package
     * lookup fails; only positive values are copied into AdConfig.sysId.
     */
    private static int readSysId(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                int sysId = info.metaData.getInt("dxy_ad_sys_id");
                if (sysId > 0) {
                    AdConfig.sysId = sysId;
                }
                return sysId;
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return 0;
    }
}
