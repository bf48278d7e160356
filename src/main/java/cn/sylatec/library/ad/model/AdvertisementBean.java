package cn.sylatec.library.ad.model;

/**
 * 一条广告（素材及其投放信息）
 */
public class AdvertisementBean {

    private String material_id;
    private String material_url;
    private String material_src;
    private String material_name;
    private String bio;
    private String page_id;
    private String slot_start;
    private String slot_end;
    private String source;
    private String zone_id;
    private String slot_id;
    private String banner_id;
    private String campaign_id;
    private String advertiser_id;
    private String site_id;
    private String branch_id;
    private String column_id;

    public String getMaterial_id() { return material_id; }
    public void setMaterial_id(String material_id) { this.material_id = material_id; }
    public String getMaterial_url() { return material_url; }
    public void setMaterial_url(String material_url) { this.material_url = material_url; }
    public String getMaterial_src() { return material_src; }
    public void setMaterial_src(String material_src) { this.material_src = material_src; }
    public String getMaterial_name() { return material_name; }
    public void setMaterial_name(String material_name) { this.material_name = material_name; }
    public String getBio() { return bio; }
    public void setBio(String bio) { this.bio = bio; }
    public String getPage_id() { return page_id; }
    public void setPage_id(String page_id) { this.page_id = page_id; }
    public String getSlot_start() { return slot_start; }
    public void setSlot_start(String slot_start) { this.slot_start = slot_start; }
    public String getSlot_end() { return slot_end; }
    public void setSlot_end(String slot_end) { this.slot_end = slot_end; }
    public String getSource() { return source; }
    public void setSource(String source) { this.source = source; }
    public String getZone_id() { return zone_id; }
    public void setZone_id(String zone_id) { this.zone_id = zone_id; }
    public String getSlot_id() { return slot_id; }
    public void setSlot_id(String slot_id) { this.slot_id = slot_id; }
    public String getBanner_id() { return banner_id; }
    public void setBanner_id(String banner_id) { this.banner_id = banner_id; }
    public String getCampaign_id() { return campaign_id; }
    public void setCampaign_id(String campaign_id) { this.campaign_id = campaign_id; }
    public String getAdvertiser_id() { return advertiser_id; }
    public void setAdvertiser_id(String advertiser_id) { this.advertiser_id = advertiser_id; }
    public String getSite_id() { return site_id; }
    public void setSite_id(String site_id) { this.site_id = site_id; }
    public String getBranch_id() { return branch_id; }
    public void setBranch_id(String branch_id) { this.branch_id = branch_id; }
    public String getColumn_id() { return column_id; }
    public void setColumn_id(String column_id) { this.column_id = column_id; }
}
