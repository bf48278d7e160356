package cn.sylatec.medicinehelper.model;

/**
 * Description：消息中心
 */
public class MessageBean{

    public int id;
    /**
     * 类型
     */
    public int messageType;
    public String objectId;//article id
    public int status;// 0: 未读 1：已读
    public String title;
    public String content;
    public String subTitle;
}
