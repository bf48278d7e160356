// Stand-in for the Sina Weibo SDK (3.x and 4.x): text of a post.
package com.sina.weibo.sdk.api;

public class TextObject extends BaseMediaObject {
    public String text;
}
