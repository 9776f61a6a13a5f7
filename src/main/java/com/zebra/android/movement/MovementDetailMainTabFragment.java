/*
 * Displays one movement and lets the user act on it. It binds the theme, time, place, publisher,
 * gallery, sign-up portraits, album thumbnails, circle card and description or intro web page into
 * ButterKnife-bound views, and shows related movements of the same class in a horizontal
 * RecyclerView. The data shown comes from getCurrentMovement, which picks movementInfo first, then
 * cloudMovement, then the argument movement; these, the related list and circleInfo are kept
 * across recreation through the saved-state Bundle. onCreate reads the arguments and may start the
 * related-list AsyncTask and a circle fetch, and onCreateView binds the views and then the current
 * movement. Preview mode blocks profile, sign-up, album and circle navigation.
 */
package com.zebra.android.movement;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.jude.rollviewpager.OnItemClickListener;
import com.jude.rollviewpager.RollPagerView;
import com.zebra.android.bo.AlbumPhoto;
import com.zebra.android.bo.CircleInfo;
import com.zebra.android.bo.City;
import com.zebra.android.bo.DelimitedRecord;
import com.zebra.android.bo.Movement;
import com.zebra.android.bo.MovementInfo;
import com.zebra.android.bo.MovementPageListEntry;
import com.zebra.android.bo.MovementSignUpUser;
import com.zebra.android.bo.User;
import com.zebra.android.circle.CircleActivity;
import com.zebra.android.ui.ShowLocationActivity;
import com.zebra.android.ui.base.CommonFragment;
import com.zebra.android.ui.photo.PhotoBrowseActivity;
import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.android.util.MatchTextFormatter;
import com.zebra.android.util.ServerConfig;
import com.zebra.android.view.SlideDetailsLayout;
import com.zebra.paoyou.R;
import app.api.ActivityApi;
import app.data.session.AccountFlow;
import app.data.session.CircleActions;
import app.data.session.Navigator;
import app.data.session.Session;
import app.http.ApiResult;
import app.settings.SettingsApi;
import app.concurrent.ThreadPools;
import app.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as the SlideDetailsLayout listener in onCreateView, and its onRefresh asks the
 * hosting MovementActivity to reload.
 */
