package com.zebra.android.article;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zebra.android.bo.AlbumPhoto;
import com.zebra.android.bo.Article;
import com.zebra.android.bo.ArticleParagraph;
import com.zebra.android.bo.ArticleResult;
import com.zebra.android.bo.CircleInfo;
import com.zebra.android.bo.Movement;
import com.zebra.android.bo.MovementAlbumList;
import com.zebra.android.bo.MovementInfo;
import com.zebra.android.bo.User;
import com.zebra.android.data.ArticleDao;
import com.zebra.android.movement.MovementActivity;
import com.zebra.android.movement.MovementSearchActivity;
import com.zebra.android.ui.base.ActivityBase;
import com.zebra.android.ui.photo.PhotoAlbumActivity;
import com.zebra.android.util.BitmapUtils;
import com.zebra.android.util.HtmlUtil;
import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.android.util.MatchTextFormatter;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

import app.api.ActivityApi;
import app.api.ApiClient;
import app.api.ArticleApi;
import app.data.session.Navigator;
import app.data.session.Session;
import app.http.ApiResult;
import app.settings.SettingsApi;
import app.task.BaseTask;

import app.dialog.AlertDialogBuilder;
import app.concurrent.ThreadPools;
import app.util.ToastUtil;

import app.dialog.ConfirmDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * <p>
 * 文章编辑
 * </p>
 */
public class ArticleEditActivity extends ActivityBase implements View.OnClickListener, TopTitleView.OnTopTitleViewClickListener {
	
	private TextView				previewButton;				// 预览按钮
	private TextView				saveDraftButton;			// 保存草稿按钮
	
	/**
	 * Read from the "contant_flag" extra, which only startFromParagraphs sets to true; it makes
	 * submit use PublishTask, makes leaving offer a local draft save, and keeps the draft button
	 * visible.
	 */
	private boolean					fromParagraphs;				// 是否从选定图片编辑进入
	private ListView				listView;					// 内容列表
	private View					footerView;					// 列表底部视图
	/**
	 * Stays null until refreshMovementView first inflates movementStub; a ViewStub can be inflated
	 * only once, so the inflated view is kept here and reused.
	 */
	private View					movementView				= null;		// 活动绑定视图
	private ViewStub				movementStub;				// 活动绑定视图
	private ImageView				coverView;					// 封面
	private EditText				titleEdit;					// 标题编辑框
	private TextView				titleCountView;				// 标题计数控件
	
	/**
	 * Source of the current user's id, name and icon for the tasks, the preview and saveArticle.
	 */
	private SettingsApi				userSession;				// 用户信息
	
	/**
	 * When true, onCreate locks editing and reloads the article before the user can change it, and
	 * submit uses PublishTask if the article still has no server id.
	 */
	private boolean					isDraft;					// 是否草稿

	/**
	 * Gates every click in onClick and ParagraphAdapter.onClick; false while a draft is loading
	 * and set true by onArticleLoaded, and saved across recreation so a finished load is not
	 * repeated.
	 */
	private boolean 				editable;					// 是否可编辑
	/**
	 * One list instance is shared by the adapter and handed to PublishTask and UploadTask, which
	 * write server ids and picture URLs back into its elements; it is final so those references
	 * stay valid, and restores only add into it.
	 */
	private final List<ArticleParagraph>	paragraphs					= new ArrayList<ArticleParagraph>();		// 文章内容
	/**
	 * Server ids, as strings, of removed paragraphs whose id was positive; UploadTask deletes each
	 * of them on the server before saving the remaining paragraphs. Paragraphs that were never
	 * saved leave nothing here.
	 */
	private final List<String>				deletedParagraphIds			= new ArrayList<String>();				// 删除的内容
	private ParagraphAdapter		adapter;					// 列表适配器

	/**
	 * Set by title edits, reordering, deletion, picker results and a new linked activity; when
	 * true, confirmLeave asks before leaving.
	 */
	private boolean					modified;					// 内容是否已修改
	/**
	 * Working copy of the article; onCreate restores it from the saved state or creates an empty
	 * one, so later code can assume it is non-null once onCreate has set up the screen.
	 */
	private Article					article;					// 文章信息
	
	/**
	 * Linked activity as the user sees it; movementInfo and movementAlbums are its loaded details
	 * and album photos, and both decide whether picture taps open the activity photo picker or the
	 * phone album.
	 */
	private Movement				movement;					// 活动信息
	private MovementInfo			movementInfo;				// 活动详情
	private MovementAlbumList		movementAlbums;				// 活动相册
	
	private static final String		DRAFT_FLAG_KEY				= "EXTRA_DRAFT_FLAG";
	/**
	 * The request codes work out to 101 for paragraph text, 102 for the phone album, 103 for
	 * activity search and 104 for the activity photo picker.
	 */
	private static final int        REQUEST_BASE				= 100;
	private static final int        REQUEST_CONTENT				= REQUEST_BASE + 1;
	private static final int		REQUEST_PHOTO_ALBUM			= REQUEST_CONTENT + 1;			// 图片请求码
	private static final int		REQUEST_MOVEMENT_SEARCH		= REQUEST_PHOTO_ALBUM + 1;			// 活动搜索请求码
	private static final int		REQUEST_PICTURE_PICKUP		= REQUEST_MOVEMENT_SEARCH + 1;				// 拾图请求码
	
