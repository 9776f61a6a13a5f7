/*
 * Shows and edits the signed-in user's profile: portrait, cover picture, nickname, phone, gender,
 * area, hobby tags, self-introduction and the first album photos. onCreate binds the views through
 * close(), fills them from saved state or the session user, and starts LoadUserTask, which sends
 * cached hobby classes, a fresh server copy of the user and, when still missing, server hobby
 * classes back to the UI thread. Taps either open another activity for a result or show an
 * ActionSheet or area picker, and those results reach saveUserField or uploadAlbumPhotos, which
 * run UpdateUserTask to upload, refetch the user and redraw. The userInfo field is the state every
 * path reads and replaces; while it is null no click is handled and no update task starts.
 */
package com.zebra.android.user;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zebra.android.bo.AlbumPhoto;
import com.zebra.android.bo.City;
import com.zebra.android.bo.MovementClass;
import com.zebra.android.bo.MovementClassListEntry;
import com.zebra.android.bo.User;
import com.zebra.android.bo.UserBackground;
import com.zebra.android.bo.UserInfo;
import com.zebra.android.bo.UserPortrait;
import com.zebra.android.data.MovementDao;
import com.zebra.android.data.UserDao;
import com.zebra.android.movement.MovementClassActivity;
import com.zebra.android.ui.BarCodeCardActivity;
import com.zebra.android.ui.base.ActivityBase;
import com.zebra.android.ui.photo.PhotoBrowseActivity;
import com.zebra.android.ui.photo.SelectPictureActivity;
import com.zebra.android.util.BitmapUtils;
import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.android.view.ImageTextItemView;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

import app.api.AccountApi;
import app.api.ActivityApi;
import app.api.AlbumApi;

import app.data.session.Navigator;
import app.data.session.Session;

import app.http.ApiResult;

import app.settings.SettingsApi;

import app.util.ToastUtil;
import app.dialog.ActionSheet;
import app.task.BaseTask;
import app.concurrent.ThreadPools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the click listener for every bound view and for the title bar, so onClick dispatches
 * on view id and onTopTitleClick on the title action.
 */