public class MovementDetailMainTabFragment extends CommonFragment implements
		SwipeRefreshLayout.OnRefreshListener, SlideDetailsLayout.OnSlideDetailsListener {

	private static final String TAG = "MovementDetailMainTabFragment";

	@BindView(R.id.rl_movement_host)
	View rl_movement_host;

	@BindView(R.id.iv_publisher)
	View iv_publisher;

	@BindView(R.id.rl_circle)
	View rl_circle;

	@BindView(R.id.rl_circle_top)
	View rl_circle_top;

	@BindView(R.id.tv_circle_name)
	TextView tv_circle_name;

	@BindView(R.id.tv_circle_number)
	TextView tv_circle_number;

	@BindView(R.id.tv_circle_des)
	TextView tv_circle_des;

	@BindView(R.id.btn_contact)
	Button btn_contact;

	@BindView(R.id.ll_detail)
	View ll_detail;

	@BindView(R.id.ll_movement)
	View ll_movement;

	@BindView(R.id.tv_date)
	TextView tv_date;

	@BindView(R.id.tv_subject)
	TextView tv_subject;

	@BindView(R.id.iv_right)
	ImageView iv_right;

	@BindView(R.id.tv_location)
	TextView tv_location;

	@BindView(R.id.tv_location_detailed)
	TextView tv_location_detailed;

	@BindView(R.id.tv_publisher_des)
	TextView tv_publisher_des;

	@BindView(R.id.tv_publisher_name)
	TextView tv_publisher_name;

	@BindView(R.id.tv_end_date)
	TextView tv_end_date;

	@BindView(R.id.ll_photo)
	LinearLayout ll_photo;

	@BindView(R.id.ll_photo_none)
	LinearLayout ll_photo_none;

	@BindView(R.id.tv_sign)
	TextView tv_sign;

	@BindView(R.id.tv_sign_number)
	TextView tv_sign_number;

	@BindView(R.id.ll_sign_portrait)
	LinearLayout ll_sign_portrait;

	@BindView(R.id.tv_portrait_signup_number)
	TextView portrait_signUpNumber;

	@BindView(R.id.tv_album_tip)
	TextView tv_album_tip;

	@BindView(R.id.tv_album_more)
	TextView tv_album_more;

	@BindView(R.id.rl_album)
	RelativeLayout rl_album;

	@BindView(R.id.rl_joined)
	RelativeLayout rl_joined;

	@BindView(R.id.sv_switch)
	SlideDetailsLayout sv_switch;

	@BindView(R.id.recyclerview)
	RecyclerView mRecyclerViewMovement;

	@BindView(R.id.listview)
	ListView mListDescPics;

	@BindView(R.id.ll_gallery_view)
	RollPagerView mRollPagerView;

	@BindView(R.id.tv_type)
	TextView tv_type;

	/**
	 * Created in onCreateView and refilled by bindGallery; the RollPagerView click handler reads
	 * its URL list to open the photo browser.
	 */
	private MovementImagePagerAdapter mGalleryAdapter;

	/**
	 * The circle portrait sits inside an included layout, so onCreateView finds it in two steps;
	 * bindMovement, bindCircleInfo and showCircleInfo all draw into it.
	 */
	private ImageView mIv_CirclePortrait;

	/**
	 * Comes only from the arguments and is not written to saved state. It supplies the activity id
	 * for fetchMovement and for filtering the related list, and its class id decides whether
	 * showMovement and showMovementInfo start the related-list load.
	 */
	private Movement movement;
	/**
	 * Set from the preview arguments, from saved state or by the circle fetch callback. When
	 * present it takes priority over the movement's own circle fields, both in bindMovement and in
	 * the circle click.
	 */
	private CircleInfo circleInfo;
	/**
	 * Callback handed to CircleActions.loadCircle; it is created only in preview mode when the
	 * movement has a circle id.
	 */
	private CircleActions.CircleFetchCallback circleListener;

	/**
	 * Replaced by showMovement; it is the second choice in getCurrentMovement.
	 */
	private Movement cloudMovement;

	/**
	 * Top choice in getCurrentMovement. It is set from the arguments, from saved state, by
	 * showMovementInfo, and by fetchMovement on a pool thread.
	 */
	private MovementInfo movementInfo;

	private boolean isPreview;

	/**
	 * Settings handle obtained from Navigator in onCreate; it is passed to the static Session
	 * helpers for login state, user id, city and location.
	 */
	private SettingsApi session;

	/**
	 * Request codes. requestAlbum is passed to MovementAlbumActivity and handled in
	 * onActivityResult; requestMore is passed to MovementListActivity.
	 */
	private final int requestAlbum = 11;
	private final int requestMore = 18;

	/**
	 * Non-null while a related-list task is running. startLoadTask ignores new requests until
	 * handleLoadResult clears it.
	 */
	private MovementPageLoadTask loadTask;
	private MovementListAdapter movementAdapter;
	/**
	 * Final list that movementAdapter holds by reference. Restores and new pages therefore clear
	 * and refill it in place and then notify the adapter, instead of assigning a new list.
	 */
	private final List<Movement> movementList = new ArrayList<Movement>();

	/**
	 * Created lazily by bindDescription(…, true) or addIntroHeader. Once it is non-null, the
	 * description header has been added to mListDescPics, so the header is added only once.
	 */
	private MovementImageAdapter descAdapter;

	/**
	 * These views live in the description header and stay null until descAdapter has been created.
	 */
	private WebView webView;
	private ProgressBar progressBar;
	/**
	 * Base server URL followed by R.string.movement_detail_intro_url formatted with the activity
	 * id.
	 */
	private String introUrl;
	private View llMovementDesTitle;
	private TextView tvMovementDes;

	/**
	 * Expects the clicked view to carry a MovementSignUpUser tag under the key R.id.iv_portrait.
	 * If not logged in, it prompts for login instead of opening that user's profile.
	 */
	private final View.OnClickListener signUpPortraitClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (!Session.isLoggedIn(session)) {
				AccountFlow.promptLogin(getActivity());
			} else {
				MovementSignUpUser signUpUser = (MovementSignUpUser) view
						.getTag(R.id.iv_portrait);
				Navigator.openUserProfile(getActivity(), session,
						signUpUser.getUserId(), signUpUser.getName());
			}
		}
	};

	/**
	 * Order matters here. Arguments are read first, then saved state overwrites cloudMovement,
	 * movementInfo and circleInfo, so data received after creation wins after a recreation.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		session = Navigator.getSession(getActivity());
		if (getArguments() != null) {
			movement = getArguments().getParcelable("constant_data");
			isPreview = getArguments().getBoolean("EXTRA_IS_PREVIEW", false);
			cloudMovement = getArguments().getParcelable("cloudconstant_data");
			
			movementInfo = getArguments().getParcelable("cloudconstant_listdata");
			
			if (isPreview) {
				circleInfo = getArguments().getParcelable(
						"cloudconstant_circleInfo");
			}		
		}
		
		if (savedInstanceState != null)
		{
			cloudMovement = savedInstanceState.getParcelable("state_data");
			movementInfo = savedInstanceState.getParcelable("state_data1");	
			List<Movement> list1 = savedInstanceState.getParcelableArrayList("state_listdata");
			// Added into the final list rather than assigned, because the adapter shares that list
			// instance.
			if(list1!=null&&list1.isEmpty() == false)
				movementList.addAll(list1);			
			circleInfo = savedInstanceState.getParcelable("state_data2");
		}

		// The related list is requested only on first creation of a non-preview movement with an
		// activity id. After recreation the restored list is shown instead. A class id of 0 or
		// below skips the request here, and showMovement or showMovementInfo load it later once
		// real data arrives.
		if (savedInstanceState == null
				&& !TextUtils.isEmpty(movement.getActivityId()) && !isPreview) {
			Movement movement = getCurrentMovement();
			if (movement.getActivityClassId() > 0) {
				loadMovementPage(movement.getActivityClassId());

			}
		}

		// In preview, circle details are fetched only when the movement names a circle. A
		// successful non-null result is stored, so it survives in saved state, and is bound into
		// the card.
		if (isPreview && savedInstanceState == null
				&& !TextUtils.isEmpty(movement.getCircleId())) {
			circleListener = new CircleActions.CircleFetchCallback() {
				@Override
				public void onCircleFetched(boolean isSuccess,
						String circleId, CircleInfo result) {
					if (isSuccess && result != null) {
						circleInfo = result;
						bindCircleInfo(circleInfo);
					}
				}
			};
			CircleActions.loadCircle(getActivity(), session, movement.getCircleId(),
					circleListener);
		}
	}

	/**
	 * Example: if showMovement has set cloudMovement but movementInfo is still null, cloudMovement
	 * is returned. Once fetchMovement or showMovementInfo sets movementInfo, its embedded movement
	 * wins.
	 */
	private Movement getCurrentMovement() {
		if (movementInfo != null)
			return movementInfo.getMovement();
		else {
			return cloudMovement != null ? cloudMovement : movement;
		}

	}

	/**
	 * Only non-null or non-empty values are written, so missing keys read back as null and the
	 * null checks in onCreate skip them. The cast holds because movementList is created as an
	 * ArrayList.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (cloudMovement != null)
			outState.putParcelable("state_data", cloudMovement);
		if(movementInfo!=null)
			outState.putParcelable("state_data1", movementInfo);
		if(movementList.isEmpty() == false)
			outState.putParcelableArrayList("state_listdata", (ArrayList<? extends Parcelable>) movementList);
		if(circleInfo!=null)
			outState.putParcelable("state_data2", circleInfo);
	}

	/**
	 * The views must be bound before bindMovement runs, so the current movement is bound only at
	 * the end of this method, after the adapters and listeners are in place.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_movement_detail, null);
		ButterKnife.bind(this, view);

		sv_switch.setOnSlideDetailsListener(this);
		// Display height in pixels minus ToastUtil.dpToPx of 122 (470 − 348); the detail section
		// is kept at least this tall.
		int miniHeight = getActivity().getWindowManager().getDefaultDisplay()
				.getHeight()
				- ToastUtil.dpToPx(getActivity(), 470 - 348);
		ll_detail.setMinimumHeight(miniHeight);

		mIv_CirclePortrait = (ImageView) view.findViewById(R.id.iv_circle_portrait)
				.findViewById(R.id.iv_icon);

		mRecyclerViewMovement.setHasFixedSize(true);
		LinearLayoutManager layoutManager = new LinearLayoutManager(
				getActivity());
		// Horizontal layout so related movements scroll sideways in one row.
		layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL); // 设置为横向滚动
		mRecyclerViewMovement.setLayoutManager(layoutManager);

		// 轮播图加载
		mGalleryAdapter = new MovementImagePagerAdapter(getActivity(),
				mRollPagerView);
		mRollPagerView.setAdapter(mGalleryAdapter);
		// A tap opens PhotoBrowseActivity with every gallery URL, starting at the tapped position.
		mRollPagerView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(final int position) {
				String url = mGalleryAdapter.getUrl(position);
				PhotoBrowseActivity.startWithUrls(getActivity(),
						mGalleryAdapter.getUrls(), position);
			}
		});

		// 活动表加载
		refreshMovementList();

		// refreshMovementList runs just before this line so that a list restored in onCreate is
		// shown as soon as the views exist.
		bindMovement(getCurrentMovement());

		return view;
	}

	@Override
	public void onDestroyView() {		
        super.onDestroyView();
	}

	@Override
	public void onDestroy() {		
		super.onDestroy();
	}

	/**
	 * Only RESULT_OK results are handled. For the album, the returned photo list redraws the
	 * thumbnails at once, and the movement is then fetched again on a pool thread.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		if (requestCode == requestAlbum) {

			List<AlbumPhoto> cloudAlbumPhotoList = data != null ? data
					.getParcelableArrayListExtra("constant_data")
					: null;
			if (!isPreview) {				
				bindAlbum(cloudAlbumPhotoList);
				
				// fetchMovement makes a blocking network call, so it runs off the main thread. It
				// only stores movementInfo and does not touch any view.
				ThreadPools.execute(new Runnable() {
					@Override
					public void run() {
						fetchMovement();
					}
				});
			}
		} else if (requestCode == requestMore) {
			Movement movement = (Movement) data
					.getParcelableExtra("constant_data");
		}
	}

	/**
	 * ll_pull_up is handled before the movement is read. Most other branches require login and are
	 * disabled in preview.
	 */
	@OnClick({ R.id.ll_pull_up, R.id.iv_publisher, R.id.rl_circle,
			R.id.rl_joined, R.id.ll_sign_portrait, R.id.rl_album,
			R.id.ll_photo, R.id.ll_photo_none, R.id.tv_location,
			R.id.tv_location_detailed, R.id.tv_more, R.id.btn_contact })
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.ll_pull_up) {
			sv_switch.pullUp(true);
			return;
		}
		final Movement movement = getCurrentMovement();
		if (viewId == R.id.iv_publisher) {
			if (!Session.isLoggedIn(session)) {
				AccountFlow.promptLogin(getActivity());
				return;
			}
			// In preview the publisher tap only checks login and opens nothing.
			if (!isPreview) {
				Navigator.openUserProfile(getActivity(), session,
						movement.getPublisherUserId(),
						movement.getPublisherName());
			}
		} else if (viewId == R.id.tv_location
				|| viewId == R.id.tv_location_detailed) {
			// The map screen receives only the movement's coordinates.
			ShowLocationActivity.start(getActivity(), movement.getLatitude(),
					movement.getLongitude());
		} else if (viewId == R.id.rl_joined
				|| viewId == R.id.ll_sign_portrait) {
			if (!Session.isLoggedIn(session)) {
				AccountFlow.promptLogin(getActivity());
				return;
			}
			if (!isPreview)
				SignedUpActivity.start(getActivity(), movement);
		} else if (viewId == R.id.rl_album || viewId == R.id.ll_photo
				|| viewId == R.id.ll_photo_none) {
			// Preview returns before the login prompt. A movement without an album id opens
			// nothing.
			if (isPreview) {
				return;
			}
			if (!Session.isLoggedIn(session)) {
				AccountFlow.promptLogin(getActivity());
				return;
			}
			if (TextUtils.isEmpty(movement.getAlbumId())) {
				return;
			}

			// Editing is allowed for the publisher or for any user in the sign-up list. Example:
			// user "u2" with sign-ups [u1, u2] gets true; a null user id leaves it false.
			boolean allowEdit = false;
			if (!isPreview) {
				String userId = Session.getUserId(session);
				if (userId != null) {
					if (!userId.equals(movement.getPublisherUserId())) {
						if (movement.getSignUpUserList() != null
								&& !movement.getSignUpUserList().isEmpty()) {
							for (int i = 0; i < movement.getSignUpUserList()
									.size(); i++) {
								if (userId.equals(movement.getSignUpUserList()
										.get(i).getUserId())) {
									allowEdit = true;
									break;
								}
							}
						}
					} else {
						allowEdit = true;
					}
				}
			}

			// Started from the fragment with requestAlbum, so the result reaches this fragment's
			// onActivityResult.
			MovementAlbumActivity.launchFromFragment(this,
					movement.getActivityId(), movement.getPublisherUserId(),
					movement.getAlbumId(), allowEdit, requestAlbum);
		} else if (viewId == R.id.rl_circle) {
			if (!Session.isLoggedIn(session)) {
				AccountFlow.promptLogin(getActivity());
				return;
			}
			if (!isPreview) {
				// Circle source order: the fetched or restored circleInfo, then the circle inside
				// movementInfo, then just the circle id.
				if (circleInfo != null) {
					CircleActivity.start(getActivity(), circleInfo);
				} else if (movementInfo != null && movementInfo.getCircleInfo() != null) {
					CircleActivity.start(getActivity(), movementInfo.getCircleInfo());
				}
				else if (movement.getCircleId() != null)
					CircleActivity.start(getActivity(), movement.getCircleId());

			}
		} else if (viewId == R.id.tv_more) {
			// Passes the class id and the current activity id with requestMore.
			MovementListActivity.startFromFragment(this,
					movement.getActivityClassId(), movement.getActivityId(),
					requestMore);
		} else if (viewId == R.id.btn_contact) {
			// Chat opens only for a logged-in user who is not the publisher. A logged-out user is
			// asked to log in.
			if (!isPreview) {
				if (Session.isLoggedIn(session)) {
					String userId = Session.getUserId(session);
					if (userId != null && !userId.equals(movement.getPublisherUserId())) {
						Navigator.startChat(getActivity(),movement.getPublisherUserId(),movement.getPublisherName());
												
					}
				} else {
					AccountFlow.promptLogin(getActivity());
				}
			}
		}
	}

	/**
	 * Blocking call that uses the argument movement's id. It replaces movementInfo only on a
	 * successful result with data, so a failure keeps the previous value.
	 */
	private void fetchMovement() {		
		ApiResult result = ActivityApi.getActivityDetail(getActivity(),
				Session.getUserId(session), movement.getActivityId());
		if (result != null && result.isSuccess() && result.getData() != null) {
			movementInfo = (MovementInfo) result.getData();
		}
	}

	/**
	 * Binds the movement first, then the circle card only when the info carries a circle.
	 */
	private void bindMovementInfo(MovementInfo info) {
		bindMovement(info.getMovement());
		if (info.getCircleInfo() != null)
			showCircleInfo(info.getCircleInfo());
	}

	/**
	 * Stores and binds the new info. If the argument movement had class id 0, onCreate did not
	 * load the related list, so it is loaded now with the fetched class id; startLoadTask ignores
	 * this while a load is running.
	 */
	public void showMovementInfo(MovementInfo info) {
		movementInfo = info;
		bindMovement(movementInfo.getMovement());
		
		if(movement.getActivityClassId()==0)
			loadMovementPage(movementInfo.getMovement().getActivityClassId());
		
	}

	/**
	 * Same flow as showMovementInfo, but it feeds cloudMovement, which ranks below movementInfo in
	 * getCurrentMovement.
	 */
	public void showMovement(Movement ca) {
		
		cloudMovement = ca;		
		bindMovement(cloudMovement);
		
		if(movement.getActivityClassId()==0)
			loadMovementPage(cloudMovement.getActivityClassId());
	}

	/**
	 * Binds every section from one movement in turn: details, gallery, sign-ups, album, host,
	 * contact button, type, circle card, then the intro web page or the text description.
	 */
	private void bindMovement(Movement cloudMovement) {
		bindMovementDetails(cloudMovement);
		bindGallery(cloudMovement);
		bindSignUp(cloudMovement);
		bindAlbum(cloudMovement.getActivityPhotoGalleryList());
		if (cloudMovement.isHostHidden())
			rl_movement_host.setVisibility(View.GONE);
		if (cloudMovement.getPublisherUserId() != null 
				&& cloudMovement.getPublisherUserId().equals(Session.getUserId(session))) {
			// The publisher viewing their own movement gets no contact button; INVISIBLE keeps its
			// space in the layout.
			btn_contact.setVisibility(View.INVISIBLE);	
		}

		if (!TextUtils.isEmpty(cloudMovement.getActivityClassName())) {
			tv_type.setText(cloudMovement.getActivityClassName());
			tv_type.setVisibility(View.VISIBLE);
		}

		// Without a circle id both circle rows are hidden. Otherwise the card uses circleInfo when
		// known, else the movement's own circle fields, with R.string.circle_number formatted from
		// peopleSum and maxCount and parsed as HTML.
		if (TextUtils.isEmpty(cloudMovement.getCircleId())) {
			rl_circle_top.setVisibility(View.GONE);
			rl_circle.setVisibility(View.GONE);
		} else {
			rl_circle_top.setVisibility(View.VISIBLE);
			rl_circle.setVisibility(View.VISIBLE);

			if (circleInfo != null) {
				bindCircleInfo(circleInfo);
			} else {
				tv_circle_name.setText(cloudMovement.getCircleName());
				final Spanned spanned = Html.fromHtml(getString(
						R.string.circle_number, cloudMovement.getPeopleSum(),
						cloudMovement.getMaxCount()));
				tv_circle_number.setText(spanned);
				tv_circle_des.setText(cloudMovement.getDescription());

				ImageDisplayHelper.displayIcon(getActivity(), mIv_CirclePortrait,
						cloudMovement.getCircleImageUrl());
			}
		}

		// A linked movement shows its intro page in the header WebView. Otherwise bindDescription
		// with false only refreshes text and images if the header already exists, and creates
		// nothing.
		if (cloudMovement.hasLink()) {
			introUrl = ServerConfig.getBaseUrl(getActivity()).concat(
					getString(R.string.movement_detail_intro_url,
							cloudMovement.getActivityId()));

			addIntroHeader();
			setupWebView();
			loadIntroUrl();
		} else {
			bindDescription(cloudMovement, false);
		}
	}

	/**
	 * A member count of 0 clears the number line. Otherwise it reads count/max, e.g. 12 and 50
	 * give "12/50".
	 */
	private void bindCircleInfo(CircleInfo circle) {
		tv_circle_name.setText(circle.getName());
		
		if(circle.getMemberCount() == 0)
		{tv_circle_number.setText("");}
		else
			{tv_circle_number.setText(circle.getMemberCount()+"/"+circle.getMaxCount());}
		
		if(TextUtils.isEmpty(circle.getDescription()))
		{tv_circle_des.setText("");}
		else
			{tv_circle_des.setText(circle.getDescription());}

		ImageDisplayHelper.displayIcon(getActivity(), mIv_CirclePortrait,
				circle.getPortraitUrl());
	}

	/**
	 * Fills the theme, formatted start time, area, optional detailed address, publisher portrait
	 * and name, end time and publisher note.
	 */
	private void bindMovementDetails(Movement cloudMovement) {


		tv_subject.setText(cloudMovement.getTheme());
		final String startingDate = MatchTextFormatter.formatActivityTime(
				getActivity(), cloudMovement);
		tv_date.setText(startingDate);
		tv_location.setText(cloudMovement.getArea());
		if (!TextUtils.isEmpty(cloudMovement.getAddress())) {
			tv_location_detailed.setText(cloudMovement.getAddress());
			tv_location_detailed.setVisibility(View.VISIBLE);
		} else {
			tv_location_detailed.setVisibility(View.GONE);
		}


		final ImageView iv_portrait = (ImageView) iv_publisher
				.findViewById(R.id.iv_icon);
		ImageDisplayHelper.displayBorderedPortrait(getActivity(),
				iv_portrait, cloudMovement.getPublisherIconUrl());
		tv_publisher_name.setText(cloudMovement.getPublisherName());

		// The end line is shown, with R.string.end_join appended, only when the formatter returns
		// non-empty text; this method never hides it.
		final String endText = MatchTextFormatter.formatActivityEndTime(cloudMovement);
		if (!TextUtils.isEmpty(endText)) {
			tv_end_date.setVisibility(View.VISIBLE);
			tv_end_date.setText(endText + getString(R.string.end_join));
		}

		// In preview the publisher note comes from the logged-in user's own profile. Otherwise the
		// movement's note is used when it is non-empty, and the line is hidden when it is empty.
		if (cloudMovement.isShowingMeData()) {
			if (isPreview) {
				final User user = Session.getUser(session);
				tv_publisher_des.setVisibility(View.VISIBLE);
				tv_publisher_des.setText(user.getMeData());
			} else if (!TextUtils.isEmpty(cloudMovement.getMeData())) {
				tv_publisher_des.setVisibility(View.VISIBLE);
				tv_publisher_des.setText(cloudMovement.getMeData());
			}  else {
				tv_publisher_des.setVisibility(View.GONE);
			}
		} else {
			tv_publisher_des.setVisibility(View.GONE);
		}
	}

	/**
	 * The home image comes first, then at most four introduction images, so the gallery holds at
	 * most five URLs. Example: six intro images give the home image plus the first four.
	 */
	private void bindGallery(Movement cloudMovement) {
		final List<String> urls = new ArrayList<String>();
		// 首页图
		urls.add(cloudMovement.getHomeImgUrl());
		// 介绍图
		if (cloudMovement.getIntroductionImgList() != null
				&& cloudMovement.getIntroductionImgList().size() > 0) {
			final int size = cloudMovement.getIntroductionImgList().size();
			final int maxSize = 4;
			for (int i = 0; i < size && i < maxSize; i++) {
				urls.add(cloudMovement.getIntroductionImgList().get(i).getImgUrl());
			}
		}

		mGalleryAdapter.clearUrls();
		mGalleryAdapter.setUrls(urls);
		if (mGalleryAdapter.getUrlSize() > 1) {
		}
	}

	/**
	 * Four thumbnail slots in ll_photo, filled in order by bindAlbum.
	 */
	private final int[] albumImageIds = { R.id.iv_album1, R.id.iv_album2,
			R.id.iv_album3, R.id.iv_album4 };

	/**
	 * Example with photos: 3 photos fill slots 1–3, make slot 4 INVISIBLE and hide the count tip.
	 * Exactly 4 fill all slots with no mark. 7 fill four slots, show the tip with 7 and show the
	 * mark on slot 4.
	 */
	private void bindAlbum(List<AlbumPhoto> mAlbumPhotoList) {
		final Movement movement = getCurrentMovement();
		ll_photo_none.setVisibility(View.GONE);
		
		// Preview hides the "more" label first; the photo branch below sets it visible again when
		// there are photos.
		if(isPreview){
			tv_album_more.setVisibility(View.GONE);
		}
		if (mAlbumPhotoList != null && mAlbumPhotoList.isEmpty() == false) {
			tv_album_more.setVisibility(View.VISIBLE);
			tv_album_tip.setText(getString(R.string.movement_picture_number,
					mAlbumPhotoList.size()));
			final int size = mAlbumPhotoList.size();
			rl_album.setVisibility(View.VISIBLE);

			ll_photo.setVisibility(View.VISIBLE);
			
			for (int i = 0; i < size && i < albumImageIds.length; i++) {
				final View view = ll_photo.findViewById(albumImageIds[i]);
				view.setVisibility(View.VISIBLE);
				
				final ImageView imageView = (ImageView) view
						.findViewById(R.id.iv_icon);			
				ImageDisplayHelper.displayLoadingIfEmpty(
						getActivity(),
						imageView,
						mAlbumPhotoList.get(i).getPhotoUrlSmall(),
						R.drawable.default_loading_small);
				
			}
			if (size < albumImageIds.length) {
				for (int i = size; i < albumImageIds.length; i++) {
					final View view = ll_photo.findViewById(albumImageIds[i]);
					view.setVisibility(View.INVISIBLE);
				}
			}
			if (size <= 4) {
				tv_album_tip.setVisibility(View.GONE);
				if (size == 4) {
					View view = ll_photo.findViewById(albumImageIds[3]);
					view.findViewById(R.id.iv_mark).setVisibility(View.GONE);
				}
			} else {
				tv_album_tip.setVisibility(View.VISIBLE);
				View view = ll_photo.findViewById(albumImageIds[3]);
				view.findViewById(R.id.iv_mark).setVisibility(View.VISIBLE);
			}
		} else { // 没有活动相册显的时候
			tv_album_tip.setVisibility(View.GONE);
			ll_photo.setVisibility(View.GONE);
			rl_album.setVisibility(View.GONE);
			tv_album_more.setVisibility(View.GONE);
			if (movement.getPublisherUserId() != null && movement.getPublisherUserId().equals(
					Session.getUserId(session))) { // 主办方显示占位图			
				tv_album_tip.setText(getString(R.string.empty_photo_participant));
				rl_album.setVisibility(View.VISIBLE);
				ll_photo_none.setVisibility(View.VISIBLE);
			} else if (movement.getSignUpUserList() != null && movement.getSignUpUserList().size() > 0
					&& Session.isLoggedIn(session)){   //非主办方&&是报名者管理权限
				for (int i = 0; i < movement.getSignUpUserList().size(); i++) {
					if (Session.getUserId(session).equals(
							movement.getSignUpUserList().get(i).getUserId())) {
						rl_album.setVisibility(View.VISIBLE);
						ll_photo_none.setVisibility(View.VISIBLE);
						break;
					}
				}				
				return;
			} else
				return;
		}
	}

	/**
	 * With bindImages false and no header yet, nothing happens. Otherwise the text-variant header
	 * is created once: title shown, WebView and progress bar hidden. Then the description text and
	 * introduction images are updated.
	 */
	private void bindDescription(Movement cloudMovement, boolean bindImages) {
		if (descAdapter == null && !bindImages) {
			return;
		}

		if (descAdapter == null) {
			descAdapter = new MovementImageAdapter(getActivity());

			View headView = View.inflate(getActivity(),
					R.layout.fragment_movement_detail_descheader, null);
			webView = (WebView) headView.findViewById(R.id.web_view);
			progressBar = (ProgressBar) headView
					.findViewById(R.id.progressBar);
			llMovementDesTitle = headView
					.findViewById(R.id.ll_movement_des_title);
			tvMovementDes = (TextView) headView
					.findViewById(R.id.tv_movement_des);

			llMovementDesTitle.setVisibility(View.VISIBLE);
			webView.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);

			// The header is added before setAdapter because older ListView versions reject
			// addHeaderView after an adapter is set.
			mListDescPics.addHeaderView(headView, null, false);
			mListDescPics.setAdapter(descAdapter);
		}

		if (tvMovementDes != null) {
			if (!TextUtils.isEmpty(cloudMovement.getDescription())) {
				tvMovementDes.setVisibility(View.VISIBLE);
				tvMovementDes.setText(cloudMovement.getDescription());
			} else {
				tvMovementDes.setVisibility(View.GONE);
			}
		}

		descAdapter.setImages(cloudMovement.getIntroductionImgList());
	}

	/**
	 * The count text reads "signed/limit", or just the signed count when the limit is 0. Only the
	 * signed digits are coloured green. Example: 12 signed of 30 gives "12/30" with green over the
	 * first 2 characters.
	 */
	private void bindSignUp(Movement cloudMovement) {
		if (cloudMovement.getSignUpNumber() > 0) {
			tv_sign.setText(R.string.probably_know);			
			rl_joined.setEnabled(true);
			
			String mShowStr = cloudMovement.getSignUpNumber() + "/" + cloudMovement.getNumerCountLimit();	
			if (cloudMovement.getNumerCountLimit() == 0) {
				mShowStr = String.valueOf(cloudMovement.getSignUpNumber());
			}
			
			Spannable spannable = new SpannableString(mShowStr);
			final int signUpNum = String.valueOf(cloudMovement.getSignUpNumber()).length();
			spannable.setSpan(new ForegroundColorSpan(getResources().getColor(
				R.color.text_color_green)), 0, signUpNum, 0);
			
														
			tv_sign_number.setText(spannable);
		} else {
			// A zero count hides the joined row, but the portrait branch below shows it again when
			// a sign-up list is present.
			rl_joined.setVisibility(View.GONE);
		}
		if (cloudMovement.getSignUpUserList() != null 
				&& cloudMovement.getSignUpUserList().size() > 0) {
			// 报名头像
			final int size = cloudMovement.getSignUpUserList().size();
			rl_joined.setVisibility(View.VISIBLE);
			ll_sign_portrait.setVisibility(View.VISIBLE);
			// Up to six slots are filled. The sixth shows the "more" icon instead of a portrait.
			// Example: 8 users give 5 portraits plus the icon; 3 users give 3 portraits with slots
			// 4–6 INVISIBLE.
			for (int i = 0; i < size && i < portraitImageIds.length; i++) {
				MovementSignUpUser signUpUser = cloudMovement.getSignUpUserList().get(i);
				final View portrait = ll_sign_portrait
						.findViewById(portraitImageIds[i]);
				final ImageView imageView = (ImageView) portrait
						.findViewById(R.id.iv_icon);
				portrait.setVisibility(View.VISIBLE);
				if (i != (portraitImageIds.length - 1)) { // 头像
					ImageDisplayHelper.displayBorderedPortrait(getActivity(),
							imageView, signUpUser.getIconUrl());
				} else {
					imageView.setImageResource(R.drawable.icon_singup_more);
				}
			}
			if (size < portraitImageIds.length) {
				for (int i = size; i < portraitImageIds.length; i++) {
					final View portrait = ll_sign_portrait
							.findViewById(portraitImageIds[i]);
					portrait.setVisibility(View.INVISIBLE);
				}
			}
		} else {
			ll_sign_portrait.setVisibility(View.GONE);
			rl_joined.setVisibility(View.GONE);
		}
	}

	/**
	 * Six portrait slots in ll_sign_portrait; the last is reserved for the "more" icon.
	 */
	private final int portraitImageIds[] = { R.id.iv_portrait1,
			R.id.iv_portrait2, R.id.iv_portrait3, R.id.iv_portrait4,
			R.id.iv_portrait5, R.id.iv_portrait6 };// 头像

	/**
	 * Unlike bindCircleInfo, this forces the card visible and writes "count/max" even when the
	 * count is 0.
	 */
	private void showCircleInfo(CircleInfo circle) {
		rl_circle_top.setVisibility(View.VISIBLE);
		rl_circle.setVisibility(View.VISIBLE);

		tv_circle_number.setVisibility(View.VISIBLE);
		
		tv_circle_name.setText(circle.getName());
		ImageDisplayHelper
				.displayIcon(getActivity(), mIv_CirclePortrait, circle.getPortraitUrl());
		tv_circle_number.setText(circle.getMemberCount() + "/" + circle.getMaxCount());
		tv_circle_des.setText(circle.getDescription());
	}

	/**
	 * Called by MovementActivity after each load of the movement; this page keeps no refresh
	 * indicator of its own, so there is nothing to end.
	 */
	public void onDetailsClosed() {
	}

	/**
	 * Acts only when hosted by MovementActivity. It asks that activity to reload the movement,
	 * then reloads the related list when the current class id is positive.
	 */
	@Override
	public void onRefresh() {
		if (getActivity() != null && getActivity() instanceof MovementActivity) {
			((MovementActivity) getActivity()).loadMovement(true);
			Movement movement = getCurrentMovement();
			if (movement.getActivityClassId() > 0) {
				loadMovementPage(movement.getActivityClassId());
			}
		}
	}

	/**
	 * Reached on the main thread through onProgressUpdate. It replaces the list contents in place
	 * and redraws.
	 */
	void onPageLoaded(MovementPageListEntry entry) {
		movementList.clear();
		if (entry.getActivityList() != null) {
			movementList.addAll(entry.getActivityList());
		}
		refreshMovementList();
	}

	/**
	 * The views are null-checked because the load task is started from onCreate, so a page may
	 * arrive before onCreateView has bound them.
	 */
	private void refreshMovementList() {
		if (movementList.isEmpty()) {
			if (ll_movement != null) {
				ll_movement.setVisibility(View.GONE);
			}
			if (mRecyclerViewMovement != null) {
				mRecyclerViewMovement.setVisibility(View.GONE);
			}			
			
			if (movementAdapter !=null) {
				movementAdapter.notifyDataSetChanged();
			}
		} else {
			if (ll_movement != null) {
				ll_movement.setVisibility(View.VISIBLE);
			}
			if (mRecyclerViewMovement != null) {
				mRecyclerViewMovement.setVisibility(View.VISIBLE);
			}

			// The adapter is created once over the shared list. In MODE_SAME_TYPE, its "other"
			// click runs the base handling and then finishes the hosting activity.
			if (movementAdapter == null) {
				movementAdapter = new MovementListAdapter(getActivity(),
						session, movementList, false, MovementListAdapter.MODE_SAME_TYPE) {
					@Override
					protected void onOtherClick(View view) {
						super.onOtherClick(view);
						getActivity().finish();
					}
				};
				mRecyclerViewMovement.setAdapter(movementAdapter);
			} else {			
				movementAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The class id is passed on as the task's pageIndex.
	 */
	private void loadMovementPage(int mMovementId) {
		startLoadTask(mMovementId);
	}

	/**
	 * Runs as doInBackground → loadPage → publishProgress, then onProgressUpdate → publishPage →
	 * onPageLoaded on the main thread, then onPostExecute → handleLoadResult, which frees loadTask
	 * for the next request.
	 */
	class MovementPageLoadTask extends
			AsyncTask<Void, MovementPageListEntry, ApiResult> {
		private final int pageIndex;
		private static final int MAX_PAGE_SIZE = 5;

		public MovementPageLoadTask(int pageIndex) {
			this.pageIndex = pageIndex;
		}

		protected void publishPage(MovementPageListEntry... params) {
			super.onProgressUpdate(params);
			final MovementPageListEntry entry = params[0];
			onPageLoaded(entry);
		}

		protected void handleLoadResult(ApiResult result) {
			super.onPostExecute(result);
			loadTask = null;
			if (result != null && result.isSuccess()) {
				final MovementPageListEntry entry = (MovementPageListEntry) result
						.getData();
			}
		}

		/**
		 * Uses the session city id when a city is stored. Otherwise it uses the stored location
		 * with id 0, or a fixed id when no location is stored. It asks for six entries, so after
		 * dropping the current movement up to five can remain.
		 */
		protected ApiResult loadPage(Void... params) {
			DelimitedRecord location = null;
			final City city = session.getCity();
			
			int cityId;
			
			if(city != null)
				cityId = city.getId();
			else 
			{
				location = session.getLocation();
				cityId = location == null ? 66 : 0;
			}
			
			final String userId = Session.getUserId(session);

	 		final ApiResult result = ActivityApi.getClassActivities(
					getActivity(), userId, location, cityId, 
					pageIndex, 0L, 6, false);
			
			if (result != null && result.isSuccess()) {
				final MovementPageListEntry entry = (MovementPageListEntry) result
						.getData();
				if (entry != null && entry.getActivityList() != null
						&& entry.getActivityList().size() > 0) {
					
					// Removes the entry whose activity id matches the argument movement. The break
					// right after the removal matters, since continuing a for-each over a modified
					// ArrayList throws ConcurrentModificationException.
					for(Movement movement1 : entry.getActivityList())
					{
						if(movement1.getActivityId().equals(movement.getActivityId()))
						{
							entry.getActivityList().remove(movement1);
							break;
						}
					}
					
					// 最多展示5条
					if (entry.getActivityList().size() > MAX_PAGE_SIZE) {
						for (int i = MAX_PAGE_SIZE; i < entry.getActivityList().size(); i++) {
							entry.getActivityList().remove(entry.getActivityList().size() - 1);
						}
					}					
				}
				// Hands the entry to the main thread, where onPageLoaded replaces the shown list.
				publishProgress(entry);
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(MovementPageListEntry... params) {
			publishPage(params);
		}

		@Override
		protected void onPostExecute(ApiResult result) {
			handleLoadResult(result);
		}

		@Override
		protected ApiResult doInBackground(Void... params) {
			return loadPage(params);
		}
	}

	/**
	 * Only one task runs at a time. On Honeycomb and later the task runs on the app's shared
	 * executor rather than AsyncTask's default serial one.
	 */
	private void startLoadTask(int pageIndex) {
		if (loadTask != null) {
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			loadTask = new MovementPageLoadTask(pageIndex);
			loadTask.executeOnExecutor(ThreadPools.getExecutor());
		} else {
			loadTask = new MovementPageLoadTask(pageIndex);
			loadTask.execute();
		}
	}

	/**
	 * Opening the details panel closes the activity's header and lazily builds the description.
	 * Any other state restores the expanded title.
	 */
	@Override
	public void onSlideStateChanged(SlideDetailsLayout.State state) {
		if (getActivity() != null && !(getActivity() instanceof MovementActivity)) {
		    return;
		}
		
		MovementActivity mAct = (MovementActivity) getActivity();
		
		if (state == SlideDetailsLayout.State.OPEN) {	
			mAct.close();
			
			Movement movement = getCurrentMovement();
			// For a linked movement the intro URL is rebuilt and loaded on each open;
			// addIntroHeader adds the header only the first time.
			if (movement.hasLink()) {					
				introUrl = ServerConfig.getBaseUrl(getActivity()).concat(
						getString(R.string.movement_detail_intro_url,
								movement.getActivityId()));
				
				addIntroHeader();
				setupWebView();
				loadIntroUrl();
			} else {
				// The text description is built only on the first open.
				if (descAdapter == null) {
					bindDescription(movement, true);
				}
			}			
		} else {
			mAct.showExpandedTitle();
		}
	}

	/**
	 * Web variant of the header: title and text hidden, WebView and progress bar shown. Whichever
	 * of this and bindDescription creates descAdapter first fixes the header variant.
	 */
	private void addIntroHeader() {
		if (descAdapter == null) {
			descAdapter = new MovementImageAdapter(getActivity());

			View headView = View.inflate(getActivity(),
					R.layout.fragment_movement_detail_descheader, null);
			webView = (WebView) headView.findViewById(R.id.web_view);
			progressBar = (ProgressBar) headView
					.findViewById(R.id.progressBar);

			llMovementDesTitle = headView
					.findViewById(R.id.ll_movement_des_title);
			tvMovementDes = (TextView) headView
					.findViewById(R.id.tv_movement_des);

			llMovementDesTitle.setVisibility(View.GONE);
			tvMovementDes.setVisibility(View.GONE);

			webView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.VISIBLE);

			mListDescPics.addHeaderView(headView, null, false);
			mListDescPics.setAdapter(descAdapter);
		}
	}

	/**
	 * Enables JavaScript, zoom, DOM storage and the app cache in the activity's cache directory.
	 * LOAD_NO_CACHE still makes each load fetch from the network.
	 */
	private void setupWebView() {
		WebSettings webSettings = webView.getSettings();		
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setBlockNetworkImage(false);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);	
		webSettings.setAllowFileAccess(true);
		webSettings.setDomStorageEnabled(true);

		// 20 × 1024 × 1024 = 20,971,520 bytes.
		webSettings.setAppCacheMaxSize(20 * 1024 * 1024);

		try {
			File dir = getActivity().getCacheDir();
			if (!dir.exists()) {
				dir.mkdirs();
			}
			String cacheDirPath = dir.getAbsolutePath();
			webSettings.setAppCachePath(cacheDirPath);
		} catch (Throwable t) {
			t.printStackTrace();
		}

		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		// The progress bar stays visible until the page reports 100 percent.
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if (newProgress >= 100) {
					progressBar.setVisibility(View.GONE);
				}
			}
		});

		// Links load inside this WebView instead of being passed to another app.
		webView.setWebViewClient(new WebViewClient() {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});

	}

	/**
	 * Loads nothing until bindMovement or onSlideStateChanged has set introUrl.
	 */
	private void loadIntroUrl() {
		if (!TextUtils.isEmpty(introUrl)) {			
			webView.loadUrl(introUrl);
		}  
	}

	public void onSaveInstanceState() {
	}
}
