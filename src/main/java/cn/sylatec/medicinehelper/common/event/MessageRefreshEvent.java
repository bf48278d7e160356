/*
 * Plain event carrying one flag, which listeners read directly from the public field.
 */
package cn.sylatec.medicinehelper.common.event;

/**
 * 消息状态变化：hasNew 为 false 表示消息已全部读过
 */
public class MessageRefreshEvent {
    public boolean hasNew;

    public MessageRefreshEvent(boolean hasNew) {
        this.hasNew = hasNew;
    }
}
