/* Stand-in for the WeChat SDK (old com.tencent.mm.sdk package), which is not served: a plain stand-in for the sign-in and share service; no WeChat app is installed here. */
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

public class WXMediaMessage {
    /** What a message carries: a web page or a text. */
    public interface IMediaObject {
    }

    public String title;
    public String description;
    public IMediaObject mediaObject;
    private Bitmap thumb;

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }

    public void setThumbImage(Bitmap thumb) {
        // The SDK encodes this into thumbData instead.
        this.thumb = thumb;
    }
}
