package cn.sylatec.sso.v2.event;

/**
 * Outcome of a WeChat bind in the older bind screen: 0 bound, 1 failed.
 */
public class WeChatBindEvent {
    public int result;

    public WeChatBindEvent(int result) {
        this.result = result;
    }
}
