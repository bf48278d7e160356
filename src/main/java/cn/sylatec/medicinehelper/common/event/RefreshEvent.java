/*
 * Plain event holding one flag, set by the constructor and read through the public field.
 */
package cn.sylatec.medicinehelper.common.event;

/**
 * 会员/任务状态变化后，通知其他页面刷新（我的页面重新加载会员状态）
 */
public class RefreshEvent {
    public boolean refresh;

    public RefreshEvent(boolean refresh) {
        this.refresh = refresh;
    }
}
