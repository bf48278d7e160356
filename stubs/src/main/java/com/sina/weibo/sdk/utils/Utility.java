// Stand-in for the Sina Weibo SDK (3.x and 4.x): GUIDs that identify a media object.
package com.sina.weibo.sdk.utils;

import java.util.UUID;

public class Utility {
    public static String generateGUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
