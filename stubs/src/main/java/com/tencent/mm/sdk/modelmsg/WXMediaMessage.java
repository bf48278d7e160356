/*
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk.modelmsg.WXMediaMessage): a message to share, around one
 * media object (text, image or web page).
 */
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

public class WXMediaMessage {

    private static final int THUMB_LENGTH_LIMIT = 32 * 1024;

    public String title;
    public String description;
    public byte[] thumbData;
    public IMediaObject mediaObject;

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }

    final boolean checkArgs() {
        if (thumbData != null && thumbData.length > THUMB_LENGTH_LIMIT) {
            return false;
        }
        return mediaObject != null && mediaObject.checkArgs();
    }

    final void toBundle(Bundle bundle) {
        bundle.putString("_wxobject_title", title);
        bundle.putString("_wxobject_description", description);
        bundle.putByteArray("_wxobject_thumbdata", thumbData);
        if (mediaObject != null) {
            bundle.putString("_wxobject_identifier_", mediaObject.getClass().getName());
            mediaObject.serialize(bundle);
        }
    }

    /** The content of a message. */
    public interface IMediaObject {
        void serialize(Bundle bundle);

        boolean checkArgs();
    }
}
