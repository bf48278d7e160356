/*
 * Builds a download URL for a file code, picking one of two hosts by DeviceInfo.isSmsEnabled and
 * appending the device id as the ac query parameter.
 */
package cn.sylatec.library.jsbridge.util;

import android.content.Context;

import cn.sylatec.sso.v2.util.DeviceInfo;

public class DownloadUrls {
    public static String getDownloadUrl(Context context, long fileCode) {
        if (DeviceInfo.isSmsEnabled(context)) {
            return "http://i.devhost.example/download/" + fileCode + "?ac=" + DeviceInfo
                .getDeviceId(context);
        } else {
            return "http://i.apphost.example/download/" + fileCode + "?ac=" + DeviceInfo
                .getDeviceId(context);
        }
    }
}
