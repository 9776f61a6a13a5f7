package app.api;

/**
 * Constants name API operations; the trailing comments describe each one, and nothing shown here
 * reads them.
 */
public enum ApiAction {

	CIRCLE_PRIVACY_SETTING,		//圈子隐私设置
	CIRCLE_PRIVACY_REQUEST,		//请求圈子隐私
	CIRCLE_INFO_EDIT,		//编辑圈子信息
	GET_USER_CIRCLELIST,			//获取用户加入的圈子列表
	GET_NEARBY_USERINFO,		//获取附近的人
	GET_RECMD_INFO,				//获取推荐的信息
	GET_CONTINUE_SIGN_DAY,		//获取用户连续签到天数
	GET_RECMD_USERLIST,			//获取推荐的人
	SEND_SHARE_POINT,		//分享活动获积分
	GET_CARD_LIST;		//获取卡片
	
}
