/*
 * Describes one share target by a type code and a span value, and maps the type to its display
 * label and icon drawable.
 */
package cn.sylatec.medicinehelper.common.widgets.share;

import cn.sylatec.medicinehelper.common.R;

/**
 *
 * 分享item
 */
public class ShareItem {
  /**
   * Stored as given; this class never reads it.
   */
  public int span;
  public int type;
  public final static int WEIXIN = 1001;
  public final static int FRIEND_CROLE = 1002;
  public final static int QQ = 1003;
  public final static int QQ_ZONE = 1004;
  public final static int WEIBO = 1005;
  public final static int LOCD = 1006;//保存本地

  public ShareItem(int type, int itemSpan) {
    this.span = itemSpan;
    this.type = type;
  }

  /**
   * A type outside the six constants gives an empty label.
   */
  public String getLabel() {
    switch (type) {
      case WEIXIN:
        return "微信好友";
      case FRIEND_CROLE:
        return "朋友圈";
      case QQ:
        return "QQ";
      case QQ_ZONE:
        return "QQ空间";
      case WEIBO:
        return "微博";
      case LOCD:
        return "保存到本地";
    }
    return "";
  }

  /**
   * Unknown types fall back to the share_weixin_new icon, the same one WEIXIN uses.
   */
  public int getIconRes() {
    switch (type) {
      case WEIXIN:
        return R.drawable.share_weixin_new;
      case FRIEND_CROLE:
        return R.drawable.share_friend;
      case QQ:
        return R.drawable.share_qq_new;
      case QQ_ZONE:
        return R.drawable.share_qqzone;
      case WEIBO:
        return R.drawable.share_weibo;
      case LOCD:
        return R.drawable.share_local;
    }
    return R.drawable.share_weixin_new;
  }
}
