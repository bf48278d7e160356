// Stand-in for the Sina Weibo SDK (3.x and 4.x): the media object a share carries.
package com.sina.weibo.sdk.api;

public abstract class BaseMediaObject {
    public String identify;
    public String title;
    public String description;
    public byte[] thumbData;
    public String actionUrl;
}
