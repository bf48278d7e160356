package cn.sylatec.library.ad.model;

/**
 * 一条广告命中记录
 */
public class PostAdvertisementBean {

    private String sys_id;
    private String source;
    private String time;
    private String atime;
    private String username;
    private String zone_id;
    private String slot_id;
    private String banner_id;
    private String campaign_id;
    private String advertiser_id;
    private String site_id;
    private String branch_id;
    private String column_id;
    private String material_id;
    private String page_id;

    public void setSys_id(String sys_id) { this.sys_id = sys_id; }
    public void setSource(String source) { this.source = source; }
    public void setTime(String time) { this.time = time; }
    public void setAtime(String atime) { this.atime = atime; }
    public void setUsername(String username) { this.username = username; }
    public void setZone_id(String zone_id) { this.zone_id = zone_id; }
    public void setSlot_id(String slot_id) { this.slot_id = slot_id; }
    public void setBanner_id(String banner_id) { this.banner_id = banner_id; }
    public void setCampaign_id(String campaign_id) { this.campaign_id = campaign_id; }
    public void setAdvertiser_id(String advertiser_id) { this.advertiser_id = advertiser_id; }
    public void setSite_id(String site_id) { this.site_id = site_id; }
    public void setBranch_id(String branch_id) { this.branch_id = branch_id; }
    public void setColumn_id(String column_id) { this.column_id = column_id; }
    public void setMaterial_id(String material_id) { this.material_id = material_id; }
    public void setPage_id(String page_id) { this.page_id = page_id; }
}
