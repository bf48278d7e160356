package cn.sylatec.library.ad.model;

import java.util.List;
import java.util.Map;

/**
 * 广告列表：广告位 id -> 该广告位的广告
 */
public class AdvertisementListMessage {

    public boolean success;

    public Map<String, List<AdvertisementBean>> data;
}
