/*
 * Stores ads and unsent hit records as Gson JSON under "ad_data" and "ad_post_data" in the AdPrefs
 * store "dxy_ad". AdApiClient.fetchAds saves ads here, and pickRandomAd reads them back,
 * re-parsing the stored JSON on every call. recordAd uploads a hit when online and otherwise
 * appends it to the pending list. postPendingAds later sends that list as one batch. buildPostList
 * signs every batch with the sys id, a timestamp, a nonce and a key from DXYAdJni.
 */
package cn.sylatec.library.ad.cache;

import android.content.Context;
import android.text.TextUtils;

import cn.sylatec.library.ad.AdConfig;
import cn.sylatec.library.ad.api.AdApiClient;
import cn.sylatec.library.ad.util.AdPrefs;
import cn.sylatec.library.ad.util.AdUtil;
import cn.sylatec.library.ad.jni.DXYAdJni;
import cn.sylatec.library.ad.model.AdvertisementBean;
import cn.sylatec.library.ad.model.PostAdvertisementBean;
import cn.sylatec.library.ad.model.PostAdvertisementListBean;
import cn.sylatec.sso.v2.util.DeviceInfo;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdCache {

    private static AdCache instance;
    public static AdCache getInstance() {
        if (instance == null) {
            instance = new AdCache();
        }
        return instance;
    }

    static {
        // Loads the native library once, when the class is initialised; if it cannot be loaded,
        // class initialisation fails and no method can be used.
        System.loadLibrary("dxy-ad");
    }

    private AdCache() {

    }

    /**
     * Picks uniformly among a slot's stored ads; material ids must parse as ints. For ids
     * "7","9","7" the array is [7,9,7], so id 7 is chosen with chance 2/3.
     */
    public AdvertisementBean pickRandomAd(Context context, String slotId) {
        List<AdvertisementBean> sid_ads = new ArrayList<>();
        // 读取
        Map<String, List<AdvertisementBean>> adMap = loadAdMap(context);
        if (adMap != null) {
            sid_ads = adMap.get(slotId);
        }
        if (sid_ads == null || sid_ads.size() <= 0) {
            // 广告位没有数据
            return null;
        }
        // 设置Map
        Map<String, AdvertisementBean> adBeanMap = new HashMap<>();
        for (AdvertisementBean bean : sid_ads) {
            // A repeated material id keeps only the later bean, so every array slot holding that
            // id resolves to it.
            adBeanMap.put(bean.getMaterial_id(), bean);
        }
        int[] array = new int[sid_ads.size()];
        for (int i = 0; i < sid_ads.size(); i++) {
            // Math.random is in [0,1), so the index drawn after this loop always lies between 0
            // and length-1.
            array[i] = Integer.valueOf(sid_ads.get(i).getMaterial_id());
        }
        // 随机命中队列
        int randomIndex = (int) (Math.random() * array.length);
        // 锁定命中广告
        return adBeanMap.get(String.valueOf(array[randomIndex]));
    }

    public AdvertisementBean getAd(final Context context, String slotId) {
        return pickRandomAd(context, slotId);
    }

    /**
     * Overwrites the whole stored map, so slots missing from the new fetch disappear.
     */
    public void saveAds(Context context, Map<String, List<AdvertisementBean>> map) {
        List<String> keyList = new ArrayList<>();
        for (String key : map.keySet()) {
            keyList.add(key);
        }
        Gson gson = new Gson();
        String content = gson.toJson(map);
        AdPrefs.put(context, "dxy_ad", "ad_data", content);
    }

    /**
     * Returns null when nothing is stored; callers treat that as "no ads".
     */
    private Map<String, List<AdvertisementBean>> loadAdMap(Context context) {
        String content = (String) AdPrefs.get(context, "dxy_ad", "ad_data", "");
        if (!TextUtils.isEmpty(content)) {
            Type type = new TypeToken<Map<String, List<AdvertisementBean>>>() {
            }.getType();
            Gson gson = new Gson();
            return gson.fromJson(content, type);
        } else {
            return null;
        }
    }

    private PostAdvertisementListBean buildPostList(List<PostAdvertisementBean> posts) {
        PostAdvertisementListBean listBean = new PostAdvertisementListBean();
        listBean.setItems(posts);
        String appid = String.valueOf(AdConfig.sysId);
        listBean.setAppid(appid);
        // The timestamp is in seconds, and the nonce is built from it, so two batches built within
        // the same second share a nonce.
        String timestamp = String.valueOf(new Date().getTime() / 1000);
        listBean.setTimestamp(timestamp);
        String nonce = "android-sdk-" + timestamp;
        listBean.setNonce(nonce);
        // The app key goes only into the signed string and is never sent as a field.
        String appkey = new DXYAdJni().getAppKey();
        // The signed string covers only appid, appkey, nonce and timestamp in this fixed order;
        // the items are not part of it.
        String params = "appid=" + appid + "&appkey=" + appkey + "&nonce=" + nonce + "&timestamp=" + timestamp;
        String sign = AdUtil.sign(params);
        listBean.setSign(sign);
        return listBean;
    }

    public void postPendingAds(final Context context) {
        // Offline, nothing is sent and the pending list stays stored.
        if (!AdUtil.isOnline(context)) {
            return;
        }
        String content = (String) AdPrefs.get(context, "dxy_ad", "ad_post_data", "");
        if (!TextUtils.isEmpty(content)) {
            Type type = new TypeToken<List<PostAdvertisementBean>>() {
            }.getType();
            Gson gson = new Gson();
            List<PostAdvertisementBean> pendingList = gson.fromJson(content, type);
            // All pending records go as one batch, and the stored list is cleared only after the
            // server accepts it.
            AdApiClient.getInstance(context).postAdsAndClear(context, buildPostList(pendingList));
        }
    }

    /**
     * Builds a one-item upload from the ad's ids and the page id set by getAd; time comes from
     * AdUtil.getCurrentTime, and atime is epoch milliseconds.
     */
    public void recordAd(Context context, AdvertisementBean recordAd) {
        if (recordAd == null) {
            return;
        }
        PostAdvertisementBean postBean = new PostAdvertisementBean();
        postBean.setSys_id(String.valueOf(AdConfig.sysId));
        postBean.setSource(recordAd.getSource());
        postBean.setTime(AdUtil.getCurrentTime());
        postBean.setAtime(String.valueOf(System.currentTimeMillis()));
        // The plain session id goes in the body, whereas request headers carry the hashed one.
        postBean.setUsername(DeviceInfo.getSessionId(context));
        postBean.setZone_id(recordAd.getZone_id());
        postBean.setSlot_id(recordAd.getSlot_id());
        postBean.setBanner_id(recordAd.getBanner_id());
        postBean.setCampaign_id(recordAd.getCampaign_id());
        postBean.setAdvertiser_id(recordAd.getAdvertiser_id());
        postBean.setSite_id(recordAd.getSite_id());
        postBean.setBranch_id(recordAd.getBranch_id());
        postBean.setColumn_id(recordAd.getColumn_id());
        postBean.setMaterial_id(recordAd.getMaterial_id());
        postBean.setPage_id(recordAd.getPage_id());

        List<PostAdvertisementBean> postList = new ArrayList<>();
        postList.add(postBean);

        // Online hits go straight to postAds, which stores them itself if the upload fails;
        // offline hits are appended at once.
        if (AdUtil.isOnline(context)) {
            PostAdvertisementListBean postListBean = buildPostList(postList);
            AdApiClient.getInstance(context).postAds(context, postListBean);
        } else {
            savePostData(context, postList);
        }
    }

    // 清除上报交易
    public void clearPostData(Context context) {
        AdPrefs.remove(context, "dxy_ad", "ad_post_data");
    }

    // 清除全部广告缓存
    public void clearAdData(Context context) {
        AdPrefs.remove(context, "dxy_ad", "ad_data");
    }

    /**
     * Appends new records after any already stored ones, so the oldest stay first.
     */
    public void savePostData(Context context, List<PostAdvertisementBean> postList) {
        String content = (String) AdPrefs.get(context, "dxy_ad", "ad_post_data", "");
        // With nothing stored and an empty or null list, nothing is written.
        if (TextUtils.isEmpty(content)) {
            if (postList == null || postList.size() <= 0) {
                postList = new ArrayList<>();
            }
        } else {
            Type type = new TypeToken<List<PostAdvertisementBean>>() {
            }.getType();
            Gson gson = new Gson();
            List<PostAdvertisementBean> pendingList = gson.fromJson(content, type);
            pendingList.addAll(postList);
            postList = pendingList;
        }
        // Writes only a non-empty list, so an empty merge never overwrites the stored value.
        if (postList.size() > 0) {
            Gson gson = new Gson();
            AdPrefs.put(context, "dxy_ad", "ad_post_data", gson.toJson(postList));
        }
    }
}
