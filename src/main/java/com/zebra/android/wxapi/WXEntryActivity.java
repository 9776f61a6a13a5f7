/*
 * Handles the callback the WeChat SDK sends back after an authorization request, and turns a
 * successful one into an app login. onResp starts WeChatLoginTask off the UI thread. The task
 * swaps the auth code for an access token and openid, fetches the user's WeChat profile into a
 * PlatformUser, asks the app server whether a linked account exists and, if one does, logs in
 * through performLogin. Back on the UI thread, the result opens the main screen, the third-party
 * sign-up screen or an error. The activity finishes in every case.
 */
package com.zebra.android.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.zebra.android.bo.PlatformUser;
import com.zebra.android.bo.User;
import com.zebra.android.bo.UserLoginInfo;
import com.zebra.android.data.ContactRepository;
import com.zebra.android.ui.ZebraActivity;
import com.zebra.android.user.ThirdPartLoginActivity;

import app.api.AccountApi;
import app.api.ApiClient;
import app.data.session.AccountFlow;
import app.data.session.CircleActions;
import app.data.session.ContactSyncer;
import app.data.session.Language;
import app.data.session.Navigator;
import app.http.ApiResult;
import app.http.HttpHelper;
import app.settings.SettingsApi;
import app.task.BaseTask;

import config.WeChatConfig;
import app.concurrent.ThreadPools;

