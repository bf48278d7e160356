/*
 * Groups three strings describing an app version and its release notes.
 */
package cn.sylatec.medicinehelper.common.model;

public class VersionIntro {

    //版本号
    public String version;
    //当前版本更新内容
    public String detailNote;
    //历史更新描述
    public String comment;

}
