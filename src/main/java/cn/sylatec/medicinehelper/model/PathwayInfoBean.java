package cn.sylatec.medicinehelper.model;

/**
 * Description：clinic-pathway 指南详情
 */
public class PathwayInfoBean {
    public int category;// 类型 1、编写说明 2、编辑者笔记 3、变更记录
    public String title;// 标题
    public String body;
}
