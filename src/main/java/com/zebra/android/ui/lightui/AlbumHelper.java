/*
 * Drives a paged album photo grid. It loads server pages in the background, shows pending local
 * uploads ahead of them, and switches between a browsing mode and a multi-select delete mode.
 * Three lists hold the state: albumPhotos has server photos, localPhotos has uploads still pending
 * or failed, and remotePhotos is the very list the adapter displays, rebuilt by setPhotos as add
 * tile, then local, then album photos. A host calls restoreState or restoreStateWithPreview, then
 * bindViews, then refresh, forwards onActivityResult, saveState and onPause, and hears back
 * through AlbumCallback. Upload results arrive as local broadcasts and move finished photos from
 * localPhotos into albumPhotos.
 */
package com.zebra.android.ui.lightui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zebra.android.bo.AlbumPhoto;
import com.zebra.android.bo.MovementAlbumList;
import com.zebra.android.data.AlbumDataHelper;
import com.zebra.android.service.MovementAlbumService;
import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.paoyou.R;

import app.api.ActivityApi;
import app.api.AlbumApi;
import app.api.ApiClient;
import app.data.session.Session;
import app.http.ApiResult;
import app.http.ResultCallback;
import app.settings.SettingsApi;
import app.concurrent.ThreadPools;
import app.dialog.ActionSheet;
import app.dialog.AlertDialogBuilder;
import app.widget.LoadingDialog;
import app.dialog.ConfirmDialog;
import app.util.ToastUtil;

