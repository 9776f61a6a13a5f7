/*
 * Shows a QR-code card for the signed-in user, a circle or an activity, and can save the whole
 * card as a JPEG. Each start overload puts a content type, plus a Parcelable circle or movement,
 * into the intent. onCreate reads these back, closes at once for the own-card type without a
 * login, sizes the layout, then dispatches to one show method. Each show method fills in the name,
 * subtitle and images, then builds a share URL that is encoded into a QR bitmap. The activity owns
 * that bitmap and recycles it when it is replaced or the activity is destroyed. The title bar's
 * right action renders the card view to a file and notifies the media scanner.
 */
package com.zebra.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zebra.android.bo.CircleInfo;
import com.zebra.android.bo.Movement;
import com.zebra.android.bo.User;
import com.zebra.android.ui.base.ActivityBase;
import com.zebra.android.util.BitmapUtils;
import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.android.util.SystemAccountUtils;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

import app.data.session.Navigator;
import app.data.session.Session;
import app.settings.SettingsApi;

import app.util.DateFormatUtil;
import app.util.ToastUtil;

import app.qrcode.BarcodeDecoder;

import java.io.File;
import java.io.FileOutputStream;

public class BarCodeCardActivity extends ActivityBase implements TopTitleView.OnTopTitleViewClickListener {

	/**
	 * Share paths are relative; the show methods append them to SystemAccountUtils.getApiUrl. Here
	 * %1$s is the user id.
	 */
	private static final String SHARE_USER_URL_FORMAT ="/Application/ShareUserManager/shareUser.do?userId=%1$s";

	/**
	 * %1$s is the circle id and %2$s the app key.
	 */
	private static final String SHARE_CIRCLE_URL_FORMAT ="/Application/shareCircleManager/shareCircle.do?circleId=%1$s&appkey=%2$s";

	/**
	 * %1$s is the activity id, %2$s the viewer's invite code, and %3$s the app key.
	 */
	private static final String SHARE_ACTIVITY_URL_FORMAT ="/Application/ShareActivityManager/getShareActivity?activityId=%1$s&uid=%2$s&appkey=%3$s";

    private CircleInfo circleInfo;
	/**
	 * Session from Navigator; a login is required only for the own card, though showMovement also
	 * reads its user for the invite code.
	 */
	private SettingsApi account;
	private Movement movement;
	
	/**
	 * QR bitmap owned by this activity; showQrCode recycles it when replacing it, and onDestroy
	 * recycles it at the end.
	 */
	private Bitmap qrBitmap;

	private ImageView qrCodeView;
	private TextView nameView;
	private ImageView sexView;
	private TextView subtitleView;
	
	/**
	 * These values travel under the "contant_type" extra, and the data travels under
	 * "constant_data"; the start overloads and onCreate must use the same keys.
	 */
	private static final int TYPE_MY_CARD = 1;
	private static final int TYPE_CIRCLE = 2;
	private static final int TYPE_MOVEMENT = 3;
	
	private int contentType;
	
	public static void start(Activity activity){
		Intent intent = new Intent(activity,BarCodeCardActivity.class);
		intent.putExtra("contant_type", TYPE_MY_CARD);
		activity.startActivity(intent);
	}
	
	public static void start(Activity activity, CircleInfo circleInfo){
		Intent intent = new Intent(activity,BarCodeCardActivity.class);
		intent.putExtra("contant_type", TYPE_CIRCLE);
		intent.putExtra("constant_data", circleInfo);
		activity.startActivity(intent);
	}
	
	public static void start(Activity activity, Movement movement){
		Intent intent = new Intent(activity,BarCodeCardActivity.class);
		intent.putExtra("contant_type", TYPE_MOVEMENT);
		intent.putExtra("constant_data", movement);
		activity.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_barcode_card);
		
		account = Navigator.getSession(this);
		// A missing extra defaults to the own card, which then needs a login.
		contentType = getIntent().getIntExtra("contant_type", TYPE_MY_CARD);
		
		// Without a logged-in session there is no user to show, so the screen closes before any
		// view is set up.
		if(contentType == TYPE_MY_CARD && !Session.isLoggedIn(account)) {
			finish();
			return;
		}
		
		if(contentType == TYPE_CIRCLE) {
		    // The Parcelable is read only for the type whose start overload stored it; the field
		    // for the other type stays null.
		    circleInfo = (CircleInfo) getIntent().getParcelableExtra("constant_data");
		} else if(contentType == TYPE_MOVEMENT) {
			movement = (Movement) getIntent().getParcelableExtra("constant_data");
		}
		
