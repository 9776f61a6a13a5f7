/* Stand-in for the WeChat SDK (old com.tencent.mm.sdk package), which is not served: a plain stand-in for the sign-in and share service; no WeChat app is installed here. */
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;
}
