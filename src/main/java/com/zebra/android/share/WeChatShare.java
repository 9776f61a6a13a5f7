/*
 * Builds WeChat share and login requests through the SDK's IWXAPI and hands them to the installed
 * WeChat app. Each share method follows the same path. It creates and registers an API handle from
 * the app id string resource, and returns silently if WeChat is missing or reports an API level
 * below MIN_API_VERSION. It then wraps the content in a WXMediaMessage and sends a
 * SendMessageToWX.Req whose scene picks timeline, chat session or favorites. Webpage shares come
 * in two overloads: one decodes the thumbnail from a drawable resource id and one takes a
 * caller-supplied Bitmap. No state is kept between calls.
 */
package com.zebra.android.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.zebra.paoyou.R;

public class WeChatShare {
    
    /**
     * Lowest value of getWXAppSupportAPI() that isApiSupported accepts; below it every share
     * method returns without sending.
     */
    private static final int MIN_API_VERSION = 0x21020001;
    
    /**
     * Private constructor, so the class is reached only through its static methods.
     */
    private WeChatShare() {}
    
    /**
     * @param context 应用的Context
     * @param title 内容卡片的标题
     * @param description 内容描述
     * @param webpageUrl 链接地址
     * @param thumbResId 链接ICON
     */
    public static void shareWebpageToTimeline(Context context, String title,  String description,
            String webpageUrl, int thumbResId) {
    	// The handle is created before the checks, and each check builds and registers a handle of
    	// its own, so one share call calls registerApp three times.
    	IWXAPI api = createApi(context);
    	// When WeChat is absent or too old, the method just returns; being void, it gives the
    	// caller no sign that nothing was sent.
    	if (!isWeChatInstalled(context) || !isApiSupported(context)) {
    		return;
    	}
    	
    	// 分享链接
        WXWebpageObject webPage = new WXWebpageObject();
        webPage.webpageUrl = webpageUrl;
        WXMediaMessage msg = new WXMediaMessage(webPage);
        
        // An empty or null title moves the description into the title and clears the description,
        // so the timeline card still shows text. For example, title "" with description "Run 5km"
        // gives title "Run 5km" and description "".
        if (TextUtils.isEmpty(title)) {
        	msg.title = description;
        	msg.description = "";
        } else {
            msg.title = title;
            msg.description = description;
        }
        
        // Decodes the drawable on every call; decodeResource yields null if the id is not a
        // decodable image.
        Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), thumbResId);
        msg.setThumbImage(thumb);
        
        // 图文分享
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Current time in milliseconds serves as the transaction id that a response can be matched
        // against; two calls in the same millisecond get the same id.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneTimeline; // 发送到朋友圈
        api.sendReq(req);
    }

    /**
     * @param context 应用的Context
     * @param title 内容卡片的标题
     * @param description 内容描述
     * @param webpageUrl 链接地址
     * @param bitmap 缩略图的bitmap
     */
    public static void shareWebpageToTimeline(Context context, String title, String description, String webpageUrl, Bitmap bitmap) {
        IWXAPI api = createApi(context);
        if (!isWeChatInstalled(context) || !isApiSupported(context)) {
            return;
        }

        // 分享链接
        WXWebpageObject webPage = new WXWebpageObject();
        webPage.webpageUrl = webpageUrl;
        WXMediaMessage msg = new WXMediaMessage(webPage);

        // Same empty-title fallback as the resource-id overload.
        if (TextUtils.isEmpty(title)) {
            msg.title = description;
            msg.description = "";
        } else {
            msg.title = title;
            msg.description = description;
        }

        // The caller's bitmap is attached as is and not recycled here, so the caller keeps
        // ownership of it.
        msg.setThumbImage(bitmap);

        // 图文分享
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneTimeline; // 发送到朋友圈
        api.sendReq(req);
    }

    /**
     * @param context 应用的Context
     * @param title 内容卡片的标题
     * @param description 内容描述
     * @param webpageUrl 链接地址
     * @param thumbResId 链接ICON
     */
    public static void shareWebpageToFriend(Context context, String title,  String description, String webpageUrl, int thumbResId) {
    	IWXAPI api = createApi(context);
    	if (!isWeChatInstalled(context) || !isApiSupported(context)) {
    		return;
    	}
    	
    	// 分享链接
        WXWebpageObject webPage = new WXWebpageObject();
        webPage.webpageUrl = webpageUrl;
        WXMediaMessage msg = new WXMediaMessage(webPage);
        // Chat-session shares have no title fallback; title and description pass through unchanged
        // even when empty.
        msg.title = title;
        msg.description = description;
        
        Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), thumbResId);
        msg.setThumbImage(thumb);
        
        // 图文分享
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession; // 发送给好友
        api.sendReq(req);
    }

    /**
     * @param context 应用的Context
     * @param title 内容卡片的标题
     * @param description 内容描述
     * @param webpageUrl 链接地址
     * @param bitmap 缩略图的bitmap
     */
    public static void shareWebpageToFriend(Context context, String title, String description, String webpageUrl, Bitmap bitmap) {
        IWXAPI api = createApi(context);
        if (!isWeChatInstalled(context) || !isApiSupported(context)) {
            return;
        }

        // 分享链接
        WXWebpageObject webPage = new WXWebpageObject();
        webPage.webpageUrl = webpageUrl;
        WXMediaMessage msg = new WXMediaMessage(webPage);
        msg.title = title;
        msg.description = description;

        msg.setThumbImage(bitmap);

        // 图文分享
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession; // 发送给好友
        api.sendReq(req);

        // After sendReq this method recycles the caller's bitmap, so the caller must not draw or
        // reuse it afterwards.
        bitmap.recycle(); // 分享后释放bitmap
    }

    /**
     * @param context 应用的Context
     * @param title 内容卡片的标题
     * @param description 内容描述
     * @param webpageUrl 链接地址
     * @param thumbResId 链接ICON
     */
    public static void shareWebpageToFavorite(Context context, String title,  String description, String webpageUrl, int thumbResId) {
    	IWXAPI api = createApi(context);
        if (!isWeChatInstalled(context) || !isApiSupported(context)) {
            return;
        }
        
        // 分享链接
        WXWebpageObject webPage = new WXWebpageObject();
        webPage.webpageUrl = webpageUrl;
        WXMediaMessage msg = new WXMediaMessage(webPage);
        // Like the chat-session variant, favorites send title and description without the
        // empty-title fallback.
        msg.title = title;
        msg.description = description;
        
        Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), thumbResId);
        msg.setThumbImage(thumb);
        
        // 图文分享
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneFavorite; // 发送至收藏
        api.sendReq(req);
    }

    /**
     * @param context 应用的Context
     * @param title 内容卡片的标题
     * @param description 内容描述
     * @param webpageUrl 链接地址
     * @param bitmap 缩略图的bitmap
     */
    public static void shareWebpageToFavorite(Context context, String title, String description, String webpageUrl, Bitmap bitmap) {
        IWXAPI api = createApi(context);
        if (!isWeChatInstalled(context) || !isApiSupported(context)) {
            return;
        }

        // 分享链接
        WXWebpageObject webPage = new WXWebpageObject();
        webPage.webpageUrl = webpageUrl;
        WXMediaMessage msg = new WXMediaMessage(webPage);
        msg.title = title;
        msg.description = description;

        // This overload leaves the bitmap to the caller to release.
        msg.setThumbImage(bitmap);

        // 图文分享
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneFavorite; // 发送至收藏
        api.sendReq(req);
    }

    /**
     * @param context 应用的Context
     * @param text 要分享的文本
     */
    public static void shareText(Context context, String text) {
    	IWXAPI api = createApi(context);
        if (!isWeChatInstalled(context) || !isApiSupported(context)) {
            return;
        }
        
        // 初始化文本对象
        WXTextObject textObj = new WXTextObject();
        textObj.text = text;
        
        // 用WXTextObject对象初始化一个WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage(textObj);
        msg.mediaObject = textObj;
        // A text message carries no title; the text is also copied into description.
        msg.description = text;
        
        // 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneTimeline; // 发送至朋友圈
        api.sendReq(req);
    }
    
    /**
     * Asks a freshly registered handle whether WeChat is on the device; the share methods check
     * this before isApiSupported.
     */
    public static boolean isWeChatInstalled(Context context) {
        IWXAPI api = createApi(context);
    	return api.isWXAppInstalled();
    }
    
    public static boolean isApiSupported(Context context) {
        IWXAPI api = createApi(context);
        // Compares the installed app's reported API level with MIN_API_VERSION.
        return api.getWXAppSupportAPI() >= MIN_API_VERSION;
    }
    
    /**
     * Starts a WeChat login request; unlike the share methods, it does not check for installation
     * or API level first.
     */
    public static void sendAuthRequest(Context context) {
        IWXAPI api = createApi(context);
        SendAuth.Req req = new SendAuth.Req();
        // Asks for the user-info scope.
        req.scope = "snsapi_userinfo";
        // The package name goes into state, which is echoed back in the auth response so the
        // receiver can compare it.
        req.state = context.getPackageName();
        api.sendReq(req);
    }

    /**
     * Reads the app id from the wechat_share_key string, creates an IWXAPI for it and registers
     * the id before returning, so every caller gets a handle ready for sendReq.
     */
    private static IWXAPI createApi(Context context) {
        String appid = context.getString(R.string.wechat_share_key);
        IWXAPI api = WXAPIFactory.createWXAPI(context, appid);
        api.registerApp(appid);
        return api;
    }
}
