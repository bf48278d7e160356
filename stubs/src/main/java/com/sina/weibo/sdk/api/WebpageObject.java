// Stand-in for the Sina Weibo SDK (3.x and 4.x): a web page card.
package com.sina.weibo.sdk.api;

public class WebpageObject extends BaseMediaObject {
    public String defaultText;
}
