package config;

/**
 * The app's WeChat credentials, used by the WeChat login, and the address of the WeChat OAuth
 * host. The first commit does not hold the credentials, so they are empty here. The OAuth host
 * comes from a setting (the system property {@link #OAUTH_URL_SETTING}), which the tests and the
 * start point at a stand-in; else the real host.
 */
public class WeChatConfig {
    public static final String APP_ID = "";
    public static final String APP_SECRET = "";

    /** Setting: base of the WeChat OAuth host, scheme://host[:port] without a trailing slash. */
    public static final String OAUTH_URL_SETTING = "zebra.wechat.url";

    /**
     * Read on each call, so a property set later takes effect; when unset, the built-in host is
     * used.
     */
    public static String getOAuthUrl() {
        return System.getProperty(OAUTH_URL_SETTING, "https://api.weixin.qq.com");
    }
}