import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
	private SettingsApi account;
	private IWXAPI wxApi;
	private static final String LOG_TAG = WXEntryActivity.class.getName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		System.out.println("text");
		// The API object is built before anything else so that handleIntent can route the
		// launching intent's request or response to onReq/onResp on this activity.
		wxApi = WXAPIFactory.createWXAPI(this, WeChatConfig.APP_ID, false);
		wxApi.handleIntent(getIntent(), this);
		super.onCreate(savedInstanceState);
		// The session read here is the one the login task later passes to performLogin through its
		// activity reference.
		account = Navigator.getSession(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// When the activity is reused, the SDK result arrives in a new intent, so it has to be
		// dispatched again.
		wxApi.handleIntent(intent, this);
	}

	@Override
	public void onResp(BaseResp resp) {
		// An errCode of 0 is success in the SDK. Any other code, such as a user cancel or denial,
		// goes straight to default and closes the activity.
		switch (resp.errCode) {
		case 0:
			// A successful response that is not an auth response has no break here, so it falls
			// through to default and finishes.
			if(resp instanceof SendAuth.Resp){
				SendAuth.Resp r = (SendAuth.Resp) resp;
				startWeChatLogin(r.code , r.openId); // 获取到 code, 表示授权成功。用 code 去请求 AccessToken
				break;
			}
		default:
			finish();
			break;
		}
	}



	@Override
	public void onReq(BaseReq arg0) {

	}

	private void startWeChatLogin(String code , String openid) {
		// From API 11 the task runs on the app's shared executor. Older devices use the plain
		// execute path.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new WeChatLoginTask(this,code,openid).executeOnExecutor(ThreadPools.getExecutor(), new Void[0]);
		} else {
			new WeChatLoginTask(this,code,openid).execute(new Void[0]);
		}
	}

	/**
	 * Holds the task's outcome. platformUser is set whenever a result is returned. user is set
	 * only when an account already exists and the login call succeeded.
	 */
	private static class LoginResult {
		private String accessToken;
		private User user;
		private PlatformUser platformUser;
	}

	private static class WeChatLoginTask extends BaseTask {
		private final WXEntryActivity activity;
		private final String code;
		private final String openId;

		public WeChatLoginTask(WXEntryActivity activity,String code,String openId) {
			super(activity);
			this.activity = activity;
			this.code = code;
			this.openId = openId;
		}

		/**
		 * The UI-thread end of the task. A non-null user means the user is already logged in. A
		 * null user means the server has no linked account, or login failed, so sign-up is
		 * offered. A null result means the token exchange or a request failed. activity.finish()
		 * runs after every branch.
		 */
		protected void onLoginResult(LoginResult result) {
			super.onPostExecute(result);
			if (result != null) {
				if (result.user != null) {// 存在，直接登陆
					Intent intent = new Intent(activity, ZebraActivity.class);
					// Opens the main activity on its "more" tab. CLEAR_TOP drops any screens
					// stacked above an existing instance.
					intent.putExtra("EXTRA_SELECT_TAB", "TAG_TAB_MORE");
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.startActivity(intent);
				} else {
				    ThirdPartLoginActivity.start(activity, result.platformUser);
				}
			} else {
				ApiClient.showResultError(activity, null);
			}
			activity.finish();
		}

		@Override
		protected Object doInBackground(Object[] arg0) {
			return doLogin();
		}

		@Override
		protected void onPostExecute(Object result) {
			onLoginResult((LoginResult) result);
		}

		/**
		 * Runs on the worker thread. It makes two blocking HTTP calls, then the account lookup and
		 * possibly a login, all in sequence.
		 */
		protected LoginResult doLogin() {
			String url = WeChatConfig.getOAuthUrl() + "/sns/oauth2/access_token?appid=" + WeChatConfig.APP_ID
					+ "&secret=" + WeChatConfig.APP_SECRET
					+ "&code=" + code
					+ "&grant_type=authorization_code";

			try {
				String json = HttpHelper.getString(url, null, null);
				JSONObject responseObj = new JSONObject(json);
				String openid = responseObj.optString("openid", null);
				String access_token = responseObj.optString("access_token" , null);

				// If the token response lacks openid or access_token, doLogin returns null, and
				// onLoginResult shows the generic error.
				if (TextUtils.isEmpty(openid) || TextUtils.isEmpty(access_token)) {
					return null;
				}

				json = HttpHelper.getString(WeChatConfig.getOAuthUrl() + "/sns/userinfo?access_token=" + access_token + "&openid=" + openid, null, null);
				JSONObject userInfoObj = new JSONObject(json);
				PlatformUser platformUser = new PlatformUser();
				platformUser.setOpenId(userInfoObj.optString("nickname", null));
				// The openid is stored in the refresh-token slot. getRefreshToken() below is what
				// gets sent to the server as the openId.
				platformUser.setRefreshToken(openid);
				platformUser.setNickName(userInfoObj.optInt("") == 1?"":"");
				platformUser.setAvatarUrl(userInfoObj.optString("headimgurl", null));
				platformUser.setAccessToken("");
				platformUser.setUnionId(responseObj.optString("unionid", null));
				LoginResult result = new LoginResult();
				result.accessToken = "";
				result.platformUser = platformUser;

				// 1.判断是否存在
				ApiResult apiResult = AccountApi.getThirdPartyAccount(activity, "",
						platformUser.getRefreshToken(), platformUser.getUnionId());
				// A login is tried only when the lookup succeeds. If the login then fails,
				// result.user stays null and the flow goes to the third-party sign-up screen with
				// platformUser.
				if (apiResult != null && apiResult.isSuccess()) {
					User user = (User) apiResult.getData();
					ApiResult loginResult = performLogin(activity, this.activity.account, platformUser.getRefreshToken(), platformUser.getUnionId());// 使用第三方账号尝试登陆
					if (loginResult != null && loginResult.isSuccess()) {
						result.accessToken = "";
						result.user = user;
					}
				}
				return result;
			} catch (Throwable thr) {
				thr.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Logs in with the third-party ids. On success it saves the login info, connects IM and
	 * reloads contacts, then queues contact, friend and circle sync on the thread pool. It returns
	 * the server result as-is, so the caller decides success from it.
	 */
	private static ApiResult performLogin(Activity activity, SettingsApi account, String openId, String unionId) {
		ApiResult apiResult = AccountApi.loginByThirdPartyShort(activity, "", openId, unionId);

		if (apiResult != null && apiResult.isSuccess()) {
			UserLoginInfo userLoginInfo = (UserLoginInfo) apiResult.getData();
			String userId = userLoginInfo.getUserId();
			User user = userLoginInfo.getUserInfo();

			// 报保存第三方登陆信息
			userLoginInfo.setThirdPartPlatform("");
			userLoginInfo.setThirdPartUserId(openId);

			// The area code follows the device language: "86" when Chinese, otherwise "852".
			user.setAreaCode(Language.isChinese(activity) ? "86" : "852");

			// 记住用户信息
			AccountFlow.onLogin(activity, account, userLoginInfo);
			AccountFlow.connectIm(activity, account, user, "1234");
			ContactRepository.reload(activity, account);

			// performLogin already runs on a worker thread, but the slower syncs are queued
			// separately so the task can return and the UI can move on.
			ThreadPools.execute(new Runnable() {
				@Override
				public void run() {
					ContactSyncer.mergeContacts(activity, account, null);
					ContactSyncer.refreshFriends(activity, account);
					CircleActions.syncCircle(activity, user.getUserId());
				}
			});
		}

		return apiResult;
	}

}
