/*
 * Common contract for share targets: share, argument check, result listener.
 */
package cn.sylatec.library.share.api;

public interface IShare {
    void share();

    boolean checkArgs();

    void setDxyShareListener(DxyShareListener listener);
}