public class PersonalInfoSetActivity extends ActivityBase implements
		View.OnClickListener, TopTitleView.OnTopTitleViewClickListener {
	/**
	 * Request codes for startActivityForResult; onActivityResult branches on them, so each
	 * launched screen must be started with the code whose result branch reads its extras.
	 * REQUEST_HOBBY is public and is handed to MovementClassActivity.launchInterest.
	 */
	private static final int UPDATE_NICK_NAME = 97;
	private static final int UPDATE_INTRODUCT_DATA = 98;
	private static final int UPDATE_PORTRAIT = 100;
	public static final int REQUEST_HOBBY = 101;
	private static final int REQUEST_REGISTER_NUM = 99;
	private static final int REQUEST_BIND_PHONE = 100;
	private static final int REQUEST_PHOTO = 119;
	private static final int REQUEST_SET_NICK = 136;
	private static final int REQUEST_PERSONAL_PHOTO = 140;
	private static final int REQUEST_SET_COVER = 156;
	private static final int REQUEST_PRIVATE_ALBUM = 81;
	private static final int REQUEST_PRIVATE_PHOTO = 65;

	private TopTitleView titleBar;
	private ImageView portraitView;
	private ImageTextItemView nicknameItem;
	private ImageTextItemView phoneItem;
	private ImageTextItemView sexItem;
	private ImageTextItemView areaItem;
	private ImageTextItemView hobbyItem;
	private ImageTextItemView userIdItem;
	private ImageTextItemView accountItem;
	private ImageTextItemView introduceItem;
	private TextView nicknameText;
	private TextView phoneNumberText;
	private TextView genderText;
	private TextView areaText;
	private TextView hobbyText;
	private TextView accountText;
	private TextView albumMoreText;
	private Button setPhotoButton;

	/**
	 * The profile being shown. It is replaced by LoadUserTask and UpdateUserTask progress updates
	 * and saved in instance state.
	 */
	private UserInfo userInfo;
	/**
	 * Hobby classes from the local cache or the server. LoadUserTask fetches them only while this
	 * is null, and onSaveInstanceState keeps them only when non-empty.
	 */
	private List<MovementClass> movementClasses;
	private LinearLayout photoLayout;
	private ImageView addAlbumButton;
	private FrameLayout backgroundLayout;
	private ImageView backgroundView;

	/**
	 * The four album slot containers, each holding an iv_icon image, so at most four photos are
	 * drawn.
	 */
	private static final int[] PHOTO_SLOT_IDS = new int[] {
			R.id.iv_personal_photo_album1, R.id.iv_personal_photo_album2,
			R.id.iv_personal_photo_album3, R.id.iv_personal_photo_album4, };

	/**
	 * Order matters: index 0 is the add button, so a photo's position is its index minus one. The
	 * last entry is sized in showAlbumPhotos but gets no listener there.
	 */
	private static final int[] PHOTO_CLICK_IDS = new int[] {
			R.id.iv_add_personal_photo_album, R.id.iv_personal_photo_album1,
			R.id.iv_personal_photo_album2, R.id.iv_personal_photo_album3,
			R.id.user_icon4_layout, };

	/**
	 * Created on first use in showAreaPicker and reused afterwards.
	 */
	private SwitchCityHelper areaPicker;
	/**
	 * Set first in onCreate because Session lookups, refreshUserViews and both tasks read it.
	 */
	private SettingsApi userStore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_info);

		userStore = Navigator.getSession(this);

		// close() only finds views and wires listeners; it has to run before any refresh, because
		// refreshUserViews and showAlbumPhotos write into the fields it sets.
		close();

		// The keys must match those written in onSaveInstanceState; a missing key leaves the field
		// null.
		if (savedInstanceState != null) {
			userInfo = savedInstanceState.getParcelable("state_data");
			movementClasses = savedInstanceState
					.getParcelableArrayList("state_listdata2");
		}

		if (userInfo != null) {
			refreshUserViews(userInfo);
			showAlbumPhotos(userInfo.getAlbumPhotos());
		}

		// The session branch below does not call this, so a user read from the session shows tags
		// only after LoadUserTask publishes USER.
		if (userInfo != null) {
			showInterestTags(userInfo);
		}

		User current = Session.getUser(userStore);
		// The session user is used only when nothing was restored; a UserInfo is taken as is and
		// any other User is wrapped in a new UserInfo.
		if (current != null && userInfo == null) {
			if (current instanceof UserInfo) {
				userInfo = (UserInfo) current;
			} else {
				userInfo = new UserInfo(current);
			}

			refreshUserViews(userInfo);
			showAlbumPhotos(userInfo.getAlbumPhotos());
		}

		// Runs even after a restore, so the screen is always refreshed from the server; a null
		// session user makes the task skip the user fetch. From Honeycomb on, the task goes to the
		// ThreadPools executor rather than AsyncTask's default one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new LoadUserTask(current).executeOnExecutor(ThreadPools
					.getExecutor());
		} else {
			new LoadUserTask(current).execute();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Empty data is not written, so a later restore leaves these fields null and onCreate
		// falls back to the session user and reloads the classes.
		if (userInfo != null) {
			outState.putParcelable("state_data", userInfo);
		}
		if (movementClasses != null && !movementClasses.isEmpty()) {
			outState.putParcelableArrayList("state_listdata2",
					(ArrayList<? extends Parcelable>) movementClasses);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Does nothing until a user is loaded; the listener is set on every call, after show(), and
	 * replaces any earlier one.
	 */
	private void showAreaPicker() {
		if (userInfo == null) {
			return;
		}

		if (areaPicker == null) {
			areaPicker = new SwitchCityHelper(this);
		}
		areaPicker.show();

		String[] areaParts = userInfo.getAreaParts();
		// Preselects only when the stored area splits into at least two parts, passing part 0 as
		// province and part 1 as city.
		if (areaParts != null && areaParts.length > 1) {
			areaPicker.setSelection(areaParts[0], areaParts[1]);
		}

		areaPicker
				.setListener(new SwitchCityHelper.CitySelectListener() {
					@Override
					public void onCitySelected(String provinceAreaID,
							String cityAreaID) {
						// The city id is saved only when both ids are present and the province id
						// differs from the stored area string; a pick that matches it saves
						// nothing.
						if (!TextUtils.isEmpty(provinceAreaID)
								&& !TextUtils.isEmpty(cityAreaID)
								&& !provinceAreaID.equals(userInfo.getArea())) {
							saveUserField("area", cityAreaID);
						}
					}
				});
	}

	/**
	 * Runs on the LoadUserTask background thread. It asks for classes of the session city, using
	 * id 0 when no city is stored, and returns null on a failed call or missing data so the caller
	 * publishes nothing.
	 */
	private List<MovementClass> loadMovementClasses() {
		City city = userStore.getCity();
		ApiResult result = ActivityApi.getActivityClasses(this,
				city != null ? city.getId() : 0);
		if (result != null && result.isSuccess()) {
			MovementClassListEntry list = (MovementClassListEntry) result
					.getData();
			if (list != null) {
				return list.getClassList();
			}
		}
		return null;
	}

	/**
	 * Joins interest names with '、', e.g. [Running, Swimming] gives 'Running、Swimming'; both a
	 * null and an empty list end with empty text.
	 */
	private void showInterestTags(UserInfo user) {
		StringBuilder sbtags = new StringBuilder();
		List<String> texts = user.getInterests();
		if (texts != null) {
			for (String tag : texts) {
				if (sbtags.length() > 0) {
					sbtags.append("、");
				}
				sbtags.append(tag);
			}
			hobbyText.setText(sbtags);
		} else {
			hobbyText.setText("");
		}
	}

	/**
	 * Turns the comma-separated class ids in the user's interest into names. For interest '3,7'
	 * with classes 3 Running and 7 Swimming it shows 'Running、Swimming'. Empty classes or an empty
	 * interest clear the text.
	 */
	private void showSelectedHobbies(List<MovementClass> classes) {
		User user = userInfo != null ? userInfo : Session.getUser(userStore);
		if (classes == null || classes.size() <= 0
				|| TextUtils.isEmpty(user.getInterest())) {
			hobbyText.setText("");
			return;
		}

		StringBuilder sb = new StringBuilder();
		String[] classids = user.getInterest().split(",");
		for (int i = 0; i < classids.length; i++) {
			// Each part must be a plain integer; Integer.parseInt throws on anything else, such as
			// ' 7' with a leading space.
			int classid = Integer.parseInt(classids[i]);
			// Names follow the order of the id string, not the class list, and an id with no
			// matching class adds nothing.
			for (MovementClass mc : classes) {
				if (mc.getClassId() == classid) {
					if (sb.length() > 0) {
						sb.append("、");
					}
					sb.append(mc.getClassName());
				}
			}
		}
		hobbyText.setText(sb.toString());
	}

	/**
	 * Finds every view of the layout, registers this activity as click listener and keeps the
	 * right-hand TextView of each item for later refreshes; userIdItem gets no listener.
	 */
	public void close() {
		titleBar = (TopTitleView) findView(R.id.title_bar);
		titleBar.setTopTitleViewClickListener(this);

		portraitView = (ImageView) findView(R.id.iv_portrait);
		portraitView.setOnClickListener(this);

		nicknameItem = (ImageTextItemView) findView(R.id.it_iv_nickname);
		nicknameItem.setOnClickListener(this);

		phoneItem = (ImageTextItemView) findView(R.id.it_iv_phone_number);
		phoneItem.setOnClickListener(this);

		sexItem = (ImageTextItemView) findView(R.id.it_iv_sex);
		sexItem.setOnClickListener(this);

		areaItem = (ImageTextItemView) findView(R.id.it_iv_area);
		areaItem.setOnClickListener(this);

		hobbyItem = (ImageTextItemView) findView(R.id.it_iv_hobby);
		hobbyItem.setOnClickListener(this);

		ImageTextItemView myCard = (ImageTextItemView) findView(R.id.it_iv_mycard);
		myCard.setOnClickListener(this);

		accountItem = (ImageTextItemView) findView(R.id.it_iv_account);
		accountItem.setOnClickListener(this);
		userIdItem = (ImageTextItemView) findView(R.id.it_iv_user_id);

		nicknameText = nicknameItem.getRightTextView();
		phoneNumberText = phoneItem.getRightTextView();
		genderText = sexItem.getRightTextView();
		areaText = areaItem.getRightTextView();
		hobbyText = hobbyItem.getRightTextView();
		accountText = accountItem.getRightTextView();

		introduceItem = (ImageTextItemView) findView(R.id.tv_introduce_myself);
		introduceItem.setOnClickListener(this);

		photoLayout = (LinearLayout) findView(R.id.ll_photo);
		albumMoreText = (TextView) findView(R.id.fl_user_info_album_more_container);
		albumMoreText.setOnClickListener(this);
		addAlbumButton = (ImageView) findView(R.id.iv_add_personal_photo_album);
		addAlbumButton.setOnClickListener(this);

		setPhotoButton = (Button) findView(R.id.setphoto);
		setPhotoButton.setOnClickListener(this);

		backgroundLayout = (FrameLayout) findViewById(R.id.fl_background);
		backgroundLayout.setOnClickListener(this);
		backgroundView = (ImageView) findView(R.id.iv_background);
		ViewGroup.LayoutParams params = backgroundView.getLayoutParams();
		// The cover is two thirds of the screen width high, e.g. 1080 px wide gives 720 px.
		params.height = ToastUtil.getScreenWidth(this) * 2 / 3;
		backgroundView.setLayoutParams(params);
	}

	/**
	 * Empty fields keep the text already shown, so a sparse user does not wipe earlier values;
	 * gender is the exception and always gets a value.
	 */
	private void refreshUserViews(User userInfo) {
		if (!TextUtils.isEmpty(userInfo.getUserName())) {
			nicknameText.setText(userInfo.getUserName());
		}
		// Session phone number first, then the user's own number overrides it when non-empty.
		if (!phoneNumberText.getText().toString()
				.equals(Session.getUserTelnumber(userStore))) {
			phoneNumberText.setText(Session.getUserTelnumber(userStore));
		}
		if (!TextUtils.isEmpty(userInfo.getTelnumber())) {
			phoneNumberText.setText(userInfo.getTelnumber());
		}
		if (!TextUtils.isEmpty(userInfo.getGender())) {
			// Only 'female' or '女' show female; any other value, or none, shows male.
			if (userInfo.getGender().equals("female")
					|| userInfo.getGender().equals("女")) {
				genderText.setText(getString(R.string.female));
			} else {
				genderText.setText(getString(R.string.male));
			}
		} else {
			genderText.setText(getString(R.string.male));
		}
		if (!TextUtils.isEmpty(userInfo.getArea())) {
			areaText.setText(userInfo.getArea());
		}
		if (!TextUtils.isEmpty(userInfo.getBindingHint(this))) {
			accountText.setText(userInfo.getBindingHint(this));
		}
		if (!TextUtils.isEmpty(userInfo.getMeData())) {
			introduceItem.setText(userInfo.getMeData());
		}

		// The portrait and cover are redrawn on every call, even when other fields are empty.
		ImageDisplayHelper.displayCirclePortrait(this, portraitView,
				userInfo.getUserIconUrl());
		loadBackground(userInfo.getUserBgUrl());
	}

	private void loadBackground(String url) {
		ImageDisplayHelper.displayCoverWithListener(this, backgroundView, url,
				null);
	}

	/**
	 * A null list hides every slot and the more link. Otherwise it sizes the add button and slots
	 * as squares, then shows the first four photos by their small URLs.
	 */
	private void showAlbumPhotos(List<AlbumPhoto> photos) {
		if (photos == null) {
			albumMoreText.setVisibility(View.INVISIBLE);
			for (int i = 0; i < PHOTO_SLOT_IDS.length; i++) {
				findViewById(PHOTO_SLOT_IDS[i]).setVisibility(View.INVISIBLE);
			}
		} else {
			final int photoSize;
			// Five equal squares fit the width after 48 dp of margins: at 1080 px wide, if 48 dp
			// is 144 px, each square is (1080 - 144) / 5 = 187 px, and the row is 187 px plus 20
			// dp high.
			photoSize = (ToastUtil.getScreenWidth(this) - ToastUtil.dipToPx(
					this, 48)) / 5;
			LinearLayout.LayoutParams photoParams = new LinearLayout.LayoutParams(
					photoSize, photoSize);

			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) photoLayout
					.getLayoutParams();
			params.height = photoSize + ToastUtil.dipToPx(this, 20);
			photoLayout.setLayoutParams(params);

			findViewById(PHOTO_CLICK_IDS[0]).setLayoutParams(photoParams);
			// Slots 1 to 3 get sized and clickable; the last entry is only sized.
			for (int i = 1; i < PHOTO_CLICK_IDS.length; i++) {
				View v = findViewById(PHOTO_CLICK_IDS[i]);
				v.setLayoutParams(photoParams);
				if (i < PHOTO_CLICK_IDS.length - 1) {
					v.setOnClickListener(this);
				}
			}

			// All slots are hidden first, so a shorter list than before leaves no stale photo
			// visible.
			for (int i = 0; i < PHOTO_SLOT_IDS.length; i++) {
				findViewById(PHOTO_SLOT_IDS[i]).setVisibility(View.INVISIBLE);
			}

			for (int i = 0; i < photos.size() && i < PHOTO_SLOT_IDS.length; i++) {
				View v = findViewById(PHOTO_SLOT_IDS[i]);
				v.setVisibility(View.VISIBLE);

				ImageView imageView = (ImageView) v.findViewById(R.id.iv_icon);
				AlbumPhoto photo = photos.get(i);
				ImageDisplayHelper.displayAlbumImage(this, imageView,
						photo.getPhotoUrlSmall(), null);
			}

			// With four slots, a fifth photo means there are more to see: 3 photos show three
			// slots and no link, 6 photos show all four slots and the link.
			if (photos.size() >= 5) {
				albumMoreText.setVisibility(View.VISIBLE);
			} else {
				albumMoreText.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();

		// Every tap is ignored until a user is loaded, because each branch reads userInfo.
		if (userInfo == null) {
			return;
		}
		if (id == R.id.iv_portrait) {
			SelectPictureActivity.startSetPortrait(this,
					REQUEST_PHOTO);
		} else if (id == R.id.it_iv_nickname) {
			Intent intent = new Intent(this, EditNameOrIntroduceActivity.class);
			intent.putExtra("EXTRA_IS_MULTI", 1);
			intent.putExtra("PAGE_SHOW_CONTENT", userInfo.getUserName());
			startActivityForResult(intent, UPDATE_NICK_NAME);
		} else if (id == R.id.it_iv_phone_number) {
			// Offers one item, bind when the user has no number and change otherwise; the listener
			// repeats the same check so bt_one opens the matching screen.
			ActionSheet actionSheet = new ActionSheet(this);
			actionSheet.setListener(new ActionSheet.ActionSheetListener() {
				@Override
				public void onActionClick(View view) {
					int id = view.getId();
					if (id == R.id.bt_one) {
						if (TextUtils.isEmpty(userInfo.getTelnumber())) {
							RegisterBindActivity.startForResultWithUser(
									PersonalInfoSetActivity.this, userInfo,
									REQUEST_BIND_PHONE);
						} else {
							Intent intent = new Intent(
									PersonalInfoSetActivity.this,
									RegisterActivity.class);
							intent.putExtra("EXTRA_TYPE", 2);
							startActivityForResult(intent,
									REQUEST_REGISTER_NUM);
						}
					}
				}
			});
			if (TextUtils.isEmpty(userInfo.getTelnumber())) {
				actionSheet.addItem(getString(R.string.bt_bind_number));
			} else {
				actionSheet.addItem(getString(R.string.bt_change_number));
			}
		} else if (id == R.id.it_iv_sex) {
			ActionSheet actionSheet = new ActionSheet(this);
			actionSheet.setListener(new ActionSheet.ActionSheetListener() {
				@Override
				public void onActionClick(View view) {
					final int id = view.getId();
					// A tap on neither button leaves newGender null, and that null is still passed
					// to saveUserField.
					String newGender = null;
					if (id == R.id.bt_one) {
						newGender = "男";
						genderText.setText(getString(R.string.male));
					} else if (id == R.id.bt_two) {
						newGender = "女";
						genderText.setText(getString(R.string.female));
					}
					saveUserField("gender", newGender);
				}
			});
			actionSheet.addItems(getString(R.string.male),
					getString(R.string.female));
		} else if (id == R.id.it_iv_area) {
			showAreaPicker();
		} else if (id == R.id.it_iv_hobby) {
			// The current interest id string is passed so the picker can preselect; the result
			// comes back under REQUEST_HOBBY.
			MovementClassActivity.launchInterest(self, getString(R.string.select_hobby_title), userInfo.getInterest(), REQUEST_HOBBY, false);
		} else if (id == R.id.it_iv_mycard) {
			BarCodeCardActivity.start(self);
		} else if (id == R.id.it_iv_account) {
			Intent intent = new Intent(this, SetAccountNumberActivity.class);
			startActivityForResult(intent, REQUEST_SET_NICK);
		} else if (id == R.id.tv_introduce_myself) {
			Intent intent = new Intent(this, EditNameOrIntroduceActivity.class);
			intent.putExtra("EXTRA_IS_MULTI", 2);
			intent.putExtra("PAGE_SHOW_CONTENT", userInfo.getMeData());
			startActivityForResult(intent, UPDATE_INTRODUCT_DATA);
		} else if (id == R.id.iv_add_personal_photo_album) {
			// Adding photos needs an album id; without one the tap does nothing.
			if (!TextUtils.isEmpty(userInfo.getAlbumId())) {
				SelectPictureActivity.startSelectPicture(this,
						REQUEST_PERSONAL_PHOTO);
			}
		} else if (id == R.id.setphoto) {
			// The button and the cover area open the same cover picker, and both results arrive as
			// REQUEST_SET_COVER.
			SelectPictureActivity.startSetCoverForResult(this,
					REQUEST_SET_COVER);
		} else if (id == R.id.fl_background) {
			SelectPictureActivity.startSetCoverForResult(this,
					REQUEST_SET_COVER);
		} else if (id == R.id.fl_user_info_album_more_container) {
			// Opens the full album only when an album id exists; coming back reloads the user.
			if (!TextUtils.isEmpty(userInfo.getAlbumId())) {
				Intent intent = new Intent(this, UserAlbumActivity.class);
				intent.putExtra("cloudconstant_id", userInfo.getAlbumId());
				startActivityForResult(intent, REQUEST_PRIVATE_ALBUM);
			}
		} else {
			// The first clickable slot is the add button, so photo indices are shifted by one
			int ordinal = 0;
			// An id not found in the table leaves ordinal at 0, so the browser opens at the first
			// photo.
			for (int i = 0; i < PHOTO_CLICK_IDS.length; i++) {
				if (id == PHOTO_CLICK_IDS[i]) {
					ordinal = i - 1;
					break;
				}
			}
			PhotoBrowseActivity.startAlbum(this, userInfo.getAlbumPhotos(),
					ordinal, userInfo.getAlbumId(), userInfo.getUserId(), true,
					REQUEST_PRIVATE_PHOTO);
		}
	}

	@Override
	public void onTopTitleClick(TopTitleView titleBar, View view, int action) {
		// Action 0 is the back action and 1 opens the public profile view.
		if (action == TopTitleView.ACTION_LEFT) {
			// Right action passes the current userInfo to the public profile screen.
			finish();
		} else if (action == TopTitleView.ACTION_RIGHT) {
			Navigator.startUserInfoWithUser(this, userInfo);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored for every request code.
		if (resultCode == RESULT_OK) {
			if (requestCode == UPDATE_NICK_NAME) {
				// Shows the new name at once, then uploads it; the server copy later replaces the
				// views.
				String name = data.getStringExtra("constant_name");
				nicknameText.setText(name);
				saveUserField("userName", name);
			} else if (requestCode == REQUEST_REGISTER_NUM) {
				// Both phone flows only show the returned number; nothing is saved from this
				// screen.
				String number = data.getStringExtra("constant_key");

				phoneItem.setRightText(number);
			} else if (requestCode == REQUEST_BIND_PHONE) {
				String number = data.getStringExtra("constant_key");

				phoneItem.setRightText(number);
			} else if (requestCode == UPDATE_INTRODUCT_DATA) {
				String text = data.getStringExtra("constant_name");
				introduceItem.setText(text);
				saveUserField("meData", text);
			} else if (requestCode == REQUEST_PHOTO) {
				// An empty or missing path saves nothing.
				if (data == null) {
					return;
				}

				String path = data
						.getStringExtra("constant_picture");
				if (!TextUtils.isEmpty(path)) {
					saveUserField("portrait", path);
				}
			} else if (requestCode == REQUEST_HOBBY) {
				// Builds two parallel lists from the picked classes: ids joined with ',' are saved
				// and names joined with '、' are shown, e.g. classes 3 and 7 save '3,7'. No
				// selection saves an empty string.
				@SuppressWarnings("unchecked")
				List<MovementClass> tags = data
						.getParcelableArrayListExtra("EXTRA_MOVEMENT_LIST");
				StringBuilder classIdBuilder = new StringBuilder();
				StringBuilder classNameBuilder = new StringBuilder();
				if (tags != null && !tags.isEmpty()) {
					for (MovementClass tag : tags) {
						if (classIdBuilder.length() > 0) {
							classIdBuilder.append(",");
						}
						classIdBuilder.append(tag.getClassId());
						if (classNameBuilder.length() > 0) {
							classNameBuilder.append("、");
						}
						classNameBuilder.append(tag.getClassName());
					}
				}
				hobbyText.setText(classNameBuilder.toString());
				// Set locally before the save so a new picker launch preselects the new choice
				// even if the upload is still running.
				userInfo.setInterest(classIdBuilder.toString());
				saveUserField("interest", classIdBuilder.toString());
			} else if (requestCode == REQUEST_SET_COVER) {
				if (data == null) {
					return;
				}

				String pictureUrl = data
						.getStringExtra("constant_picture");
				// The local picture path is passed on; the task uploads that file and shows it as
				// the cover.
				saveUserField("background", pictureUrl);
			} else if (requestCode == REQUEST_PERSONAL_PHOTO) {
				if (data == null) {
					return;
				}

				// Several paths can come back; they are uploaded one after another in a single
				// task.
				ArrayList<String> urls = data
						.getStringArrayListExtra("constant_picture");
				if (urls != null) {
					uploadAlbumPhotos(urls);
				}
			} else if (requestCode == REQUEST_PRIVATE_ALBUM) {
				// The album screen may have added or removed photos, so the whole user is loaded
				// again.
				User user = Session.getUser(userStore);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					new LoadUserTask(user).executeOnExecutor(ThreadPools
							.getExecutor());
				} else {
					new LoadUserTask(user).execute();
				}
			} else if (requestCode == REQUEST_SET_NICK) {
				// Only the account hint is refreshed, from the session user.
				User user = Session.getUser(userStore);
				accountText.setText(user.getBindingHint(this));
			} else if (requestCode == REQUEST_PRIVATE_PHOTO) {
				// Removes every photo whose id, as a string, matches an id returned by the
				// browser, and redraws after each removal; ids with no match are skipped.
				List<AlbumPhoto> photos = userInfo.getAlbumPhotos();
				if (data != null && resultCode == RESULT_OK) {
					ArrayList<String> ids = data
							.getStringArrayListExtra("constant_data");
					if (ids != null && !ids.isEmpty()) {
						for (String strid : ids) {
							AlbumPhoto match = null;
							for (AlbumPhoto photo : photos) {
								if (String.valueOf(photo.getPhotoId()).equals(
										strid)) {
									match = photo;
									break;
								}
							}
							if (match != null) {
								photos.remove(match);
								showAlbumPhotos(photos);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Uploads one profile field in the background; the key is the field name sent to the server,
	 * or one of 'background' and 'portrait', which upload files instead.
	 */
	private void saveUserField(String key, String value) {
		if (userInfo == null) {
			return;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new UpdateUserTask(userInfo, key, value)
					.executeOnExecutor(ThreadPools.getExecutor());
		} else {
			new UpdateUserTask(userInfo, key, value).execute();
		}
	}

	private void uploadAlbumPhotos(List<String> paths) {
		if (userInfo == null) {
			return;
		}

		// "startActivity" is the action key the update task uses for album uploads
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new UpdateUserTask(userInfo, "startActivity", paths)
					.executeOnExecutor(ThreadPools.getExecutor());
		} else {
			new UpdateUserTask(userInfo, "startActivity", paths).execute();
		}
	}

	/**
	 * Loads hobby classes and a fresh user off the UI thread and hands each result to
	 * onProgressUpdate tagged by a type string.
	 */
	private class LoadUserTask extends AsyncTask<Void, Object, ApiResult> {
		private final User user;

		public LoadUserTask(User user) {
			this.user = user;
		}

		@Override
		protected ApiResult doInBackground(Void... args) {
			return loadUserData(args);
		}

		protected ApiResult loadUserData(Void... args) {
			// Cached classes are published first so hobby data is ready before any network call;
			// movementClasses is also set here on the background thread.
			if (movementClasses == null) {
				List<MovementClass> cachedMovements = MovementDao
						.listMovementClasses(PersonalInfoSetActivity.this);
				if (cachedMovements != null && !cachedMovements.isEmpty()) {
					movementClasses = cachedMovements;
					publishProgress("MOVEMENTCLASS", cachedMovements);
				}
			}

			ApiResult userResult = user == null ? null : AccountApi.getUserInfo(
					PersonalInfoSetActivity.this, user.getUserId(),
					user.getUserId());
			if (userResult != null && userResult.isSuccess()) {
				UserInfo userInfo = (UserInfo) userResult.getData();
				// The fresh user is written to the database and the session before the UI sees it.
				UserDao.updateUser(PersonalInfoSetActivity.this, userInfo);
				Session.updateUser(userStore, userInfo.toUser());
				publishProgress("USER", userInfo);
			}

			ApiResult photosResult = null;
			if (false) {
				photosResult = AlbumApi.getAlbumPhotos(
						PersonalInfoSetActivity.this, null, 1, 5);
				if (photosResult != null && photosResult.isSuccess()) {
					publishProgress("ALBUM", userResult.getData());
				}
			}

			// Server classes are asked for only when the cache gave none.
			if (movementClasses == null) {
				List<MovementClass> loadedClasses = loadMovementClasses();
				if (loadedClasses != null) {
					publishProgress("MOVEMENTCLASS", loadedClasses);
				}
			}

			// The result is not used further, since the task has no onPostExecute.
			return userResult;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onProgressUpdate(Object... params) {
			super.onProgressUpdate(params);
			Object type = params[0];
			Object data = params[1];
			if ("USER".equals(type)) {
				UserInfo userInfo = (UserInfo) data;
				PersonalInfoSetActivity.this.userInfo = userInfo;

				refreshUserViews(userInfo);
				showInterestTags(userInfo);

				showAlbumPhotos(userInfo.getAlbumPhotos());
			} else if ("MOVEMENTCLASS".equals(type)) {
				movementClasses = (List<MovementClass>) data;
			} else {
				List<AlbumPhoto> photos = (List<AlbumPhoto>) data;
				showAlbumPhotos(photos);
			}
		}
	}

	/**
	 * Runs one profile change: a single value for field updates, cover and portrait, or a list of
	 * paths for album uploads. Progress updates redraw parts of the screen and onPostExecute shows
	 * a toast on failure.
	 */
	private class UpdateUserTask extends BaseTask<Void, Object, ApiResult> {
		private final User user;
		private final String action;
		private final String value;
		private final List<String> values;

		public UpdateUserTask(User user, String action, String value) {
			super(PersonalInfoSetActivity.this);
			this.action = action;
			this.user = user;
			this.value = value;
			this.values = null;
		}

		public UpdateUserTask(User user, String action, List<String> values) {
			super(PersonalInfoSetActivity.this);
			this.action = action;
			this.user = user;
			this.value = null;
			this.values = values;
		}

		@Override
		protected ApiResult doInBackground(Void... args) {
			return runUpdate(args);
		}

		/**
		 * The action is compared by reference; every caller passes a string literal, and identical
		 * literals are the same interned object, so the branches match them.
		 */
		protected ApiResult runUpdate(Void... args) {
			ApiResult result = null;
			// Uploads the cover file, stores the returned URL in the session user and publishes
			// the response together with the local path.
			if (action == "background") {
				result = AccountApi.uploadUserBackground(
						PersonalInfoSetActivity.this, user.getUserId(),
						new File(value));
				if (result != null && result.isSuccess()) {
					UserBackground ub = (UserBackground) result.getData();
					User current = Session.getUser(userStore);
					if (current != null) {
						current.setUserBgUrl(ub.getBgUrl());
					}
					publishProgress(ub, value);
				}
			} else if (action == "portrait") {
				// On success the new icon URLs go into both userInfo and the session user from
				// this background thread, then userInfo is published so only the portrait is
				// redrawn.
				File file = new File(value);
				result = AccountApi.uploadUserIcon(
						PersonalInfoSetActivity.this, user.getUserId(), file);
				if (result != null && result.isSuccess()) {
					UserPortrait portrait = (UserPortrait) result.getData();
					userInfo.setUserIconUrlSmall(portrait.getSmallIconUrl());
					userInfo.setUserIconUrl(portrait.getIconUrl());

					User current = Session.getUser(userStore);
					if (current != null) {
						current.setUserIconUrlSmall(portrait.getSmallIconUrl());
						current.setUserIconUrl(portrait.getIconUrl());
					}

					publishProgress(userInfo);
				}
			} else {
				if (action == "startActivity") {
					// Each picture is compressed first; if compression throws or gives no path,
					// the original file is uploaded instead.
					for (String path : values) {
						String saveFilePath = null;
						try {
							saveFilePath = BitmapUtils.compressImage(
									PersonalInfoSetActivity.this, path);
						} catch (Throwable tr) {
							tr.printStackTrace();
						}

						if (saveFilePath == null) {
							saveFilePath = path;
						}
						ApiResult r = AlbumApi.uploadAlbumPhoto(
								PersonalInfoSetActivity.this, user.getUserId(),
								user.getAlbumId(), null, 0, null, null, new File(
										saveFilePath));
						// Keep the first result, but prefer any successful upload
						if (result == null) {
							result = r;
						}
						if (r != null && r.isSuccess()) {
							result = r;
						}
					}
				} else {
					// Any other action is sent as a plain field name with its value.
					result = AccountApi.updateUserField(
							PersonalInfoSetActivity.this, user.getUserId(), action,
							value);
				}
				// After a successful upload or field update the action is published, then the user
				// is fetched again so the views show the server's values.
				if (result != null && result.isSuccess()) {
					publishProgress(action);
					ApiResult refreshResult = AccountApi.getUserInfo(
							PersonalInfoSetActivity.this, user.getUserId(),
							user.getUserId());
					if (refreshResult != null && refreshResult.isSuccess()) {
						UserInfo userInfo = (UserInfo) refreshResult.getData();
						Session.updateUser(userStore, userInfo.toUser());
						// The refreshed user is published before the database write;
						// publishProgress only queues the UI update, so the write does not wait
						// for it.
						publishProgress(userInfo);
						UserDao.updateUser(PersonalInfoSetActivity.this, userInfo);
					}
				}
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(Object... progress) {
			super.onProgressUpdate(progress);
			Object update = progress[0];
			// Receiving the action itself means a field update succeeded, and only 'area' acts on
			// it, showing the saved value, the city id, until the refreshed user redraws the area.
			if (update == action) {
				if (action.equals("area")) {
					areaText.setText(value);
					userInfo.setArea(value);
				}
			} else if (update instanceof UserBackground) {
				UserBackground ub = (UserBackground) update;
				// The cover is drawn from the local file path passed with the response, not from
				// the returned URL.
				String value = (String) progress[1];
				loadBackground(value);
			} else if (update instanceof UserInfo) {
				UserInfo userInfo = (UserInfo) update;
				PersonalInfoSetActivity.this.userInfo = userInfo;
				// A portrait change redraws only the portrait; any other change redraws all fields
				// and the album row.
				if (action == "portrait") {
					ImageDisplayHelper.displayCirclePortrait(
							PersonalInfoSetActivity.this, portraitView,
							userInfo.getUserIconUrl());
				} else {
					refreshUserViews(userInfo);
					showAlbumPhotos(userInfo.getAlbumPhotos());
				}
			}
		}

		/**
		 * Success stays silent; on failure the server message is shown, or operation_fail when the
		 * result or its message is null.
		 */
		protected void showUpdateError(ApiResult result) {
			super.onPostExecute(result);
			if (result == null || !result.isSuccess()) {
				if (result != null && result.getMessage() != null) {
					ToastUtil.showToast(PersonalInfoSetActivity.this,
							result.getMessage());
				} else {
					ToastUtil.showToast(PersonalInfoSetActivity.this,
							R.string.operation_fail);
				}
			}
		}

		@Override
		protected void onPostExecute(ApiResult result) {
			showUpdateError(result);
		}
	}
}
