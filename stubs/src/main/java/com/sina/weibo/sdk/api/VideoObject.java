// Stand-in for the Sina Weibo SDK (3.x and 4.x): a media card (built by the caller, never sent).
package com.sina.weibo.sdk.api;

public class VideoObject extends BaseMediaObject {
}
