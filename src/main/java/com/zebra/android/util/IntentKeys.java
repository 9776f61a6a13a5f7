/*
 * Holds the string keys under which activities put and read Intent extras; a sender and receiver
 * must use the same constant for a value to arrive. Most keys carry the cloudconstant_ prefix; a
 * few, such as USER_INFO, NAME and CURRENT_PAGE, use other spellings.
 */
package com.zebra.android.util;

/**
 * Intent的Key。
 */
public class IntentKeys {

    // 传递CircleInfo的key
    public static final String CIRCLE_INFO = "cloudconstant_circleInfo";
    /**
     * Has the same string as DATA, so the two keys read and write the same extra.
     */
    public static final String CLOUD_DATA = "cloudconstant_data"; // 传cloud数据
    public static final String FROM_NOTIFICATION = "cloudconstant_from_notification"; // 是否来自通知
    public static final String IS_POST_MATCH = "cloudconstant_ispostmatch";

    public static final String USER_INFO = "user_info";  //用单个用户的userInfo
    public static final String NAME = "name"; // 联系人姓名
    /**
     * Upper-case unlike its neighbours; extra lookups are case-sensitive, so the key must be used
     * exactly as written.
     */
    public static final String GENDER = "GENDER"; // 联系人性别
    public static final String FROM_CHAT_ACTIVITY="from_ChatActivity";//来源为ChatActivity
    public static final String FROM_GROUP_CHAT_ACTIVITY="from_GroupChatActivity";//来源为GroupChatActivity

	public static final String PHONE_NUMBER = "cloudconstant_phone_number"; // 手机号码
	public static final String CLOUD_NAME = "cloudconstant_name";
	public static final String NUMBER = "cloudconstant_number";
	public static final String CONTACT_ID = "cloudconstant_contactid"; // 联系人ID
	public static final String USER_ID = "cloudconstant_userid"; // 用户ID
	public static final String KEY = "cloudconstant_key";
	public static final String ID = "cloudconstant_id";
	public static final String MESSAGE = "cloudconstant_message";
	public static final String VERSION = "cloudconstant_version";
	public static final String URL = "cloudconstant_url";
	public static final String FILE_SIZE = "cloudconstant_filesize";
	public static final String MD5 = "cloudconstant_md5";
	public static final String COUNT = "cloudconstant_count";
	public static final String LIST = "cloudconstant_list";
	public static final String INDEX = "cloudconstant_index";
	public static final String FROM = "cloudconstant_from";
	public static final String TITLE = "cloudconstant_title";
	public static final String TYPE = "cloudconstant_type";
	public static final String RESULT = "cloudconstant_result";

	public static final String CALL_TYPE = "cloudconstant_calltype";
	/**
	 * Equal to CLOUD_DATA; putting both into one Intent makes the later put replace the earlier.
	 */
	public static final String DATA = "cloudconstant_data";
	public static final String LIST_DATA = "cloudconstant_listdata";

	public static final String GROUP_TYPE = "cloudconstant_grouptype"; // 群类型


	public static final String CONTENT = "cloudconstant_CONTENT"; // 内容
	public static final String CURRENT_PAGE = "extra_current_page";
	public static final String CIRCLE_ID = "cloudconstant_circleId"; // 圈子ID
	
}