	/**
	 * 从内容编辑进入
	 * @param activity
	 * @param images 图片列表
	 */
	public static void startFromParagraphs(Activity activity, ArrayList<String> images, int requestCode) {
		// The image paths travel under "constant_data"; onCreate turns each one into a paragraph
		// whose picture is that local file.
		Intent intent = new Intent(activity, ArticleEditActivity.class);
		intent.putExtra("constant_data", images);
		intent.putExtra("contant_flag", true);
		activity.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * 从文章预览进入
	 * @param activity
	 * @param article
	 */
	public static void startWithArticle(Activity activity, Article article, int requestCode) {
		// Same as a draft entry with isDraft false, so the article opens editable at once and
		// submit goes to UploadTask.
		startWithArticleDraft(activity, article, false, requestCode);
	}
	
	/**
	 * 从草稿箱进入
	 * @param activity
	 * @param article
	 * @param isDraft
	 */
	public static void startWithArticleDraft(Activity activity, Article article, boolean isDraft, int requestCode) {
		// The article travels under "cloudconstant_data"; onCreate reads it, and for a draft it
		// then loads the full article by its local key or server id.
		Intent intent = new Intent(activity, ArticleEditActivity.class);
		intent.putExtra("cloudconstant_data", article);
		intent.putExtra("contant_flag", false);
		intent.putExtra(ArticleEditActivity.DRAFT_FLAG_KEY, isDraft);
		activity.startActivityForResult(intent, requestCode);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_article_edit);
		// The session must be read before any task starts, because every task looks up the user id
		// through it.
		userSession = Navigator.getSession(this);
		fromParagraphs = getIntent().getBooleanExtra("contant_flag", false);
		isDraft = getIntent().getBooleanExtra(DRAFT_FLAG_KEY, false);
		List<String> images = null;
		article = getIntent().getParcelableExtra("cloudconstant_data");
		// When neither image paths nor an article were passed, the layout is shown but no views
		// are wired and nothing loads.
		if (fromParagraphs || article != null) {
			if (savedInstanceState == null) {
				if (fromParagraphs) { // 设置默认内容
					// Each path becomes the local picture of a new paragraph, in the order given,
					// with no text yet.
					images = getIntent().getStringArrayListExtra("constant_data");
					if (images != null) {
						for (int i=0; i<images.size(); i++) {
							String text = images.get(i);
							ArticleParagraph paragraph = new ArticleParagraph();
							paragraph.setParagraphNote(text);
							// The 32-character dashless UUID is the paragraph's key, which picker
							// results use to find it again while it has no server id.
							paragraph.setParagraphExtra(UUID.randomUUID().toString().replace("-", ""));
							paragraphs.add(paragraph);
						}
					}
					// Content built from images counts as unsaved at once, so leaving without
					// submitting always raises a dialog.
					modified = true;
				} else if (article != null) {
					if (article.getParagraphs() != null) {
						paragraphs.addAll(article.getParagraphs());
					}
					// The linked activity is rebuilt from the article's own fields so the footer
					// can show it before the full details arrive from loadMovement.
					if (!TextUtils.isEmpty(article.getLinkedActivityId())) {
						movement = new Movement();
						movement.setActivityId(article.getLinkedActivityId());
						movement.setActivityName(article.getActivityTitle());
						movement.setStartingTime(article.getActivityStartingTime());
						movement.setEndTime(article.getActivityEndTime());
						movement.setHomeImgUrl(article.getActivityImgUrl());
					}
				}
			} else {
				// Recreation ignores the intent's article and restores the working copy, the
				// loaded activity data and the edited lists under the keys written by
				// onSaveInstanceState.
				article = (Article) savedInstanceState.getParcelable("state_data");
				movementInfo = savedInstanceState.getParcelable("state_data1");
				movementAlbums = savedInstanceState.getParcelable("state_data2");
				movement = savedInstanceState.getParcelable("state_data3");
				if (movement == null && movementInfo != null) {
					// The movement comes from the saved state, or else from the saved details.
					movement = movementInfo.getMovement();
				}
				
				editable = savedInstanceState.getBoolean("state_state1");
				modified = savedInstanceState.getBoolean("state_state");
				
				// A missing list means it was empty when saved, because onSaveInstanceState writes
				// the lists only when they have elements.
				List<ArticleParagraph> paragraphList = savedInstanceState.getParcelableArrayList("state_listdata");
				if (paragraphList != null && !paragraphList.isEmpty()) {
					paragraphs.addAll(paragraphList);
				}
				
				List<String> deletedParagraphlist = savedInstanceState.getStringArrayList("state_listdata1");
				if (deletedParagraphlist != null && !deletedParagraphlist.isEmpty()) {
					deletedParagraphIds.addAll(deletedParagraphlist);
				}
			}
			// A recreated screen whose state held no article also ends up with an empty one here.
			if (article == null) {
				article = new Article();
			}
			// The adapter wraps the same paragraphs list, so the list is changed in place and then
			// followed by notifyDataSetChanged.
			adapter = new ParagraphAdapter(this, paragraphs);
			initViews(savedInstanceState, images);
			// The adapter is attached only after initViews has added the header and footer; older
			// ListView versions reject addHeaderView once an adapter is set.
			listView.setAdapter(adapter);
			// On first creation, or after recreation while a draft was still loading. Otherwise
			// editable comes from the saved state.
			if (savedInstanceState == null || (isDraft && !editable)) {
				if (isDraft) { // 草稿
					editable = false;
					// A local draft is looked up by its draft key in getArticleSummary; a draft
					// without one falls back to the server id held in getActivityId.
					loadArticle(article.getArticleSummary() != null ? article.getArticleSummary() : article.getActivityId());
				} else {
					editable = true;
				}
			}
			// Fetches details and album photos for the linked activity, which both the footer and
			// the picture pickers use.
			if (movement != null && !TextUtils.isEmpty(movement.getActivityId())) {
				loadMovement(movement.getActivityId());
			}
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Keys here must match those read in onCreate; objects that are null and lists that are
		// empty are left out, and onCreate treats their absence as null or empty.
		super.onSaveInstanceState(outState);
		if (article != null) {
			outState.putParcelable("state_data", article);
		}
		if (movementInfo != null) {
			outState.putParcelable("state_data1", movementInfo);
		}
		if (movementAlbums != null) {
			outState.putParcelable("state_data2", movementAlbums);
		}
		if (movement != null) {
			outState.putParcelable("state_data3", movement);
		}

		if (!paragraphs.isEmpty()){
			outState.putParcelableArrayList("state_listdata", (ArrayList<? extends Parcelable>)paragraphs);
		}
		if (!deletedParagraphIds.isEmpty()){
			outState.putStringArrayList("state_listdata1", (ArrayList<String>)deletedParagraphIds);
		}

		outState.putBoolean("state_state1", editable);
		outState.putBoolean("state_state", modified);
	}

	/**
	 * 初始化视图
	 * @param savedInstanceState
	 */
	private void initViews(Bundle savedInstanceState, List<String> images) {
		// Builds the header (title, cover, insert-at-top button) and the footer (linked activity)
		// around the list, then fills them from article.
		TopTitleView topTitleView = (TopTitleView) findView(R.id.title_bar);
		topTitleView.setTopTitleViewClickListener(this);
		topTitleView.setRightButtonText(R.string.done);
		listView = (ListView) findView(R.id.listview);
		listView.setBackgroundResource(R.color.white);

		View headerView = View.inflate(this, R.layout.item_article_edit_header, null);
		// The header and the footer are added as non-selectable rows, so list item clicks never
		// report them; their buttons use their own listeners.
		listView.addHeaderView(headerView, null, false);
		headerView.findViewById(R.id.iv_add_parageagh).setOnClickListener(this);
		coverView = (ImageView) headerView.findViewById(R.id.iv_cover);
		coverView.setOnClickListener(this);
		ViewGroup.LayoutParams lp = coverView.getLayoutParams();
		// The cover keeps a 375:186 shape: a screen 1080 pixels wide gives 1080 * 186 / 375 = 535
		// pixels of height after integer division.
		lp.height = ToastUtil.getScreenWidth(this) * 186 / 375;	
		coverView.setLayoutParams(lp);
		titleCountView = (TextView) headerView.findViewById(R.id.tv_limit_munber);
		footerView = View.inflate(this, R.layout.item_article_edit_footer, null);
		listView.addFooterView(footerView, null, false);
		movementStub = (ViewStub) footerView.findViewById(R.id.vs_movement);
		footerView.findViewById(R.id.ll_add).setOnClickListener(this);
		footerView.findViewById(R.id.iv_deletemovement).setOnClickListener(this);
		
		previewButton = (TextView) findViewById(R.id.tv_preview);
		saveDraftButton = (TextView) findViewById(R.id.tv_save_draft);
		previewButton.setOnClickListener(this);
		saveDraftButton.setOnClickListener(this);
		
		// The draft button is shown only for content from images or a draft; an already published
		// article can only be submitted.
		if (!(fromParagraphs || isDraft)) {
			saveDraftButton.setVisibility(View.GONE);
		}

		titleEdit = (EditText) headerView.findViewById(R.id.et_title);       
        if (!TextUtils.isEmpty(article.getTheme())) {  
        	titleEdit.setText(article.getTheme());  
        }  
        // Puts the cursor after any existing title.
        titleEdit.setSelection(titleEdit.length()); 
        // Together with the watcher below, the title is capped at 50 characters and the counter
        // shows what is left, e.g. 12 typed characters show 38.
        titleEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
        
        titleEdit.addTextChangedListener(new TextWatcher(){

            public void afterTextChanged(Editable arg0) {
                int number = 50 - titleEdit.getText().length();
                titleCountView.setText(String.valueOf(number));
                modified = true;
            }

            public void beforeTextChanged(CharSequence arg0, int arg1,
                    int arg2, int arg3) {
            }

            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                    int arg3) {
            }
        });
        
		// Cover priority: a local file path held in getArticleDescription, then the server URL,
		// then the first image passed in, which is also stored as the description so the tasks
		// upload it as the cover.
		if (article.getArticleDescription() != null) {
			ImageDisplayHelper.displayLoadingStatus(this, coverView, article.getArticleDescription());
		} else if (!TextUtils.isEmpty(article.getArticleImgUrl())) {
			String url = article.getArticleImgUrl();
			// A server URL gets "_middle" appended unless it already ends with "_small" or
			// contains "albumPhoto", e.g. ".../a.jpg" becomes ".../a.jpg_middle".
			if (!TextUtils.isEmpty(url) && !url.endsWith("_small") && !url.contains("albumPhoto")) {
				url = url + "_middle";
			}
			ImageDisplayHelper.displayLoadingStatus(this, coverView, url);
		} else {
			if (fromParagraphs && images != null && !images.isEmpty()) {
				ImageDisplayHelper.displayLoadingStatus(this, coverView, images.get(0));
				article.setArticleDescription(images.get(0));
			}
		}
		
		// Shows either the add-activity row or the linked activity card, matching the current
		// movement.
		refreshMovementView();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Every click, including preview and save draft, is ignored while a draft is still
		// loading.
		if (!editable) {
			return;
		}
		
		if (id == R.id.tv_preview) {
			// Preview works on a copy so the title, time and publisher fields set here do not
			// change the working article.
			Article preview = new Article(article);
			preview.setTheme(titleEdit.getText().toString());
			preview.setArticleCreateTime(new Date().getTime());
			// Content built from images has no publisher yet, so the preview shows the current
			// user as the author.
			if (fromParagraphs) {
				User user = Session.getUser(userSession);
				preview.setPublisherUserId(user.getUserId());
				preview.setPublisherUserName(user.getUserName());
				preview.setPublisherImgUrl(user.getUserIconUrlSmall());
			}
			if (movement != null) {
				preview.setLinkedActivityId(movement.getActivityId());
				preview.setActivityEndTime(movement.getEndTime());
				preview.setActivityStartingTime(movement.getStartingTime());
				preview.setActivityImgUrl(movement.getHomeImgUrl());
				preview.setActivityTitle(movement.getActivityName());
			} else {
				preview.setLinkedActivityId(null);
			}
			// Preview receives the live paragraphs list, including paragraphs with only local
			// pictures.
			ArticleDetailActivity.startWithParagraphs(this, preview, paragraphs);
		} else if (id == R.id.iv_add_parageagh) {
			ArticleParagraph paragraph = new ArticleParagraph();
			paragraph.setParagraphExtra(UUID.randomUUID().toString().replace("-", ""));
			// The header button inserts a blank paragraph with a fresh key at the top of the list.
			paragraphs.add(0, paragraph);
			adapter.notifyDataSetChanged();
		} else if (id == R.id.ll_add) {
			ArticleMovementSearchActivity.start(this, REQUEST_MOVEMENT_SEARCH);
		} else if (id == R.id.iv_cover) {
			// With activity details loaded, the activity photo picker opens if the album or the
			// gallery has any photo; otherwise, or with no details, the phone album opens. The
			// null key marks the result as the cover.
			if (movementInfo != null) {
				boolean albumEmpty = movementAlbums == null || movementAlbums.getPhotoList() == null 
						|| movementAlbums.getPhotoList().isEmpty();
				boolean noGallery = movementInfo.getMovement().getActivityPhotoGalleryList() == null 
						|| movementInfo.getMovement().getActivityPhotoGalleryList().isEmpty();
				if (albumEmpty && noGallery) {
					PhotoAlbumActivity.startSetCover(this, null, REQUEST_PHOTO_ALBUM);
				} else {
					ArticlePicturePickupActivity.launchSetCover(self, movementInfo, movementAlbums, null, REQUEST_PICTURE_PICKUP);
				}
			} else {
				PhotoAlbumActivity.startSetCover(this, null, REQUEST_PHOTO_ALBUM);
			}
		} else if (id == R.id.iv_deletemovement) {
			// Unlinking drops the details and album too, so picture taps fall back to the phone
			// album and UploadTask sees the link as removed.
			movement = null;
			movementInfo = null;
			movementAlbums = null;
			refreshMovementView();
		} else if (id == R.id.tv_save_draft) {
			// Saving a draft submits without publishing, which also skips the title and paragraph
			// checks in submit.
			submit(false);
		} else if (id == R.id.rl_movement) {
			// The card's movement is stored under this tag key by refreshMovementView.
			Movement movement = (Movement) v.getTag(R.id.rl_movement);
			MovementActivity.start(self, movement);
		} else if (id == R.id.iv_delete) {
			ArticleParagraph paragraph = (ArticleParagraph) v.getTag();
			paragraphs.remove(paragraph);
			// Only paragraphs that already have a server id need a delete call later; a new one is
			// just dropped from the list.
			if (paragraph.getParagraphId() > 0) {
				deletedParagraphIds.add(String.valueOf(paragraph.getParagraphId()));
			}
			modified = true;
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onBackPressed() {
		// Back goes through the same confirmation as the title bar's back button.
		if (confirmLeave()) {
			super.onBackPressed();
		}
	}

	/**
	 * Returns true only when the caller may leave right away; when a dialog is shown it returns
	 * false and the dialog's buttons call finish themselves.
	 */
	private boolean confirmLeave() {
		// Content built from images always asks whether to save it as a local draft; "no save"
		// just closes.
		if (fromParagraphs) { // 保存为草稿
			AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(self);
			dialogBuilder.setTitle(getString(R.string.article_savetodraft));
			dialogBuilder.setPositiveButton(getString(R.string.save));
			dialogBuilder.setNegativeButton(getString(R.string.no_save));
			dialogBuilder.show();  
			dialogBuilder.setMessage("");
			dialogBuilder.getDialog().setOnPositiveListener(new ConfirmDialog.ConfirmListener() {
				@Override
				public void onConfirm(ConfirmDialog dialog) {
                    saveArticle();
					Intent result = new Intent();
                    // Reports success with the flag false, telling the caller the content was kept
                    // as a draft and not published.
                    result.putExtra("contant_flag", false);
                    setResult(RESULT_OK, result);
                    finish();
				}
			});
			dialogBuilder.getDialog().setOnNegativeListener(new ConfirmDialog.ConfirmListener() {
				@Override
				public void onConfirm(ConfirmDialog dialog) {
					finish();
				}
			});
			return false;
		} else if (modified) { // 是否退出
			AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(self);
			if (isDraft && !TextUtils.isEmpty(article.getArticleSummary())) { 
				dialogBuilder.setTitle(getString(R.string.article_quit_draft));
			} else {
				dialogBuilder.setTitle(getString(R.string.article_posted_quit));
			}
			dialogBuilder.show();               
			dialogBuilder.setMessage("");
			dialogBuilder.getDialog().setOnPositiveListener(new ConfirmDialog.ConfirmListener() {
				@Override
				public void onConfirm(ConfirmDialog dialog) {
					if (isDraft && !TextUtils.isEmpty(article.getArticleSummary())) {
						saveArticle();
					} 
					finish();
				}
			});
			return false;
		} else {
			return true;
		}
	}
	
	private void saveArticle() {
		// Stores a copy stamped with the current title, user and time, so the working article
		// itself is not changed.
		Article saveArticle = new Article(article);
		saveArticle.setTheme(titleEdit.getText().toString().trim());
		User user = Session.getUser(userSession);
		saveArticle.setPublisherUserId(user.getUserId());
		saveArticle.setPublisherUserName(user.getUserName());
		saveArticle.setPublisherImgUrl(user.getUserIconUrlSmall());
		saveArticle.setArticleCreateTime(new Date().getTime());
		if (movement != null) {
			saveArticle.setLinkedActivityId(movement.getActivityId());
			saveArticle.setActivityEndTime(movement.getEndTime());
			saveArticle.setActivityStartingTime(movement.getStartingTime());
			saveArticle.setActivityImgUrl(movement.getHomeImgUrl());
			saveArticle.setActivityTitle(movement.getActivityName());
		} else {
			saveArticle.setLinkedActivityId(null);
		}
		
		// getArticleSummary holds the local draft key; when set, the existing draft is overwritten
		// together with the paragraphs, otherwise a new draft row is inserted.
		String articleId = saveArticle.getArticleSummary();
		if (!TextUtils.isEmpty(articleId)) { // 本地草稿已存在
			ArticleDao.updateArticle(this, articleId, saveArticle, paragraphs);
		} else {
			// A new draft gets an article uuid in the same dashless UUID form.
			String articleUuid = UUID.randomUUID().toString().replace("-", "");
			ArticleDao.insertArticle(this, user.getUserId(), saveArticle, articleUuid, paragraphs);
		}
	}

	@Override
	public void onTopTitleClick(TopTitleView topTitleView, View view, int position) {
		// Position 0 is the back button and position 1 is the done button; done publishes only
		// when editing is unlocked.
		if (position == 0) { // 返回
			if (confirmLeave()) {
				finish();
			}
		} else if (position == 1) { // 提交
			if (editable) {
				submit(true);
			}
		}
	}
	
	/**
	 * 刷新关联活动
	 */
	private void refreshMovementView() {
		View addView = footerView.findViewById(R.id.ll_add);
		View deleteView = footerView.findViewById(R.id.iv_deletemovement);
		// With no linked activity only the add row is visible; with one, the add row is hidden and
		// the delete button and card are shown.
		if (movement == null) {
			addView.setVisibility(View.VISIBLE);
			deleteView.setVisibility(View.GONE);
			if (movementView != null) {
				movementView.setVisibility(View.GONE);
			}
		} else {
			addView.setVisibility(View.GONE);
			deleteView.setVisibility(View.VISIBLE);
			if (movementView == null) {
				movementView = movementStub.inflate();
			}
			TextView movementTitle = (TextView) movementView.findViewById(R.id.tv_movement_title);
			TextView movementDate = (TextView) movementView.findViewById(R.id.tv_movement_date);
			ImageView movementCover = (ImageView) movementView.findViewById(R.id.iv_movement_cover);
			movementView.setVisibility(View.VISIBLE);
			String url = movement.getHomeImgUrl();
			// The card picture asks for the "_little" URL unless the URL already ends with
			// "_small".
			if (!TextUtils.isEmpty(url) && !url.endsWith("_small")) {
				url = url + "_little";
			}
			ImageDisplayHelper.displayActivityLoading(this, movementCover, url, R.drawable.activity_default_loading);
			movementTitle.setText(movement.getActivityName());
			movementDate.setText(MatchTextFormatter.formatTimeRangeAlt(this, movement.getStartingTime(), movement.getEndTime()));
			// The tag lets onClick open the activity that the card showed when it was bound.
			movementView.setTag(R.id.rl_movement, movement);
			movementView.setOnClickListener(this);
		}
	}
	
	/**
	 * 提交
	 */
	private void submit(boolean publish) {
		String title = titleEdit.getText().toString().trim();
		// Only publishing is validated: it needs a non-blank title and at least one paragraph, and
		// every paragraph needs a local picture, a server picture or text.
		if (publish) {
			if (TextUtils.isEmpty(title)) {
				ToastUtil.showToast(this, R.string.article_input_title_pls);
				return;
			}
			if (paragraphs.isEmpty()) {
				ToastUtil.showToast(this, R.string.article_paragraph_request);
				return;
			}
			for (ArticleParagraph paragraph : paragraphs) {
				if (TextUtils.isEmpty(paragraph.getParagraphNote())
						&& TextUtils.isEmpty(paragraph.getParagraphImgUrl())
						&& TextUtils.isEmpty(paragraph.getParagraphText())) {
					ToastUtil.showToast(this, R.string.article_paragraph_imagetext_request);
					return;
				}
			}
		}
		
		// E.g. content from images, or a draft with no server id, is sent in full by PublishTask;
		// an article already on the server, or a draft that has one, is sent as changes by
		// UploadTask.
		if (fromParagraphs || (isDraft && article.getActivityId() == null)) { // 全部从本机上传
			publishArticle(title, publish);
		} else { // 部分数据已保存在服务器端
			uploadArticle(title, publish, isDraft);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// Text results find the paragraph by server id when it is positive, or by the random
			// key when the id is 0, and then replace only its text.
			if (requestCode ==REQUEST_CONTENT) { // 编辑内容
				ArticleParagraph newParagraph = data.getParcelableExtra("constant_data");
				if (newParagraph != null) {
					String text = data.getStringExtra("contant_value");
					for (ArticleParagraph paragraph : paragraphs) {
						if ((newParagraph.getParagraphId() > 0 && newParagraph.getParagraphId() == paragraph.getParagraphId())
								|| (newParagraph.getParagraphId() == 0 && newParagraph.getParagraphExtra() != null 
								&& newParagraph.getParagraphExtra().equals(paragraph.getParagraphExtra()))) {
							paragraph.setParagraphText(text);
							modified = true;
							adapter.notifyDataSetChanged();
							break;
						}
					}
				}
			} else if (requestCode == REQUEST_PHOTO_ALBUM) { // 图片
				if (data != null) {
					String extra = data.getStringExtra("constant_key");
					String url = data.getStringExtra("constant_picture");
					// The album can return one path under "constant_picture" or a list under
					// "constant_data"; only the first entry of the list is used.
					if (url == null) {
						List<String> urls = data.getStringArrayListExtra("constant_data");
						if (urls != null && !urls.isEmpty()) {
							url = urls.get(0);
						}
					}
					if (url != null) {
						// A key means a paragraph asked for the picture; no key means the cover,
						// whose local path goes into getArticleDescription for upload.
						if (extra != null) {
							for (ArticleParagraph paragraph : paragraphs) {
								if (extra.equals(paragraph.getParagraphExtra())) {
									paragraph.setParagraphNote(url);
									modified = true;
									adapter.notifyDataSetChanged();
									break;
								}
							}
						} else {
							article.setArticleDescription(url);
							ImageDisplayHelper.displayLoadingStatus(this, coverView, url);
							modified = true;
						}
					}
				}
			} else if (requestCode == REQUEST_PICTURE_PICKUP) { // 拾图
				if (data != null) {
					String extra = data.getStringExtra("constant_key");
					AlbumPhoto photo = data.getParcelableExtra("constant_data");
					// The picker can return a list or a single string under "constant_picture"; a
					// single string is wrapped into a one-element list.
					List<String> images = data.getStringArrayListExtra("constant_picture");
					if (images == null) {
						images = new ArrayList<String>();
						images.add(data.getStringExtra("constant_picture"));
					}
					
					// A photo from the activity album is already on the server, so its URLs are
					// stored and the local path is cleared, which makes the tasks send the URL and
					// no file.
					if (photo != null) {
						if (extra != null) {
							for (ArticleParagraph paragraph : paragraphs) {
								if (extra.equals(paragraph.getParagraphExtra())) {
									paragraph.setParagraphImgUrl(photo.getPhotoUrl());
									paragraph.setParagraphSmallImgUrl(photo.getPhotoUrlSmall());
									paragraph.setParagraphNote(null);
									// The photo's description fills in the text only when the
									// paragraph has none.
									if(TextUtils.isEmpty(paragraph.getParagraphText())){
										paragraph.setParagraphText(photo.getDescription());
									}
									modified = true;
									adapter.notifyDataSetChanged();
									break;
								}
							}
						} else {
							article.setArticleImgUrl(photo.getPhotoUrl());
							// Clearing the local cover path makes the tasks send the album URL for
							// the cover instead of a file.
							article.setArticleDescription(null);
							ImageDisplayHelper.displayLoadingStatus(this, coverView, photo.getPhotoUrl());
							modified = true;
						}
					} else if (images != null && !images.isEmpty()) {
						if (extra != null) {
							for (ArticleParagraph paragraph : paragraphs) {
								if (extra.equals(paragraph.getParagraphExtra())) {
									paragraph.setParagraphNote(images.get(0));
									modified = true;
									adapter.notifyDataSetChanged();
									break;
								}
							}
						} else {
							article.setArticleDescription(images.get(0));
							ImageDisplayHelper.displayLoadingStatus(this, coverView, images.get(0));
							modified = true;
						}
					}
				}
			} else if (requestCode == REQUEST_MOVEMENT_SEARCH) { // 活动搜索
				String keyword = data.getStringExtra("constant_key");
				data.getStringExtra("contant_flag");
				Movement newMovement = data.getParcelableExtra("constant_data");
				// A chosen activity replaces the link, clears the details of the previous one and
				// starts loading its own.
				if (newMovement != null) { // 新建
					movement = newMovement;
					movementInfo = null;
					movementAlbums = null;
					refreshMovementView();
					loadMovement(movement.getActivityId());
					modified = true;
				} else if (!TextUtils.isEmpty(keyword)) { // 查询
					// A keyword instead opens the full search screen with the same request code,
					// so its result returns to this branch.
					MovementSearchActivity.startForResult(this, keyword, REQUEST_MOVEMENT_SEARCH);
				}
			}
		}
	}

	private void publishArticle(String title, boolean publish) {
		// On API 11 and later the task runs on the shared executor from ThreadPools; older
		// platforms use execute().
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new PublishTask(article, title, paragraphs, publish).executeOnExecutor(ThreadPools.getExecutor());
		} else {
			new PublishTask(article, title, paragraphs, publish).execute();
		}
	}
	
	private void uploadArticle(String title, boolean publish, boolean isDraft) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new UploadTask(article, title, paragraphs, publish, isDraft).executeOnExecutor(ThreadPools.getExecutor());
		} else {
			new UploadTask(article, title, paragraphs, publish, isDraft).execute();
		}
	}

	/**
	 * 完成编辑 
	 * @param publish 是否发表
	 */
	private void finishWithResult(boolean publish) {
		Intent intent = null;
		// Callers that opened the screen with image paths or a draft get a "contant_flag" extra
		// telling whether the article was published; other callers get a plain RESULT_OK.
		if (fromParagraphs || isDraft) {
			intent = new Intent();
			intent.putExtra("contant_flag", publish);
		}
		if (intent != null) {
			setResult(RESULT_OK, intent);
		} else {
			setResult(RESULT_OK);
		}
		finish();
	}
	
	private void copyArticleFields(Article serverArticle) {
		// Keeps the server ids from a partly failed publish, so retrying submit reuses the created
		// article instead of creating a new one.
		article.setActivityId(serverArticle.getActivityId());
		article.setParagraphId(serverArticle.getParagraphId());
		article.setTheme(serverArticle.getTheme());
		article.setArticleCreateTime(serverArticle.getArticleCreateTime());
		article.setArticleImgUrl(serverArticle.getArticleImgUrl());
		article.setArticleDescription(serverArticle.getArticleDescription());
		article.setParagraphs(serverArticle.getParagraphs());
		
		article.setLinkedActivityId(serverArticle.getLinkedActivityId());
		article.setActivityEndTime(serverArticle.getActivityEndTime());
		article.setActivityStartingTime(serverArticle.getActivityStartingTime());
		article.setActivityImgUrl(serverArticle.getActivityImgUrl());
		article.setActivityTitle(serverArticle.getActivityTitle());
	}

	/**
	 * 获取文章信息
	 */
	@SuppressWarnings("unchecked")
	protected void loadArticle(String id) {
		// Reads an article by its local draft key or its server id; the result arrives in
		// onArticleLoaded.
		LoadTask task = new LoadTask(this, id, false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(ThreadPools.getExecutor());
		} else {
			task.execute();
		}
	}
	
	/**
	 * 从服务器获取活动信息
	 */
	@SuppressWarnings("unchecked")
	protected void loadMovement(String id) {
		// Reads the activity details and album; the results arrive in onMovementLoaded and in
		// movementAlbums.
		LoadTask task = new LoadTask(this, id, true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(ThreadPools.getExecutor());
		} else {
			task.execute();
		}
	}
	
	/**
	 * 文章获取完成
	 */
	protected void onArticleLoaded(Article result) {
		// The loaded article replaces the working copy and unlocks editing; paragraphs are
		// replaced only when the loaded article has a list.
		article = result;
		editable = true;
		if (article.getParagraphs() != null) { 
			paragraphs.clear();
			paragraphs.addAll(article.getParagraphs());
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * 活动获取完成
	 */
	protected void onMovementLoaded(MovementInfo result) {
		Movement newMovement = result.getMovement();
		// Results for an activity the user has since removed or replaced are ignored, so a late
		// reply cannot bring back a stale link.
		if (movement != null && movement.getActivityId().equals(newMovement.getActivityId())) {
			movementInfo = result;
			movement = newMovement;
			refreshMovementView();
		}
	}
	
	/**
	 * 发表任务
	 */
	private class PublishTask extends BaseTask<Void, Float, ApiResult> {
		private Article article;
		private String title;
		/**
		 * The same list instance as the activity's paragraphs, so ids and URLs written here show
		 * in the editor once the task ends.
		 */
		private List<ArticleParagraph> paragraphs;
		private final boolean isPublish;
		
		public PublishTask(Article article, String title, List<ArticleParagraph> paragraphs, boolean isPublish) {
			super(ArticleEditActivity.this);
			this.article = article;
			this.title = title;
			this.paragraphs = paragraphs;
			this.isPublish = isPublish;
		}

		@Override
		protected ApiResult doInBackground(Void... params) {
			String userId = Session.getUserId(userSession);
			// The link is read from the activity's current movement when the task runs, not when
			// it was created.
			String activityId = movement != null ? movement.getActivityId() : null;
			
			// 文章主图
			String iconUrl = null;
			File iconFile = null;
			// The cover is sent both as its server URL and, when a local path exists, as a
			// compressed file.
			iconUrl = article.getArticleImgUrl();
			if (article.getArticleDescription() != null) {
				String path = BitmapUtils.compressImage(self, article.getArticleDescription());
				iconFile = path != null ? new File(path) : null;
			}

			// Creates or reuses the article: the server id is null for a first publish and set
			// after a partial failure. The count passed is the paragraphs plus one, e.g. 3
			// paragraphs send 4, and the state is 1 for publish or 2 for draft.
			ApiResult result = ArticleApi.createArticle(self, userId, article.getActivityId(),article.getParagraphId() ,activityId, 
					paragraphs.size() + 1, isPublish ? 1 : 2, title, iconFile, iconUrl);
			if (result != null && result.isSuccess()) {
				ArticleResult artResult = (ArticleResult) result.getData();
				String articleId = artResult.getArticleId();

				// 更新文章信息
				Article newArt = new Article();
				newArt.setActivityId(artResult.getArticleId());
				newArt.setParagraphId(artResult.getParagraphId());
				newArt.setTheme(title);
				newArt.setArticleCreateTime(new Date().getTime());
				newArt.setArticleImgUrl(artResult.getImgUrl());
				newArt.setArticleDescription(null);
				if (artResult.isFinish()) {
					newArt.setParagraphs(paragraphs);
				}
				if (movement != null) {
					newArt.setLinkedActivityId(movement.getActivityId());
					newArt.setActivityEndTime(movement.getEndTime());
					newArt.setActivityStartingTime(movement.getStartingTime());
					newArt.setActivityImgUrl(movement.getHomeImgUrl());
					newArt.setActivityTitle(movement.getActivityName());
				}
				
				// Paragraph positions start at 1 and follow list order.
				int sort = 1;
				for (ArticleParagraph paragraph : paragraphs) {
					iconUrl = paragraph.getParagraphImgUrl();
					iconFile = null;
					// A paragraph with a local picture sends a compressed copy of it together with
					// any server URL.
					if (paragraph.getParagraphNote() != null) {
						String path = BitmapUtils.compressImage(self, paragraph.getParagraphNote());
						iconFile = path != null ? new File(path) : null;
					}

					ApiResult paraResult = ArticleApi.saveArticleParagraph(self, userId,articleId, paragraph.getParagraphId(), 
							paragraph.getParagraphText(), sort++, iconFile, iconUrl);
					if (paraResult != null && paraResult.isSuccess()) {
						ArticleResult para = (ArticleResult) paraResult.getData();
						// The server id and URL are written back into the shared paragraph and the
						// local paths are cleared, so a retry edits the saved paragraph instead of
						// uploading it again.
						paragraph.setParagraphId(para.getParagraphId());
						if (!TextUtils.isEmpty(para.getImgUrl())) {
							paragraph.setParagraphImgUrl(para.getImgUrl());
						}
						paragraph.setParagraphNote(null);
						paragraph.setParagraphSmallImgUrl(null);
						
						// When the server reports the article finished, it is marked complete and
						// any local draft with the same key is deleted.
						if (para.isFinish()) { // 已提交完成
							newArt.setParagraphs(paragraphs);
							if (!TextUtils.isEmpty(article.getArticleSummary())) {
								ArticleDao.deleteArticle(self, article.getArticleSummary());
							}
						}
					} else {
						// The first failed paragraph stops the loop; the result still counts as
						// successful, but newArt then lacks paragraphs unless a finish was already
						// seen.
						break;
					}
				}
				result.setArticle(newArt);
			}
			return result;
		}

		@Override
		protected void onPostExecute(ApiResult result) {
			onPublishResult(result);
		}

		protected void onPublishResult(ApiResult result) {
			// Calls the base class so BaseTask can run its own completion handling before this
			// outcome is handled.
			super.onPostExecute(result);
			if (result != null && result.isSuccess()) {
				Article newArt = (Article) result.getArticle();
				// A paragraphs list means the server finished the article, so the screen closes;
				// otherwise the ids gained so far are copied into the working article and the user
				// can submit again.
				if (newArt.getParagraphs() != null) { // 已提交完成
					finishWithResult(isPublish);
				} else { // 提交未完成
					copyArticleFields(newArt);
					ToastUtil.showToast(self, R.string.article_post_failed);
				}
			} else {
				ApiClient.showResultError(self, result);
			}
		}
	}
	
	/**
	 * 活动/文章获取任务
	 */
	private static class LoadTask extends BaseTask<Void, Object, ApiResult> {
		/**
		 * The weak reference lets the activity be collected while the load runs; a collected
		 * activity makes the task return null and skip all callbacks.
		 */
		private final WeakReference<ArticleEditActivity> activityRef;
		private final String id;
		private final boolean isMovement;
		public LoadTask(ArticleEditActivity activity, String id, boolean isMovement) {
			super(activity);
			activityRef = new WeakReference<ArticleEditActivity>(activity);
			this.id = id;
			this.isMovement = isMovement;
		}

		@Override
		protected ApiResult doInBackground(Void... params) {
			ArticleEditActivity activity = activityRef.get();
			ApiResult result = null;
			if (activity != null) {
				CircleInfo circle = null;
				String userId = Session.getUserId(activity.userSession);
				if (isMovement) { // 活动
					// 缓存
					result = ActivityApi.getActivityDetailCached(activity, userId, id);
					if (result != null && result.isSuccess()) {
						MovementInfo movementInfo = (MovementInfo) result.getData();
						publishProgress(movementInfo);
						circle = movementInfo.getCircleInfo();
					}
					
					// 服务器端
					result = ActivityApi.getActivityDetail(activity, userId, id);
					if (result != null && result.isSuccess()) {
						MovementInfo movementInfo = (MovementInfo) result.getData();
						circle = movementInfo.getCircleInfo();
					}
					
					// 活动相册
					if (circle != null) {
						ApiResult albumResult = ActivityApi.getAlbumPhotoListCached(activity, circle.getAlbumId());
						if (albumResult != null && albumResult.isSuccess()) {
							MovementAlbumList albums = (MovementAlbumList) albumResult.getData();
							publishProgress(albums);
						}
						
						// 活动相册
						albumResult = ActivityApi.getAlbumPhotos(activity, circle.getAlbumId(), 1, 24);
						if (albumResult != null && albumResult.isSuccess()) {
							MovementAlbumList albums = (MovementAlbumList) albumResult.getData();
							publishProgress(albums);
						}
					}
				} else if (id.length() > 30) { // 文章
					Article article = ArticleDao.getArticle(activity, id);
					if(article != null){
						List<ArticleParagraph> paragraphs = ArticleDao.getParagraphs(activity, id);
						article.setParagraphs(paragraphs);
						// A local hit is wrapped in a success result so onLoadResult handles both
						// sources the same way; a missing draft leaves the result null, and
						// editing stays locked.
						result = new ApiResult();
						result.setStatus("success");
						result.setData(article);
					}
				} else {
					result = ArticleApi.getArticleDetail(activity, userId, id);
					if (result != null && result.isSuccess()) {
						Article info = (Article) result.getData();
					}
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(ApiResult result) {
			onLoadResult(result);
		}
		
		/**
		 * Calls the base class first, then routes a successful result by kind; failures are
		 * dropped without a message.
		 */
		protected void onLoadResult(ApiResult result) {
			super.onPostExecute(result);
			ArticleEditActivity activity = activityRef.get();
			if (activity != null) {
				if (result != null && result.isSuccess()) {
					if (isMovement) {
						activity.onMovementLoaded((MovementInfo) result.getData());
					} else {
						activity.onArticleLoaded((Article) result.getData());
					}
				}
			}
		}
		
		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
			ArticleEditActivity activity = activityRef.get();
			if (activity != null && values.length > 0) {
				if (values[0] instanceof MovementInfo) {
					activity.onMovementLoaded((MovementInfo) values[0]);
				} else if (values[0] instanceof MovementAlbumList) {
					// Album lists only go into movementAlbums and do not refresh any view; they
					// matter when a picture picker opens next.
					activity.movementAlbums = (MovementAlbumList) values[0];
				}
			}
		}
	}
	
	/**
	 * 更新任务
	 */
	private class UploadTask extends BaseTask<Void, Float, ApiResult> {
		private Article article;
		private String title;
		/**
		 * The same list instance as the activity's paragraphs, updated in place as each paragraph
		 * is saved.
		 */
		private List<ArticleParagraph> paragraphs;
		private final boolean isPublish;
		private final boolean isDraft;

		public UploadTask(Article article, String title, List<ArticleParagraph> paragraphs, boolean isPublish, boolean isDraft) {
			super(ArticleEditActivity.this);
			this.article = article;
			this.title = title;
			this.paragraphs = paragraphs;
			this.isPublish = isPublish;
			this.isDraft = isDraft;
		}

		@Override
		protected ApiResult doInBackground(Void... params) {
			String userId = Session.getUserId(userSession);

			// 更新文章信息
			boolean modifyArticle = false;
			String activityId = null;
			boolean relievedMovement = false;
			boolean published = false;
			// The article is updated when the link changed or was removed; a new link sends the
			// new activity id and an unlinked article sends null, with the relieve flag set in
			// both cases.
			if (movement != null && !movement.getActivityId().equals(article.getLinkedActivityId())) {
				activityId = movement.getActivityId();
				modifyArticle = true;
				relievedMovement = true;
			} else if (movement == null && article.getLinkedActivityId() != null) {
				modifyArticle = true;
				relievedMovement = true;
			}
			
			// Publishing a draft that already exists on the server also goes through this update,
			// with published set.
			if (isDraft && isPublish) { // 发表草稿
				modifyArticle = true;
				published = true;
			}
			
			ApiResult result = null;
			if (modifyArticle) {
				result = ArticleApi.updateArticle(self, userId, article.getActivityId(), 
						published, activityId, relievedMovement);
				// A failed article update stops the task before anything else is sent.
				if (result == null || !result.isSuccess()) {
					return result;
				}
			}
			
			// 文章主图上传
			String url = null;
			File file = null;
			// The cover is sent as a compressed file when a local path exists, otherwise as its
			// current server URL.
			if (article.getArticleDescription() != null) {
				String path = BitmapUtils.compressImage(self, article.getArticleDescription());
				file = path != null ? new File(path) : null;
			} else {
				url = article.getArticleImgUrl();
			}
			// Title and cover are stored as the article's own paragraph entry at position 0, so
			// body paragraphs are numbered from 1.
			ApiResult coverResult = ArticleApi.editParagraph(self, userId, article.getParagraphId(), title, 0, file, url);
			if (coverResult != null && coverResult.isSuccess()) {
				// A returned URL replaces the cover URL; the local path is cleared either way so
				// it is not uploaded again.
				url = (String) coverResult.getData();
				if (!TextUtils.isEmpty(url)) {
					article.setArticleImgUrl(url);
				}
				article.setArticleDescription(null);
				
				// 删除已删除的图文
				for (String paragraphId : deletedParagraphIds) {
					result = ArticleApi.deleteParagraph(self, userId, Integer.parseInt(paragraphId));
					if (result == null || !result.isSuccess()) {
						return result;
					}
				}

				// 按次序上传图文
				int sort = 1;
				for (ArticleParagraph paragraph : paragraphs) {
					// A paragraph with a server id is edited in place, sending a file only when it
					// has a new local picture and otherwise its URL.
					if (paragraph.getParagraphId() > 0) { // 服务器端已保存
						url = null;
						file = null;
						if (paragraph.getParagraphNote() != null) {
							String path = BitmapUtils.compressImage(self, paragraph.getParagraphNote());
							file = path != null ? new File(path) : null;
						} else {
							url = paragraph.getParagraphImgUrl();
						}
						
						result = ArticleApi.editParagraph(self, userId, paragraph.getParagraphId(), 
								paragraph.getParagraphText(), sort++, file, url);
						if (result != null && result.isSuccess()) {
							url = (String) result.getData();
							if (!TextUtils.isEmpty(url)) {
								paragraph.setParagraphImgUrl(url);
							}
							paragraph.setParagraphNote(null);
							paragraph.setParagraphSmallImgUrl(null);
						} else {
							return result;
						}
					} else {
						// A paragraph without a server id is created under the article's server
						// id, with its URL and any local picture, and receives its new id.
						url = paragraph.getParagraphImgUrl();
						file = null;
						if (paragraph.getParagraphNote() != null) {
							String path = BitmapUtils.compressImage(self, paragraph.getParagraphNote());
							file = path != null ? new File(path) : null;
						}
						
						result = ArticleApi.saveArticleParagraph(self, userId, article.getActivityId(), paragraph.getParagraphId(), 
								paragraph.getParagraphText(), sort++, file, url);
						if (result != null && result.isSuccess()) {
							ArticleResult para = (ArticleResult) result.getData();
							paragraph.setParagraphId(para.getParagraphId());
							if (!TextUtils.isEmpty(para.getImgUrl())) {
								paragraph.setParagraphImgUrl(para.getImgUrl());
							}
							paragraph.setParagraphNote(null);
							paragraph.setParagraphSmallImgUrl(null);
						} else {
							return result;
						}
					}
				}
			}
			// All steps succeeded, or the cover edit failed, so the cover result is what decides
			// success.
			return coverResult;
		}

		@Override
		protected void onPostExecute(ApiResult result) {
			onUploadResult(result);
		}

		protected void onUploadResult(ApiResult result) {
			super.onPostExecute(result);
			if (result != null && result.isSuccess()) {
				// The result flag is true only when a draft was published here; edits to a
				// published article report false.
				finishWithResult(isDraft && isPublish);
			} else {
				ApiClient.showResultError(self, result);
			}
		}
	}

	
	/**
	 * 内容适配器
	 */
	private static class ParagraphAdapter extends BaseAdapter implements View.OnClickListener {
		private final List<ArticleParagraph> paragraphs;
		/**
		 * Holds the activity itself so row clicks can read editable, movementInfo and
		 * movementAlbums and start screens for results.
		 */
		private final ArticleEditActivity activity;
		public ParagraphAdapter(ArticleEditActivity activity, List<ArticleParagraph> paragraphList) {
			paragraphs = paragraphList;
			this.activity = activity;
		}

		@Override
		public int getCount() {
			return paragraphs.size();
		}

		@Override
		public Object getItem(int position) {
			return paragraphs.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are positions, so they change whenever paragraphs are inserted, moved or
			// deleted.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each time a row is bound, focus is taken from whichever view holds it, such as the
			// title field.
			View focusView = activity.getCurrentFocus();
			if(focusView != null){
				focusView.clearFocus();  
			}
			
			ParagraphViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(activity, R.layout.item_paragraph_edit, null);
				holder = new ParagraphViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ParagraphViewHolder) convertView.getTag();
			}
			
			ArticleParagraph paragraph = paragraphs.get(position);
			// Every control in the row carries the paragraph it shows, so click handlers work on
			// the paragraph object instead of a position.
			holder.addButton.setTag(paragraph);
			holder.picView.setTag(paragraph);
			holder.noCoverView.setTag(paragraph);
			holder.contentRow.setTag(paragraph);
			holder.upButton.setTag(paragraph);
			holder.downButton.setTag(paragraph);
			holder.deleteButton.setTag(paragraph);
			
			holder.addButton.setOnClickListener(this);
			holder.noCoverView.setOnClickListener(this);
			holder.picView.setOnClickListener(this);
			holder.contentRow.setOnClickListener(this);
			holder.upButton.setOnClickListener(this);
			holder.downButton.setOnClickListener(this);
			// Delete goes to the activity's onClick, which also records the server id for
			// UploadTask.
			holder.deleteButton.setOnClickListener(activity);

			// The first row hides the up button and the last row hides the down button; a single
			// row hides both.
			if (position == 0) {
				holder.upButton.setVisibility(View.GONE);
			} else {
				holder.upButton.setVisibility(View.VISIBLE);
			}
			
			if (position == paragraphs.size() - 1) {
				holder.downButton.setVisibility(View.GONE);
			} else {
				holder.downButton.setVisibility(View.VISIBLE);
			}
			
			if (TextUtils.isEmpty(paragraph.getParagraphText())) {
				holder.contentText.setText(R.string.article_add_text);
			} else {
				// HTML text is shown as plain text, keeping its words and dropping its markup.
				if(HtmlUtil.isHtml(paragraph.getParagraphText())){
					Spanned spanned = Html.fromHtml(paragraph.getParagraphText());
					holder.contentText.setText(spanned.toString());
				}else{
					holder.contentText.setText(paragraph.getParagraphText());
				}
			}

			// The placeholder shows by default and the picture replaces it only when some image
			// source exists.
			holder.picView.setVisibility(View.INVISIBLE);
			holder.noCoverView.setVisibility(View.VISIBLE);
			// Picture source order: the local path, then the small server URL, then the full URL
			// with "_little" appended unless it ends with "_small" or contains "albumPhoto".
			if (!TextUtils.isEmpty(paragraph.getParagraphNote())) {
				holder.picView.setVisibility(View.VISIBLE);
				holder.noCoverView.setVisibility(View.GONE);
				ImageDisplayHelper.displayLoadingStatus(activity, holder.picView, paragraph.getParagraphNote());
			} else {
				String url = paragraph.getParagraphSmallImgUrl();
				if (TextUtils.isEmpty(url)) {
					url = paragraph.getParagraphImgUrl();
					if (!TextUtils.isEmpty(url) && !url.endsWith("_small") && !url.contains("albumPhoto")) {
						url = url + "_little";
					}
				}
				if (!TextUtils.isEmpty(url)) {
					holder.picView.setVisibility(View.VISIBLE);
					holder.noCoverView.setVisibility(View.GONE);
					ImageDisplayHelper.displayLoadingStatus(activity, holder.picView, url);
				}
			}
			return convertView;
		}
	
		static class ParagraphViewHolder {
			/**
			 * Views of one row, looked up once per inflated row and reused when the row is
			 * recycled.
			 */
			private ImageView addButton;				// 添加按钮
			private ImageView picView;				    // 图片
			private View noCoverView;					// 添加图片提示
			private TextView contentText;				// 文字内容
			private View contentRow;					// 文字内容行
			private View upButton;						// 向上按钮
			private View downButton;					// 向下按钮
			private View deleteButton;					// 删除按钮
			
			public ParagraphViewHolder(View view) {
				contentText = (TextView) view.findViewById(R.id.tv_paragraph_content);
				addButton = (ImageView) view.findViewById(R.id.iv_add_parageagh);
				picView = (ImageView) view.findViewById(R.id.iv_paragraph_pic);
				noCoverView = view.findViewById(R.id.ll_no_cover);
				contentRow = view.findViewById(R.id.rl_paragraph_content);
				upButton = view.findViewById(R.id.btn_up);
				downButton = view.findViewById(R.id.btn_down);
				deleteButton = view.findViewById(R.id.iv_delete);
			}
		}

		@Override
		public void onClick(View v) {
			int id = v.getId();
			// Row clicks are ignored while a draft is still loading.
			if (!activity.editable) {
				return;
			}
			
			if (id == R.id.iv_add_parageagh) {
				ArticleParagraph paraParagraph = (ArticleParagraph) v.getTag();
				// Inserts a blank paragraph with a fresh key just below the tapped one, e.g.
				// tapping row 2 inserts at index 3.
				int index = paragraphs.indexOf(paraParagraph) + 1;
				ArticleParagraph paragraph = new ArticleParagraph();
				paragraph.setParagraphExtra(UUID.randomUUID().toString().replace("-", ""));
				paragraphs.add(index, paragraph);
				notifyDataSetChanged();
			} else if (id == R.id.iv_paragraph_pic || id == R.id.ll_no_cover) {
				// The picture limit is checked only when the list has more than 30 paragraphs and
				// the empty placeholder was tapped; 30 or more paragraphs with a server or local
				// picture block adding another.
				if ((paragraphs.size() > 30) && (id == R.id.ll_no_cover)) {
					int picCount = 0;
					for (ArticleParagraph paragraph : paragraphs) {
						if (!(TextUtils.isEmpty(paragraph.getParagraphImgUrl()) && TextUtils.isEmpty(paragraph.getParagraphNote()))) {
							picCount++;
						}
					}
					if (picCount >= 30) { // 图片数量上限
						ToastUtil.showToast(activity, activity.getString(R.string.article_pic_limit_tips));
						return;
					}
				}
				ArticleParagraph paragraph = (ArticleParagraph) v.getTag();
				// A paragraph loaded from storage or the server may lack a key, so one is given
				// before the picker starts, letting onActivityResult find it.
				if (paragraph.getParagraphExtra() == null) {
					paragraph.setParagraphExtra(UUID.randomUUID().toString().replace("-", "")) ;
				}
				// Same choice as for the cover: the activity photo picker when loaded details have
				// album or gallery photos, otherwise the phone album.
				if (activity.movementInfo != null) {
					boolean albumEmpty = activity.movementAlbums == null || activity.movementAlbums.getPhotoList() == null 
							|| activity.movementAlbums.getPhotoList().isEmpty();
					boolean noGallery = activity.movementInfo.getMovement().getActivityPhotoGalleryList() == null 
							|| activity.movementInfo.getMovement().getActivityPhotoGalleryList().isEmpty();
					if (albumEmpty && noGallery) {
						PhotoAlbumActivity.startSingleSelect(activity, paragraph.getParagraphExtra(), REQUEST_PHOTO_ALBUM);
					} else {
						ArticlePicturePickupActivity.launch(activity, activity.movementInfo, activity.movementAlbums, 
								paragraph.getParagraphExtra(), REQUEST_PICTURE_PICKUP);
					}
				} else {
					PhotoAlbumActivity.startSingleSelect(activity, paragraph.getParagraphExtra(), REQUEST_PHOTO_ALBUM);
				}
			} else if (id == R.id.rl_paragraph_content) {
				// The text screen gets the whole paragraph and returns it with the new text, which
				// onActivityResult matches by id or key.
				ArticleParagraph paragraph = (ArticleParagraph) v.getTag();
				Intent intent = new Intent(activity, ArticleContentActivity.class);
				intent.putExtra("constant_data", paragraph);
				activity.startActivityForResult(intent, REQUEST_CONTENT);
			} else if (id == R.id.btn_up) {
				ArticleParagraph paragraph = (ArticleParagraph) v.getTag();
				// Moving up removes the paragraph and inserts it one place earlier, e.g. index 2
				// moves to 1; the first paragraph does not move.
				int index = paragraphs.indexOf(paragraph);
				if (index != 0) {
					paragraphs.remove(paragraph);
					paragraphs.add(index - 1, paragraph);
					activity.modified = true;
					notifyDataSetChanged();
				}
			} else if (id == R.id.btn_down) {
				ArticleParagraph paragraph = (ArticleParagraph) v.getTag();
				// Moving down is the mirror: index 1 moves to 2, and the last paragraph does not
				// move.
				int index = paragraphs.indexOf(paragraph);
				if (index != paragraphs.size() - 1) {
					paragraphs.remove(paragraph);
					paragraphs.add(index + 1, paragraph);
					activity.modified = true;
					notifyDataSetChanged();
				}
			} 
		}
	}
}
