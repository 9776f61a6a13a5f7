/* Stand-in for the WeChat SDK (old com.tencent.mm.sdk package), which is not served: a plain stand-in for the sign-in and share service; no WeChat app is installed here. */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public final class SendAuth {
    public static class Req extends BaseReq {
        public String scope;
        public String state;
    }

    public static class Resp extends BaseResp {
        public String code;
        public String openId;
    }
}