		initViews();
		updateContent();
	}

	private void initViews() {
		TopTitleView titleBar = (TopTitleView) findView(R.id.title_bar);
		titleBar.setTopTitleViewClickListener(this);
		
		TextView tipsView = (TextView) findView(R.id.tv_tips);
		if(TYPE_MY_CARD == contentType) {
			titleBar.setTitle(R.string.per_set_mycard);
			tipsView.setText(R.string.scan_to_addfriend);
		} else if(TYPE_CIRCLE == contentType) {
			titleBar.setTitle(R.string.circle_card);
			tipsView.setText(R.string.scan_to_addcircle);
		} else if(TYPE_MOVEMENT == contentType) {
			titleBar.setTitle(R.string.movement_barcode);
			tipsView.setText(R.string.scan_to_report);
		}
		
		qrCodeView = (ImageView) findView(R.id.iv_qr_code);
		nameView = (TextView) findView(android.R.id.text1);
		subtitleView = (TextView) findView(android.R.id.text2);
        sexView = (ImageView) findViewById(R.id.iv_sex);
		
		int screenWidth = ToastUtil.getScreenWidth(this);
		// The header views keep a 480:268 ratio to the screen width. For example, a 1080 px screen
		// gives 268*1080/480 = 603 px. Multiplying before dividing keeps integer division from
		// losing precision.
		int height = 268*screenWidth/480;
		
		// All four views get the same size; each must sit in a RelativeLayout, or the cast throws
		// ClassCastException.
		View view1 = findViewById(R.id.view1);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view1.getLayoutParams();
		params.width = screenWidth;
		params.height = height;
		view1.setLayoutParams(params);
		
		View view2 = findViewById(R.id.view2);
		RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) view2.getLayoutParams();
		params2.width = screenWidth;
		params2.height = height;
		view2.setLayoutParams(params2);
		
		View view3 = findViewById(R.id.view3);
		RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) view3.getLayoutParams();
		params3.width = screenWidth;
		params3.height = height;
		view3.setLayoutParams(params3);
		
		View view4 = findViewById(R.id.view4);
		RelativeLayout.LayoutParams params4 = (RelativeLayout.LayoutParams) view4.getLayoutParams();
		params4.width = screenWidth;
		params4.height = height;
		view4.setLayoutParams(params4);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(qrCodeView != null) {
			// The image is detached from the view before the bitmap is recycled, so the view never
			// draws a recycled bitmap.
			qrCodeView.setImageBitmap(null);
		}
		if(qrBitmap != null && !qrBitmap.isRecycled()) {
			qrBitmap.recycle();
		}
	}
	
	@Override
	public void onTopTitleClick(TopTitleView titleView, View view, int which) {
		// 0: 左侧按钮，1: 右侧按钮
		if(which == TopTitleView.ACTION_LEFT) {
			finish();
		} else if(which == TopTitleView.ACTION_RIGHT) {
			// Seed for the saved file name, chosen by content type; an unknown type returns
			// without saving.
			String absoluteFileName = null;
			
			if(TYPE_MY_CARD == contentType) {
				absoluteFileName = Session.getUserNickname(account);
			} else if(TYPE_CIRCLE == contentType) {
				// The circle or activity name becomes the file name seed. For the own card, it is
				// the user's nickname.
				absoluteFileName = circleInfo.getName();
			} else if(TYPE_MOVEMENT == contentType) {
				absoluteFileName = movement.getActivityName();
			} else {
				return;
			}
			
			// Names over eight characters are cut to their first eight; for example, "Weekend
			// Runners" becomes "Weekend ".
			if (absoluteFileName != null && absoluteFileName.length() > 8) {
				absoluteFileName = absoluteFileName.substring(0, 8);
			}
			// A toast reports the result either way.
			if(saveCardToAlbum(absoluteFileName)) {
				ToastUtil.showToast(this, R.string.save_to_album);
			} else {
				ToastUtil.showToast(this, R.string.save_to_album_failed);
			}
		} 
	}
	
	private void updateContent() {
	    if(TYPE_MY_CARD == contentType) {
	    	showMyCard();
	    } else if(TYPE_CIRCLE == contentType) {
	        showCircle(circleInfo);
	    } else if(TYPE_MOVEMENT == contentType) {
	    	showMovement(movement);
	    }
	}

	/** 显示个人信息 */
	private void showMyCard() {
		User user = Session.getUser(account);
		nameView.setText(user.getUserName());
		subtitleView.setVisibility(View.INVISIBLE);

        sexView.setVisibility(View.VISIBLE);
        if(!TextUtils.isEmpty(user.getGender())){
            // "female" or the second literal selects the female icon. Any other non-empty value
            // shows the male icon, and an empty or null gender shows the neutral one.
            if(user.getGender().equals("female") || user.getGender().equals("\u5973")){
                sexView.setImageResource(R.drawable.icon_w);
            }else{
                sexView.setImageResource(R.drawable.icon_m);
            }
        } else{
            sexView.setImageResource(R.drawable.icon_mw);
        }

		ImageView iconView = (ImageView) findViewById(R.id.iv_icon);
		// The same icon URL is drawn twice: bordered in iv_icon and with rounded corners in
		// iv_portrait1, which the circle and movement cards hide.
		ImageDisplayHelper.displayBorderedPortrait(this, iconView, user.getUserIconUrl());

		ImageView portraitView = (ImageView) findViewById(R.id.iv_portrait1);
        ImageDisplayHelper.displayCornerPortrait(this, portraitView, user.getUserIconUrl());

		String path = String.format(SHARE_USER_URL_FORMAT, user.getUserId());
		String url = SystemAccountUtils.getApiUrl(this).concat(path);
		showQrCode(url);
	}

    /** 显示活动信息 */
	private void showMovement(Movement movement) {
		nameView.setText(movement.getActivityName());
		subtitleView.setVisibility(View.GONE);
		
		ImageView iconView = (ImageView) findViewById(R.id.iv_icon);
		ImageView mark = (ImageView) findViewById(R.id.iv_mark);
		
		String homeImgUrl = movement.getHomeImgUrl();
		ImageDisplayHelper.displayActivityLoading(this, iconView, homeImgUrl, R.drawable.icon_default_cover);
		mark.setImageResource(R.drawable.icon_movement_mark);

		ImageView portraitView = (ImageView) findViewById(R.id.iv_portrait1);
		portraitView.setVisibility(View.GONE);

		User user = Session.getUser(account);
		// The viewer's invite code fills the uid slot, and a fixed app key string fills %3$s.
		String path = String.format(SHARE_ACTIVITY_URL_FORMAT, movement.getActivityId(),user.getInviteCode(), "YOUR_APP_KEY");
		String url = SystemAccountUtils.getApiUrl(this).concat(path);

		showQrCode(url);
	}

    /** 显示圈子信息 */
	private void showCircle(CircleInfo circleInfo) {
		nameView.setText(circleInfo.getName());
		// The subtitle shows members as current/max, for example "12/50".
		subtitleView.setText(circleInfo.getMemberCount() + "/" + circleInfo.getMaxCount());

		ImageView iconView = (ImageView) findViewById(R.id.iv_icon);
		ImageDisplayHelper.displayCircleIcon(this, iconView, circleInfo.getPortraitThumbnailUrl());

		ImageView portraitView = (ImageView) findViewById(R.id.iv_portrait1);
		portraitView.setVisibility(View.GONE);
		
		String path = String.format(SHARE_CIRCLE_URL_FORMAT, circleInfo.getCircleId(),"YOUR_APP_KEY");

        String url = SystemAccountUtils.getApiUrl(this).concat(path);
		showQrCode(url);
	}

    private void showQrCode(String url) {
        // The 190 dp size is converted to pixels and capped at 600, so a converted value of 760
        // becomes 600.
        int size = ToastUtil.dpToPx(this, 190);
        if (size > 600) {
            size = 600;
        }
        Bitmap bitmap = BarcodeDecoder.encode2(url, size);
        // If encoding returns null, the previous QR code stays on screen.
        if (bitmap != null) {
            // The old bitmap is detached, then recycled, and only then is the new one shown, so
            // the view never holds a recycled bitmap.
            qrCodeView.setImageBitmap(null);
            if (qrBitmap != null && !qrBitmap.isRecycled()) {
                qrBitmap.recycle();
            }

            qrBitmap = bitmap;
            qrCodeView.setImageBitmap(bitmap);
        }
    }

	private boolean saveCardToAlbum(String absoluteFileName) {
		boolean success = true;
		View mainView = findViewById(R.id.rl_main);
		
		// The drawing cache must be on for getDrawingCache to return the rendered card; it is
		// switched off after the try on both the success and failure paths.
		mainView.setDrawingCacheEnabled(true);
		try {
			mainView.buildDrawingCache();
			File dir = BitmapUtils.getAppDirectory(this);
			String filePrefix;

			// An empty or null seed falls back to the current time string.
			if (TextUtils.isEmpty(absoluteFileName)) {
				filePrefix = DateFormatUtil.getCurrentTimeString();
			} else {
				// File.createTempFile rejects prefixes shorter than three characters, so short
				// names get a suffix. A one-character name gets the circle_card string and a
				// two-character name gets the card string.
				if (absoluteFileName.length() == 1) {
					filePrefix = absoluteFileName + getString(R.string.circle_card);
				} else if (absoluteFileName.length() < 3) {
					filePrefix = absoluteFileName + getString(R.string.card);
				} else {
					filePrefix = absoluteFileName;
				}
			}

			// createTempFile inserts a random number between the prefix and ".jpg" and creates the
			// file, so saving twice makes two files.
			File destFile = File.createTempFile(filePrefix, ".jpg", dir);
			if (!destFile.exists()) {
				destFile.createNewFile();
			}
			FileOutputStream outStream = new FileOutputStream(destFile);
			Bitmap bitmap = mainView.getDrawingCache();
			// JPEG at quality 80 out of 100.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outStream);
			outStream.flush();
			outStream.close();
			// The scan broadcast makes the new file appear in the gallery.
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(destFile));
			sendBroadcast(intent);
		} catch (Throwable e) {
			e.printStackTrace();
			success = false;
		}
		mainView.setDrawingCacheEnabled(false);
		return success;
	}
	
}