import in.srain.cube.views.GridViewWithHeaderAndFooter;
import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AlbumHelper implements View.OnClickListener
{

	/**
	 * Matched in onActivityResult to tell a photo pick result from a preview result.
	 */
	public static final int REQUEST_CODE_PICK = 2457;
	public static final int REQUEST_CODE_PREVIEW = 2456;
	/**
	 * Mode values are plain static ints; mode starts at MODE_NORMAL and is compared against these
	 * in the adapter and listeners, so the two must stay distinct.
	 */
	public static int MODE_NORMAL = 1;
	public static int MODE_SELECT = 2;

	public static final int ITEM_LIMIT = 10;

	public interface AlbumCallback
	{
		/**
		 * 打开单张照片.
		 */
		void openPhoto(AlbumPhoto photo);

		/**
		 * 当相册照片列表发生变化时回调.
		 */
		void onPhotosChanged(List<AlbumPhoto> photos);

		/**
		 * 打开相册预览.
		 *
		 * @param photos    需要预览的相册.
		 * @param index     预览的初始页码.
		 * @param albumId   相册ID.
		 * @param canDelete 是否能删除相册内容.
		 */
		void openPreview(final List<AlbumPhoto> photos, final int index, final String albumId, final boolean canDelete);

		//选择模式和普通模式两种状态
		void onModeChanged(int mode);

		/**
		 * 点击添加照片时回调.
		 **/
		void onAddPhoto();
	}

	private final Activity activity;
	private final SettingsApi account;
	private final AlbumCallback callback;
	private String parentId;
	private String parentName;
	private final String ownerId;
	private final String albumId;
	private final int uploadType;
	/**
	 * Photos known to be on the server, filled by appendPage and by finished uploads moved in at
	 * the front; saved to and restored from the state bundle.
	 */
	private final List<AlbumPhoto> albumPhotos = new ArrayList<>();
	/**
	 * Uploads not yet confirmed, either read from the local database or just picked; each is
	 * matched to upload broadcasts by its local UUID.
	 */
	private final List<AlbumPhoto> localPhotos = new ArrayList<>();
	/**
	 * Not a separate data set: this exact list is handed to PhotoAdapter as its backing list, so
	 * it holds what the grid shows, including the add placeholder.
	 */
	private final List<AlbumPhoto> remotePhotos = new ArrayList<>();

	private PtrClassicFrameLayout ptrLayout;
	private LoadingView loadingView;
	private GridViewWithHeaderAndFooter gridView;
	private View rootView;
	private View loadingFooter;
	private TextView leftButton;
	private TextView rightButton;

	private View managerLayout;

	private PhotoAdapter adapter;
	/**
	 * Last page number applied by appendPage; the scroll listener asks for pageIndex + 1.
	 */
	private int pageIndex;
	private final Handler handler = new Handler();
	/**
	 * hasMore gates scroll paging; pageLoading stops a second next-page request while one is in
	 * flight.
	 */
	private boolean hasMore = false;
	private boolean pageLoading;
	/**
	 * dataChanged reports through isChanged that photos were added, re-uploaded or deleted;
	 * showPreviewList picks between a whole-album preview and opening a single photo.
	 */
	private boolean dataChanged, showPreviewList;
	private boolean editMode;//标记是否可编辑相册
	private int mode = MODE_NORMAL;

	/**
	 * Created once by registerUploadReceiver and registered with LocalBroadcastManager.
	 */
	private BroadcastReceiver uploadReceiver;

	public boolean isChanged()
	{
		return dataChanged;
	}

	/**
	 * Returns the field itself, so callers see later page loads and deletions.
	 */
	public List<AlbumPhoto> getAlbumPhotos()
	{
		return albumPhotos;
	}

	/**
	 * The editMode argument only decides whether the upload receiver is registered here; the
	 * editMode field stays false until restoreStateWithPreview or setEditMode sets it. The adapter
	 * is created at once, so setPhotos calls work before bindViews.
	 */
	public AlbumHelper(Activity activity, SettingsApi account, Bundle savedInstanceState, String parentId, String parentName, String ownerId,
					   String albumId, AlbumCallback callback, int photoType, boolean editMode)
	{
		this.activity = activity;
		this.account = account;
		this.ownerId = ownerId;
		this.albumId = albumId;
		this.uploadType = photoType;
		this.callback = callback;
		this.parentId = parentId;
		this.parentName = parentName;
		adapter = new PhotoAdapter(this.activity, this, remotePhotos);
		loadingView = new LoadingView(this.activity, savedInstanceState);
		if (editMode)
		{
			registerUploadReceiver();
		}
	}

	public AlbumHelper(Activity activity, SettingsApi account, Bundle savedInstanceState, String parentId, String parentName, String ownerId,
					   String albumId, AlbumCallback callback, int photoType)

	{
		// Defaults to registering the upload receiver.
		this(activity, account, savedInstanceState, parentId, parentName, ownerId, albumId, callback, photoType, true);
	}

	/**
	 * 恢复相册的状态.
	 *
	 * @param savedInstanceState 状态包.
	 * @param editMode           是否可编辑相册.
	 */
	public void restoreState(Bundle savedInstanceState, boolean editMode)
	{
		// Keeps whole-album preview on.
		restoreStateWithPreview(savedInstanceState, editMode, true);
	}

	/**
	 * 恢复相册的状态.
	 *
	 * @param savedInstanceState 状态包.
	 * @param editMode           是否可编辑相册.
	 * @param showPreviewList    是否需要进行预览.<br />
	 *                           <li>{@code true}代表预览整个相册，即加载所有的照片列表；{@code false}代表单张图片预览, 只查看当前点击的照片<li/>.
	 */
	public void restoreStateWithPreview(Bundle savedInstanceState, boolean editMode, boolean showPreviewList)
	{
		this.editMode = editMode;
		this.showPreviewList = showPreviewList;
		// With a bundle the saved lists and flags are restored; without one, an editable album
		// reads its pending uploads from the database instead.
		if (savedInstanceState != null)
		{
			ArrayList<AlbumPhoto> photos = savedInstanceState.getParcelableArrayList("state_data_album");

			if (photos != null)
			{
				// The lists are appended to, not replaced, so restoring expects a fresh helper and
				// a single call.
				albumPhotos.addAll(photos);
			}
			photos = savedInstanceState.getParcelableArrayList("state_data1_album");
			if (photos != null)
			{
				localPhotos.addAll(photos);
			}


			dataChanged = savedInstanceState.getBoolean("state_state3_album");
			mode = savedInstanceState.getInt("state_state1_album");
			hasMore = savedInstanceState.getBoolean("state_state2_album");
			pageIndex = savedInstanceState.getInt("state_pageIndex_album");
			if (adapter != null)
			{
				// In select mode the grid shows only selectable photos; the add tile appears only
				// for an editable album in normal mode.
				adapter.setPhotos(mode == MODE_NORMAL ? albumPhotos : selectablePhotos(), localPhotos,
						this.editMode && mode == MODE_NORMAL);
			}
		}
		else if (this.editMode)
		{
			loadLocalPhotos();
		}
	}

	/**
	 * 获取相册是否可编辑.
	 *
	 * @return {@code true}代表可编辑；{@code false}代表不可编辑.
	 */
	public boolean isEditMode()
	{
		return editMode;
	}

	/**
	 * 设置是否可编辑相册.
	 *
	 * @param editMode 是否可编辑相册.
	 */
	public void setEditMode(boolean editMode)
	{
		// A call with the current value does nothing; turning editing off drops pending uploads
		// from view and rebuilds the grid.
		if (this.editMode != editMode)
		{
			this.editMode = editMode;
			if (!this.editMode)
			{
				localPhotos.clear();
			}
			adapter.setPhotos(albumPhotos, localPhotos, this.editMode);
		}
	}

	/**
	 * Expects restoreState to have run so mode and editMode already hold their restored values;
	 * returns the current mode so the host can match its own UI.
	 */
	public int bindViews(View rootView)
	{
		this.rootView = rootView;
		managerLayout = rootView.findViewById(R.id.ll_manager);
		leftButton = (TextView) rootView.findViewById(R.id.tv_bottom_left);
		rightButton = (TextView) rootView.findViewById(R.id.tv_bottom_right);
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		gridView = (GridViewWithHeaderAndFooter) rootView.findViewById(R.id.gridview);
		gridView.setOnScrollListener(scrollListener);

		ptrLayout = (PtrClassicFrameLayout) rootView.findViewById(R.id.common_pulltorefresh_layout);
		loadingView.attachViews(ptrLayout, rootView.findViewById(R.id.empty_layout));

		loadingFooter = View.inflate(activity, R.layout.bottom_progressbar, null);
		// The footer is added before setAdapter and stays hidden until a page load reports more
		// data.
		gridView.addFooterView(loadingFooter);
		gridView.setAdapter(adapter);
		loadingFooter.setVisibility(View.GONE);
		onViewBound();

		loadingFooter.setVisibility(View.GONE);
		callback.onPhotosChanged(localPhotos);
		//所有者为自己或可编辑时才显示管理模式
		String loginUserId = Session.getUserId(account);
		// The manager bar with select-all and delete shows only in select mode, and only for the
		// album owner or an editable album.
		if ((ownerId != null && ownerId.equals(loginUserId)) || editMode)
		{
			if (mode == MODE_NORMAL)
			{
				managerLayout.setVisibility(View.GONE);
			}
			else if (MODE_SELECT == mode)
			{
				managerLayout.setVisibility(View.VISIBLE);
				rightButton.setEnabled(!adapter.getSelectedPhotos().isEmpty());
			}
		}
		else
		{
			managerLayout.setVisibility(View.GONE);
		}

		// Pull to refresh is allowed only in normal mode; the handler also ends a refresh at once
		// if one starts in select mode.
		ptrLayout.setPullToRefresh(mode == MODE_NORMAL);
		ptrLayout.setPtrHandler(new in.srain.cube.views.ptr.PtrDefaultHandler()
		{
			@Override
			public void onRefreshBegin(PtrFrameLayout frame)
			{
				if (mode == MODE_NORMAL)
				{
					loadingView.showLoading();
					// A pull always skips the cache and reloads from page 1, which clears
					// albumPhotos in appendPage; retry after a failed load does the same.
					loadPage(1, true);
				}
				else
				{
					ptrLayout.refreshComplete();
				}
			}
		});
		loadingView.setTextResources(R.string.common_loading, R.string.empty_photo_tourist);
		loadingView.setRetryListener(new LoadingView.RetryListener()
		{
			@Override
			public void onRetry()
			{
				loadingView.showLoading();
				loadPage(1, true);
			}
		});
		return mode;
	}

	/**
	 * Unlike a pull, refresh lets page 1 come from the cache first and then from the network, so
	 * the grid can fill twice.
	 */
	public void refresh()
	{
		loadingView.showLoading();
		loadPage(1, false);
	}

	/**
	 * Stops upload broadcasts; the receiver is registered only from the constructor.
	 */
	public void onPause()
	{
		unregisterUploadReceiver();
	}

	/**
	 * The casts to ArrayList hold because every list field is created as an ArrayList. Empty lists
	 * are not written, so a restore reads null and leaves that list empty.
	 */
	public void saveState(Bundle outState)
	{

		if (!albumPhotos.isEmpty())
		{
			outState.putParcelableArrayList("state_data_album", (ArrayList) albumPhotos);
		}

		if (!localPhotos.isEmpty())
		{
			outState.putParcelableArrayList("state_data1_album", (ArrayList) localPhotos);
		}

		if (!remotePhotos.isEmpty())
		{
			outState.putParcelableArrayList("state_data2_album", (ArrayList) remotePhotos);
		}

		outState.putInt("state_state1_album", mode);
		outState.putBoolean("state_state2_album", hasMore);
		outState.putBoolean("state_state3_album", dataChanged);

		outState.putInt("state_pageIndex_album", pageIndex);
		loadingView.saveState(outState);
	}

	/**
	 * Pending uploads are read only when the logged-in user owns the album, keyed by owner,
	 * parent, album and upload type.
	 */
	private void loadLocalPhotos()
	{
		//加载本地后台正在上传的相册
		if (ownerId != null && ownerId.equals(Session.getUserId(account)))
		{
			List<AlbumPhoto> photos = AlbumDataHelper.queryAlbumPhotos(activity, ownerId, parentId, albumId,
					uploadType);
			if (photos != null && !photos.isEmpty())
			{
				localPhotos.addAll(photos);
			}
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		if (requestCode == REQUEST_CODE_PICK)
		{
			// Picked paths come under one of two extras; the second is tried only when the first
			// is missing or empty.
			ArrayList<String> paths = data.getStringArrayListExtra("constant_picture");
			if (paths == null || paths.isEmpty())
			{
				paths = data.getStringArrayListExtra("cloudconstant_data");
			}

			final String content = data.getStringExtra("cloudconstant_CONTENT");
			if (paths != null && !paths.isEmpty())
			{
				final List<AlbumPhoto> newPhotos = new ArrayList<>(paths.size());
				// One UUID groups every photo from this pick while each photo also gets its own
				// local UUID, which later matches it to its upload broadcast; with three paths,
				// all three share the group id and carry an image count of 3.
				final String uuid = UUID.randomUUID().toString();
				for (String path : paths)
				{
					AlbumPhoto photo = new AlbumPhoto();
					photo.setParentId(parentId);
					photo.setParentName(parentName);
					photo.setAlbumType(uploadType);
					photo.setFilePath(path);
					photo.setUserId(Session.getUserId(account));
					photo.setAlbumId(albumId);
					photo.setState(AlbumPhoto.UploadState.UPLOADING);
					photo.setPhotoUuid(uuid);
					photo.setPhotoLocalUuid(UUID.randomUUID().toString());
					photo.setDescription(content);
					photo.setImageCount(paths.size());
					newPhotos.add(photo);
				}
				dataChanged = true;
				// New photos go to the front of localPhotos and right after the add tile in the
				// grid, so the newest pick shows first.
				localPhotos.addAll(0, newPhotos);
				adapter.prependPhotos(newPhotos);
				callback.onPhotosChanged(localPhotos);
				// Database insert and service start run off the UI thread; the grid already shows
				// the photos as uploading before either finishes.
				ThreadPools.execute(new Runnable()
				{
					@Override
					public void run()
					{
						AlbumDataHelper.insertAlbumPhotos(activity, newPhotos);
						Intent intent = new Intent(activity, MovementAlbumService.class);
						intent.putParcelableArrayListExtra("cloudconstant_data", (ArrayList<? extends Parcelable>) newPhotos);
						activity.startService(intent);

					}
				});
			}
		}
		else if (requestCode == REQUEST_CODE_PREVIEW)
		{
			boolean reload = false;
			if (data != null && resultCode == Activity.RESULT_OK)
			{
				// The preview returns the ids of photos deleted there; each is matched against
				// albumPhotos by the string form of its photo id and removed from both the album
				// list and the displayed list.
				List<String> photoIdList = data.getStringArrayListExtra("constant_data");
				if (photoIdList != null && !photoIdList.isEmpty())
				{
					for (String photoId : photoIdList)
					{
						AlbumPhoto photo = null;
						for (AlbumPhoto p : albumPhotos)
						{
							if (String.valueOf(p.getPhotoId()).equals(photoId))
							{
								photo = p;
								break;
							}
						}
						if (photo != null)
						{
							albumPhotos.remove(photo);
							remotePhotos.remove(photo);
							reload = true;
						}
					}
					if (reload)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			// Runs for every preview result, whether or not anything was deleted.
			activity.finishActivity(REQUEST_CODE_PREVIEW);
		}
	}

	private void onViewBound()
	{

	}

	/**
	 * Only FAIL and NORMAL photos react; a click on an uploading photo, which can also arrive here
	 * from select mode, does nothing.
	 */
	private void onPhotoClicked(final AlbumPhoto item)
	{

		if (item != null && item.getState() == AlbumPhoto.UploadState.FAIL)
		{
			ActionSheet actionSheet = new ActionSheet(activity);
			actionSheet.setListener(new ActionSheet.ActionSheetListener()
			{
				@Override
				public void onItemClick(View v)
				{
					int id = v.getId();
					if (id == R.id.bt_one)
					{
						// Retry all marks every pending local photo as uploading, redraws found
						// tiles one by one, refreshes the whole grid if any tile was not found,
						// then hands the whole localPhotos list to the upload service.
						boolean updateAll = false;
						for (AlbumPhoto p : localPhotos)
						{
							p.setState(AlbumPhoto.UploadState.UPLOADING);
							View rootView = gridView.findViewWithTag(p);
							if (rootView != null)
							{
								adapter.updateItemState(rootView, p);
							}
							else
							{
								updateAll = true;
							}
						}
						dataChanged = true;
						if (updateAll)
						{
							adapter.notifyDataSetChanged();
						}
						Intent intent = new Intent(activity, MovementAlbumService.class);
						intent.putParcelableArrayListExtra("cloudconstant_data", (ArrayList<? extends Parcelable>) localPhotos);
						activity.startService(intent);
					}
					else if (id == R.id.bt_two)
					{
						// Retry one marks only this photo as uploading and sends a one-item list
						// to the upload service.
						item.setState(AlbumPhoto.UploadState.UPLOADING);

						View rootView = gridView.findViewWithTag(item);
						if (rootView != null)
						{
							adapter.updateItemState(rootView, item);
						}
						else
						{
							adapter.notifyDataSetChanged();
						}
						dataChanged = true;
						ArrayList<AlbumPhoto> list = new ArrayList<>(1);
						list.add(item);
						Intent intent = new Intent(activity, MovementAlbumService.class);
						intent.putParcelableArrayListExtra("cloudconstant_data", list);
						activity.startService(intent);

					}
					else if (id == R.id.bt_three)
					{
						// A positive sort order is used as the database row id; otherwise the row
						// is found by the local UUID. The photo leaves the lists and grid only
						// when the database delete succeeds.
						long photoId = item.getSortOrder();
						boolean deleted;
						if (photoId > 0)
						{
							deleted = AlbumDataHelper.deletePhotoById(activity, item.getSortOrder());
						}
						else
						{
							deleted = AlbumDataHelper.deletePhotoByUuid(activity, item.getPhotoLocalUuid());
						}
						if (deleted)
						{
							albumPhotos.remove(item);
							localPhotos.remove(item);
							dataChanged = true;
							adapter.removePhoto(item);
						}
					}
				}
			});
			actionSheet.showItems(activity.getString(R.string.album_dialog_reuploadall), activity.getString(R.string.album_dialog_reupload),
					activity.getString(R.string.remove));

		}
		else if (item != null && item.getState() == AlbumPhoto.UploadState.NORMAL)
		{
			if (showPreviewList)
			{
				// The preview gets only NORMAL photos from albumPhotos and the clicked photo's
				// position among them, found by identity; clicking the third finished photo gives
				// index 2, and a photo not found leaves index 0.
				List<AlbumPhoto> photos = new ArrayList<AlbumPhoto>(albumPhotos.size());
				for (AlbumPhoto p : albumPhotos)
				{
					if (p.getState() == AlbumPhoto.UploadState.NORMAL)
					{
						photos.add(p);
					}
				}
				int index = 0;
				for (int i = 0; i < photos.size(); ++i)
				{
					if (photos.get(i) == item)
					{
						index = i;
					}
				}

				String loginUserId = Session.getUserId(account);
				// Deleting inside the preview is allowed only when the album is editable and the
				// logged-in user owns it.
				if (editMode)
				{
					callback.openPreview(photos, index, albumId,
							ownerId != null && ownerId.equals(loginUserId));
				}
				else
				{
					callback.openPreview(photos, index, albumId, false);
				}
			}
			else
			{
				callback.openPhoto(item);
			}
		}
	}

	//选择后改变【删除】按钮的可用状态
	private void setConfirmEnabled(AlbumPhoto item, boolean add)
	{
		// Adding a photo always leaves at least one selected, so the selection is checked only on
		// removal.
		if (add)
		{
			rightButton.setEnabled(true);
		}
		else
		{

			List<AlbumPhoto> selectedPhoto = adapter.getSelectedPhotos();
			rightButton.setEnabled(!selectedPhoto.isEmpty());
		}
	}

	/** The album photos select mode offers: all of them for the owner, the user's own uploads for anyone else. */
	private List<AlbumPhoto> selectablePhotos()
	{
		String loginUserId = Session.getUserId(account);
		if (ownerId != null && ownerId.equals(loginUserId))
		{
			return new ArrayList<>(albumPhotos);
		}
		List<AlbumPhoto> list = new ArrayList<>(albumPhotos.size());
		for (int i = 0; i < albumPhotos.size(); i++)
		{
			if (albumPhotos.get(i).getUserId().equals(loginUserId))
			{
				list.add(albumPhotos.get(i));
			}
		}
		return list;
	}

	/**
	 * Returns the unchanged mode when the album is not editable. Entering select mode rebuilds the
	 * grid from selectablePhotos without the add tile but with local photos, turns off pull to
	 * refresh and clears hasMore so scrolling stops paging; leaving restores the full grid and
	 * pull to refresh, while hasMore waits for the next page load. Each rebuild clears the
	 * selection.
	 */
	public int toggleMode()
	{
		if (!editMode)
		{
			return mode;
		}
		if (mode == MODE_SELECT)
		{
			mode = MODE_NORMAL;
			adapter.setPhotos(albumPhotos, localPhotos, editMode);
			managerLayout.setVisibility(View.GONE);
			ptrLayout.setPullToRefresh(true);
		}
		else
		{
			mode = MODE_SELECT;
			managerLayout.setVisibility(View.VISIBLE);
			rightButton.setEnabled(!adapter.getSelectedPhotos().isEmpty());
			adapter.setPhotos(selectablePhotos(), localPhotos, false);
			ptrLayout.setPullToRefresh(false);
			if (hasMore)
			{
				hasMore = false;
				loadingFooter.setVisibility(View.GONE);
			}
		}
		return mode;
	}

	public int getMode()
	{
		return mode;
	}

	/**
	 * Loads the next page only when scrolling settles with the last item visible, more pages exist
	 * and no page is loading; with 30 items and the last visible at position 29, page pageIndex +
	 * 1 is requested.
	 */
	private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener()
	{

		private static final String TAG = "OnScrollListener";

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
			if (hasMore && !pageLoading && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
			{
				if (view.getLastVisiblePosition() + 1 == view.getCount())
				{
					// Set here and cleared in onPostExecute.
					pageLoading = true;
					loadPage(pageIndex + 1, true);
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
							 int totalItemCount)
		{

		}
	};

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		if (id == R.id.tv_bottom_right)
		{
			if (adapter.getSelectedPhotos().size() == 0)
			{
				ToastUtil.show(activity, R.string.select_photo_tip);
				return;
			}

			final AlertDialogBuilder builder = new AlertDialogBuilder(activity);
			builder.setMessage(activity.getString(R.string.album_dialog_content));
			builder.showCancelButton();
			builder.setTitle("");
			ConfirmDialog dialog = builder.create();
			dialog.setConfirmListener(new ConfirmDialog.ConfirmListener()
			{
				@Override
				public void onConfirm(final ConfirmDialog dialog)
				{
					dialog.dismiss();
					// The selection is copied, since setPhotos clears the adapter's list during
					// the update below.
					final List<AlbumPhoto> selectedPhotos = new ArrayList<>(adapter.getSelectedPhotos());
					//区分服务器删除还是本地删除
					final List<AlbumPhoto> albumPhotos = new ArrayList<>(selectedPhotos.size());
					final List<AlbumPhoto> localPhotos = new ArrayList<>(selectedPhotos.size());

					for (AlbumPhoto p : selectedPhotos)
					{
						// A photo with a server id, or with no local UUID, is deleted on the
						// server; any other is only a local upload record.
						if (p.getPhotoId() > 0 || p.getPhotoLocalUuid() == null)
						{
							albumPhotos.add(p);
						}
						else
						{
							localPhotos.add(p);
						}
					}

					if (!localPhotos.isEmpty())
					{

						// Local records are deleted synchronously first; if that fails nothing
						// else is attempted, server deletes included.
						if (!AlbumDataHelper.deleteLocalPhotos(activity, localPhotos))
						{
							dialog.dismiss();
							return;
						}
						else if (albumPhotos.isEmpty())
						{

							// With nothing to delete on the server, the helper returns to normal
							// mode at once.
							mode = MODE_NORMAL;
							callback.onModeChanged(mode);
							managerLayout.setVisibility(View.GONE);

							AlbumHelper.this.albumPhotos.removeAll(localPhotos);
							AlbumHelper.this.localPhotos.removeAll(localPhotos);
							dataChanged = true;
							adapter.setPhotos(AlbumHelper.this.albumPhotos, AlbumHelper.this.localPhotos, editMode);

							ptrLayout.setPullToRefresh(true);

						}
					}
					if (!albumPhotos.isEmpty())
					{
						// Server deletion runs behind a loading dialog; a false return from
						// deleteAlbumPhotos closes the dialog right away.
						final LoadingDialog loading = LoadingDialog.show(activity, "");
						if (!AlbumApi.deleteAlbumPhotos(activity, ownerId, albumId, albumPhotos, handler,
								new ResultCallback()
								{
									@Override
									public void onResult(ApiResult result)
									{
										loading.close();
										boolean deleted = false;
										if (result != null && result.isSuccess())
										{
											deleted = true;
										}
										// onDeleteFinished runs before any error is shown, so
										// local photos already deleted leave the grid even when
										// the server call fails.
										onDeleteFinished(deleted);
										if (!deleted)
										{
											ApiClient.showResultError(activity, result);
										}
									}

									private void onDeleteFinished(boolean deleted)
									{

										// The grid is rebuilt if the server delete succeeded or if
										// local photos were deleted earlier; only in the first
										// case are the server photos dropped from albumPhotos.
										if (deleted || !localPhotos.isEmpty())
										{

											mode = MODE_NORMAL;
											callback.onModeChanged(mode);
											managerLayout.setVisibility(View.GONE);

											if (deleted)
											{
												AlbumHelper.this.albumPhotos.removeAll(albumPhotos);
											}

											if (!localPhotos.isEmpty())
											{
												AlbumHelper.this.albumPhotos.removeAll(localPhotos);
												AlbumHelper.this.localPhotos.removeAll(localPhotos);
											}

											dataChanged = true;
											adapter.setPhotos(AlbumHelper.this.albumPhotos, AlbumHelper.this.localPhotos, editMode);

											adapter.notifyDataSetChanged();
											ptrLayout.setPullToRefresh(true);
										}
									}
								}))
						{
							loading.close();
						}
					}

				}
			});

		}
		else if (id == R.id.tv_bottom_left)
		{
			// selectAll returns only newly added photos; the delete button is enabled when that
			// count is positive and otherwise keeps its state.
			int size = adapter.selectAll();
			if (size > 0)
			{
				rightButton.setEnabled(true);
			}
		}
	}

	private void registerUploadReceiver()
	{
		// The null check keeps repeated calls to one registered receiver.
		if (uploadReceiver == null)
		{
			uploadReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					onUploadResult(intent);
				}
			};
			LocalBroadcastManager.getInstance(activity).registerReceiver(uploadReceiver,
					new IntentFilter("com.zebra.core.upload.startActivity"));
		}
	}

	public void onUploadResult(Intent intent)
	{
		// The broadcast carries a success flag and the photo as sent back; the pending photo is
		// found by local UUID, and a broadcast for a photo not in localPhotos changes nothing.
		boolean result = intent.getBooleanExtra("cloudconstant_result", false);
		AlbumPhoto photo = intent.getParcelableExtra("cloudconstant_data");
		AlbumPhoto localPhoto = null;
		for (AlbumPhoto p : localPhotos)
		{

			if (p.getPhotoLocalUuid() != null && p.getPhotoLocalUuid().equals(photo.getPhotoLocalUuid()))
			{
				localPhoto = p;
				break;
			}
		}

		if (localPhoto != null)
		{
			if (result)
			{

				// On success the pending photo takes the server id, URLs and UUID, loses its local
				// UUID so it is no longer matched as pending, and moves to the front of
				// albumPhotos; its album id is copied only if it had none. The grid list is not
				// rebuilt, so the tile stays where it was and only its state changes.
				localPhoto.setState(AlbumPhoto.UploadState.NORMAL);
				if (TextUtils.isEmpty(localPhoto.getAlbumId()))
				{
					localPhoto.setAlbumId(photo.getAlbumId());
				}

				localPhoto.setPhotoId(photo.getPhotoId());
				localPhoto.setPhotoUrl(photo.getPhotoUrl());
				localPhoto.setPhotoUrlSmall(photo.getPhotoUrlSmall());
				localPhoto.setPhotoUuid(photo.getPhotoUuid());
				localPhoto.setPhotoLocalUuid(null);
				localPhotos.remove(localPhoto);
				albumPhotos.add(0, localPhoto);
			}
			else
			{
				// On failure the photo stays in localPhotos marked FAIL, which makes a click offer
				// retry or removal.
				localPhoto.setState(AlbumPhoto.UploadState.FAIL);
			}
			callback.onPhotosChanged(localPhotos);

			// Only the matching tile is redrawn when a view tagged with the photo is found;
			// otherwise the whole grid is refreshed.
			View rootView = gridView.findViewWithTag(localPhoto);
			if (rootView != null)
			{

				adapter.updateItemState(rootView, localPhoto);
			}
			else
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void unregisterUploadReceiver()
	{
		if (uploadReceiver != null)
		{
			LocalBroadcastManager.getInstance(activity).unregisterReceiver(uploadReceiver);
		}
	}

	/**
	 * Each call starts a new PageLoadTask; on Honeycomb and later it runs on the shared
	 * ThreadPools executor, on older versions through the default execute.
	 */
	private void loadPage(int pageIndex, boolean skipCache)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			new PageLoadTask(pageIndex, skipCache).executeOnExecutor(ThreadPools.getExecutor(), new Void[0]);
		}
		else
		{
			new PageLoadTask(pageIndex, skipCache).execute(new Void[0]);
		}
	}

	/**
	 * Runs on the UI thread from onProgressUpdate. Page 1 replaces albumPhotos, later pages
	 * append, and every call rebuilds the grid, which also clears the selection.
	 */
	private void appendPage(MovementAlbumList list, int pageIndex)
	{
		Session.getUserId(account);
		this.pageIndex = pageIndex;
		//第一页时清空已有的照片
		if (pageIndex == 1)
		{
			albumPhotos.clear();
		}
		albumPhotos.addAll(list.getPhotoList());
		adapter.setPhotos(albumPhotos, localPhotos, editMode);
	}

	/**
	 * 异步加载图片列表
	 *
	 */
	class PageLoadTask extends AsyncTask<Void, MovementAlbumList, ApiResult>
	{
		/**
		 * A page counts as full, and more pages are assumed, when it returns at least 24 photos:
		 * 24 sets hasMore, 23 clears it.
		 */
		private static final int PAGE_SIZE = 24;
		private final int pageNumber;
		private final boolean skipCache;

		public PageLoadTask(int pageNumber, boolean skipCache)
		{
			this.pageNumber = pageNumber;
			this.skipCache = skipCache;
		}

		@Override
		protected void onProgressUpdate(MovementAlbumList... values)
		{
			super.onProgressUpdate(values);
			// Pages are applied while local uploads are pending too, and setPhotos keeps the
			// pending tiles ahead of the album photos.
			appendPage(values[0], pageNumber);
		}

		@Override
		protected void onPostExecute(ApiResult result)
		{
			super.onPostExecute(result);
			// Ends the pull indicator and the in-flight flag whatever the result.
			ptrLayout.refreshComplete();
			pageLoading = false;
			if (result != null && result.isSuccess())
			{
				MovementAlbumList list = (MovementAlbumList) result.getData();
				// The empty view is judged from the adapter's displayed list.
				loadingView.showEmpty(remotePhotos.isEmpty());
				hasMore = list.getPhotoList() != null && list.getPhotoList().size() >= PAGE_SIZE;
				loadingFooter.setVisibility(hasMore ? View.VISIBLE : View.GONE);
			}
			else
			{
				// A failed load shows the error view only when nothing is displayed; otherwise
				// existing tiles stay.
				if (remotePhotos.isEmpty())
				{
					loadingView.showError();
				}
				else
				{
					loadingView.showEmpty(false);
				}
			}
		}

		@Override
		protected ApiResult doInBackground(Void... params)
		{
			// For page 1 without skipCache the cached list is published first and the network
			// result second, so appendPage runs twice and the network page replaces the cached
			// photos.
			if (pageNumber == 1 && !skipCache)
			{
				ApiResult result = ActivityApi.getAlbumPhotoListCached(activity, albumId);
				if (result != null && result.isSuccess())
				{
					MovementAlbumList list = (MovementAlbumList) result.getData();
					publishProgress(list);
				}
			}

			ApiResult result = ActivityApi.getAlbumPhotos(activity, albumId, pageNumber, PAGE_SIZE);
			if (result != null && result.isSuccess())
			{
				MovementAlbumList list = (MovementAlbumList) result.getData();
				publishProgress(list);
			}
			// The network result, not the cached one, decides hasMore and the empty or error view.
			return result;
		}
	}

	/**
	 * Holds an item's views; stored as the inflated view's tag and also on the container under the
	 * iv_select id for the click listener.
	 */
	private static class PhotoViewHolder
	{

		public PhotoViewHolder(View rootView)
		{
			container = rootView.findViewById(R.id.album_iv);
			photoIcon = (ImageView) rootView.findViewById(R.id.iv_icon);
			failIcon = (ImageView) rootView.findViewById(R.id.iv_state_fail);
			uploadIcon = (ImageView) rootView.findViewById(R.id.iv_state_uploading);
			selectIcon = (ImageView) rootView.findViewById(R.id.iv_select);
		}

		View container;
		ImageView photoIcon;
		ImageView failIcon;
		ImageView uploadIcon;
		ImageView selectIcon;

	}

	private static class PhotoAdapter extends BaseAdapter
	{
		/**
		 * A single shared placeholder for the add tile, recognised by identity in prependPhotos,
		 * the click listener and selectAll, and by its type in getView.
		 */
		private static final AlbumPhoto APPEND_PLACEHOLDER = new MovementAlbumPhotoEx("APPEND");
		private final Activity activity;
		private final AlbumHelper helper;
		private final List<AlbumPhoto> photos;
		/**
		 * Cleared by every setPhotos call.
		 */
		private List<AlbumPhoto> selectedPhotos = new ArrayList<AlbumPhoto>();
		private final RelativeLayout.LayoutParams itemLayoutParams;
		private final int screenWidth;
		private final int padding;

		public List<AlbumPhoto> getSelectedPhotos()
		{
			return this.selectedPhotos;
		}

		/**
		 * Tiles are square with side (screenWidth - padding) / 4 in integer pixels; for a width of
		 * 1080 and padding of 105 that is 243.
		 */
		public PhotoAdapter(Activity activity, AlbumHelper helper, List<AlbumPhoto> photos)
		{
			this.activity = activity;
			this.helper = helper;
			this.photos = photos;

			screenWidth = ToastUtil.getScreenWidth(this.activity);//app的宽
			padding = ToastUtil.dpToPx(this.activity, 35); //两边的边距与每个之间的间距之和
			//计算图片的宽高
			itemLayoutParams = new RelativeLayout.LayoutParams((screenWidth - padding) / 4, (screenWidth - padding) / 4);
		}

		/**
		 * Rebuilds the shared display list in a fixed order: add tile when editMode is true, then
		 * local photos, then remote photos; a null remote list leaves only the first two.
		 */
		public void setPhotos(List<AlbumPhoto> remotePhotos, List<AlbumPhoto> localPhotos, boolean editMode)
		{
			selectedPhotos.clear();
			photos.clear();
			if (editMode)
			{
				photos.add(APPEND_PLACEHOLDER);
			}

			if (localPhotos != null && !localPhotos.isEmpty())
			{
				photos.addAll(localPhotos);
			}

			if (remotePhotos != null)
			{
				photos.addAll(remotePhotos);
			}
			notifyDataSetChanged();
		}

		/**
		 * Appends after whatever is shown, without rebuilding the list.
		 */
		public void addPhotos(List<AlbumPhoto> photos)
		{
			this.photos.addAll(photos);
			notifyDataSetChanged();
		}

		public void prependPhotos(List<AlbumPhoto> photos)
		{
			// Inserts after the add tile when it leads the list, so the tile stays first.
			if (!this.photos.isEmpty() && this.photos.get(0) == APPEND_PLACEHOLDER)
			{
				this.photos.addAll(1, photos);
			}
			else
			{
				this.photos.addAll(0, photos);
			}
			notifyDataSetChanged();
		}

		public void removePhoto(AlbumPhoto photo)
		{
			photos.remove(photo);
			notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			return photos.size();
		}

		@Override
		public Object getItem(int position)
		{
			return photos.get(position);
		}

		/**
		 * Ids are positions, so they shift whenever the list changes.
		 */
		@Override
		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * Recycles views through the holder tag. In normal mode the add tile gets its drawable;
		 * any photo shows its local file when it has a path, else its small URL. State icons are
		 * applied last, so an uploading photo hides the select icon even in select mode and is
		 * drawn at alpha 100 of 255.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			PhotoViewHolder viewHolder;
			if (convertView == null)
			{
				convertView = View.inflate(activity, R.layout.item_album, null);
				viewHolder = new PhotoViewHolder(convertView);
				convertView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (PhotoViewHolder) convertView.getTag();
			}
			viewHolder.container.setLayoutParams(itemLayoutParams);

			AlbumPhoto photo = photos.get(position);
			if (helper.mode == MODE_NORMAL)
			{
				//普通模式
				//不显示选择状态
				viewHolder.selectIcon.setVisibility(View.GONE);
				//加载图片（网络图片、本地图片）
				if (photo instanceof MovementAlbumPhotoEx)
				{
					//添加照片
					viewHolder.photoIcon.setImageResource(R.drawable.album_add_photos_selector);
				}
				else
				{
					if (!TextUtils.isEmpty(photo.getFilePath()))
					{
						//本地图片
						ImageDisplayHelper.displayAlbumImage(activity, viewHolder.photoIcon, photo.getFilePath(), null);
					}
					else
					{
						//网络图片
						ImageDisplayHelper.displayAlbumImage(activity, viewHolder.photoIcon, photo.getPhotoUrlSmall(), null);
					}
				}
			}
			else
			{
				//选择模式
				viewHolder.selectIcon.setVisibility(View.VISIBLE);

				if (selectedPhotos.contains(photo))
				{
					//选中
					viewHolder.selectIcon.setImageResource(R.drawable.album_photo_seleted);
				}
				else
				{
					//未选中
					viewHolder.selectIcon.setImageResource(R.drawable.album_photo_no_seleted);
				}
				//加载图片（网络图片、本地图片）
				if (!TextUtils.isEmpty(photo.getFilePath()))
				{
					//本地图片
					ImageDisplayHelper.displayAlbumImage(activity, viewHolder.photoIcon, photo.getFilePath(), null);
				}
				else
				{
					//网络图片
					ImageDisplayHelper.displayAlbumImage(activity, viewHolder.photoIcon, photo.getPhotoUrlSmall(), null);
				}
			}

			if (photo.getState() == AlbumPhoto.UploadState.UPLOADING)
			{
				viewHolder.uploadIcon.setVisibility(View.VISIBLE);
				viewHolder.failIcon.setVisibility(View.GONE);
				viewHolder.selectIcon.setVisibility(View.GONE);
				viewHolder.photoIcon.setAlpha(100);
			}
			else if (photo.getState() == AlbumPhoto.UploadState.FAIL)
			{
				viewHolder.failIcon.setVisibility(View.VISIBLE);
				viewHolder.uploadIcon.setVisibility(View.GONE);
				viewHolder.photoIcon.setAlpha(255);
			}
			else
			{

				viewHolder.failIcon.setVisibility(View.GONE);
				viewHolder.uploadIcon.setVisibility(View.GONE);
				viewHolder.photoIcon.setAlpha(255);
			}
			// The container carries the photo and holder under two ids, which the click listener
			// reads back.
			viewHolder.container.setTag(R.id.album_iv, photo);
			viewHolder.container.setTag(R.id.iv_select, viewHolder);
			viewHolder.container.setOnClickListener(itemClickListener);
			return convertView;
		}

		/**
		 * Redraws just the state icons through the holder stored on the item's parent, with the
		 * same branches as getView; with no parent nothing changes.
		 */
		public void updateItemState(View itemView, AlbumPhoto photo)
		{
			ViewParent parent = itemView.getParent();
			if (parent != null)
			{
				PhotoViewHolder viewHolder = (PhotoViewHolder) ((ViewGroup) parent).getTag();
				if (photo.getState() == AlbumPhoto.UploadState.UPLOADING)
				{
					viewHolder.uploadIcon.setVisibility(View.VISIBLE);
					viewHolder.failIcon.setVisibility(View.GONE);
					viewHolder.selectIcon.setVisibility(View.GONE);
					viewHolder.photoIcon.setAlpha(100);
				}
				else if (photo.getState() == AlbumPhoto.UploadState.FAIL)
				{
					viewHolder.failIcon.setVisibility(View.VISIBLE);
					viewHolder.uploadIcon.setVisibility(View.GONE);
					viewHolder.photoIcon.setAlpha(255);
				}
				else
				{

					viewHolder.failIcon.setVisibility(View.GONE);
					viewHolder.uploadIcon.setVisibility(View.GONE);
					viewHolder.photoIcon.setAlpha(255);
				}
			}
		}

		private final android.view.View.OnClickListener itemClickListener = new android.view.View.OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				// Select mode toggles the photo in selectedPhotos and flips its icon in place
				// without a full refresh; uploading photos and normal mode go to onPhotoClicked.
				AlbumPhoto photo = (AlbumPhoto) view.getTag(R.id.album_iv);
				if (photo == APPEND_PLACEHOLDER)
				{
					// 添加照片.
					helper.callback.onAddPhoto();
				}
				else if (photo != null)
				{
					if (helper.mode == MODE_SELECT && photo.getState() != AlbumPhoto.UploadState.UPLOADING)
					{
						//选择模式
						PhotoViewHolder holder = (PhotoViewHolder) view.getTag(R.id.iv_select);
						//判断状态改变
						boolean newState;
						if (selectedPhotos.contains(photo))
						{
							//已选择则取消选择
							selectedPhotos.remove(photo);
							holder.selectIcon.setImageResource(R.drawable.album_photo_no_seleted);
							newState = false;
						}
						else
						{
							//没选择则选中
							selectedPhotos.add(photo);
							holder.selectIcon.setImageResource(R.drawable.album_photo_seleted);
							newState = true;
						}
						helper.setConfirmEnabled(photo, newState);
					}
					else
					{
						//普通模式
						helper.onPhotoClicked(photo);
					}
				}
			}
		};

		/**
		 * Adds every displayed photo except the add tile and uploading ones, and returns how many
		 * were newly selected; 5 photos with 2 already selected and 1 uploading returns 2.
		 */
		public int selectAll()
		{
			int size = 0;
			boolean dataChanged = false;
			for (AlbumPhoto item : photos)
			{
				if (item == APPEND_PLACEHOLDER || item.getState() == AlbumPhoto.UploadState.UPLOADING)
				{
					continue;
				}

				if (!selectedPhotos.contains(item))
				{
					selectedPhotos.add(item);
					size++;
					dataChanged = true;
				}
			}
			if (dataChanged)
			{
				notifyDataSetChanged();
			}
			return size;
		}

	}

	/**
	 * AlbumPhoto subtype used only for the add tile; it parcels its label after the base fields
	 * and reads it back in the same order.
	 */
	private static class MovementAlbumPhotoEx extends AlbumPhoto
	{

		/**
		 * Parcelable creator that rebuilds through the protected Parcel constructor.
		 */
		public static final Creator<MovementAlbumPhotoEx> CREATOR = new Creator<MovementAlbumPhotoEx>()
		{
			@Override
			public MovementAlbumPhotoEx createFromParcel(Parcel source)
			{
				return new MovementAlbumPhotoEx(source);
			}

			@Override
			public MovementAlbumPhotoEx[] newArray(int size)
			{
				return new MovementAlbumPhotoEx[size];
			}
		};
		private String label;

		public MovementAlbumPhotoEx(String label)
		{
		}

		protected MovementAlbumPhotoEx(Parcel in)
		{
			super();
			readFromParcel(in);
		}

		public String getLabel()
		{
			return label;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			super.writeToParcel(dest, flags);
			dest.writeString(label);
		}

		@Override
		protected void readFromParcel(Parcel in)
		{
			super.readFromParcel(in);
			label = in.readString();
		}

	}
}
