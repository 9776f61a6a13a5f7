/*
 * Shows a user's photo album grid, handing loading, editing and uploads to AlbumHelper and
 * answering its callbacks by updating the title bar. The viewed user comes from the intent extra,
 * or from the session user when the extra is absent, and ownership is decided by comparing it with
 * the logged-in id. The title bar's right button toggles between normal and edit modes, and its
 * left button closes the screen. Picking and previewing photos start activities with AlbumHelper's
 * request codes, and their successful results are passed back to the helper.
 */
package com.zebra.android.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import app.data.session.Navigator;
import app.data.session.Session;
import app.settings.SettingsApi;

import com.zebra.android.bo.AlbumPhoto;
import com.zebra.android.ui.base.ActivityBase;
import com.zebra.android.ui.lightui.AlbumHelper;
import com.zebra.android.ui.photo.PhotoBrowseActivity;
import com.zebra.android.ui.photo.SelectPictureActivity;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

import java.util.List;

public class UserAlbumActivity extends ActivityBase implements AlbumHelper.AlbumCallback, TopTitleView.OnTopTitleViewClickListener {

	private String albumId;

	/**
	 * Null means the album belongs to the logged-in user.
	 */
	private String ownerId;

	private TopTitleView titleBar;

	private AlbumHelper albumHelper;

	private SettingsApi account;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album);

		account = Navigator.getSession(this);

		ownerId = getIntent().getStringExtra("cloudconstant_userid");
		albumId = getIntent().getStringExtra("cloudconstant_id");

		// Falls back to the session user; with neither id known there is no album to show, so the
		// activity closes at once.
		String userId = ownerId;
		String currentId = Session.getUserId(account);
		if (userId == null) {
			userId = currentId;
		}
		if (userId == null) {
			finish();
			return;
		}
		// Example: ownerId null with a logged-in user gives owner; ownerId "42" with currentId "7"
		// gives not owner; a null currentId is never owner.
		boolean isOwner = (currentId != null) && ((ownerId == null) || (currentId.equals(ownerId)));

		initViews();

		albumHelper = new AlbumHelper(this, account, savedInstanceState,
				userId, null, userId, albumId, this, 0);
		View view = findViewById(R.id.album_photo_grid);
		// bindViews returns the starting mode, which is applied to the title bar buttons.
		onModeChanged(albumHelper.bindViews(view));
		albumHelper.restoreState(savedInstanceState, isOwner);

		// Only a fresh start loads data; after recreation the helper relies on the restored state.
		if (savedInstanceState == null) {
			albumHelper.refresh();
		}

		// Replaces the tentative title and button set in initViews now that ownership is known.
		if (!isOwner) {
			titleBar.setTitle(getString(R.string.ta_album));
			titleBar.hideRightButtons();
		} else {
			titleBar.setTitle(getString(R.string.my_album));
			titleBar.setRightButtonText(R.string.edit);
		}
	}

	/**
	 * 初始化标题栏
	 */
	private void initViews() {
		titleBar = (TopTitleView) findViewById(R.id.title_bar);
		titleBar.setTopTitleViewClickListener(this);
		titleBar.setTitle(getString(R.string.my_album));
		// Tentative setup; onCreate sets the final title and buttons once ownership is decided.
		if (ownerId == null && Session.isLoggedIn(account)) {
			titleBar.setRightButtonText(R.string.edit);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The helper is still null when onCreate finished early for lack of a user id.
		if (albumHelper != null) {
			albumHelper.onPause();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are dropped and never reach the helper.
		if (resultCode == Activity.RESULT_OK) {
			albumHelper.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onAddPhoto() {
		SelectPictureActivity.startSelectPicture(this, AlbumHelper.REQUEST_CODE_PICK);
	}

	@Override
	public void onModeChanged(int mode) {
		if (mode == AlbumHelper.MODE_NORMAL) {
			titleBar.setRightButtonText(R.string.edit);
			titleBar.setLeftButtonVisible(View.VISIBLE);
		} else {
			titleBar.setRightButtonText(R.string.cancel);
			titleBar.setLeftButtonVisible(View.GONE);
		}

	}

	@Override
	public void openPreview(List<AlbumPhoto> photos, int index, String albumId, boolean canDelete) {
		String userId = ownerId;
		String currentId = Session.getUserId(account);
		// Same fallback as onCreate, so the browser gets the session user's id for one's own
		// album.
		if (userId == null) {
			userId = currentId;
		}
		PhotoBrowseActivity.startAlbum(this, photos, index, albumId, userId, canDelete, AlbumHelper.REQUEST_CODE_PREVIEW);
	}

	@Override
	public void onTopTitleClick(TopTitleView topBar, View view, int which) {
		// 0: back button, 1: right button
		if (which == TopTitleView.ACTION_LEFT) {
			// The caller receives RESULT_OK only when the album was modified; otherwise no result
			// is set.
			if (albumHelper != null && albumHelper.isChanged()) {
				setResult(Activity.RESULT_OK);
			}
			finish();
			return;
		}
		if (which == TopTitleView.ACTION_RIGHT && albumHelper != null) {
			// toggleMode returns the new mode; the title bar changes match onModeChanged.
			if (albumHelper.toggleMode() == AlbumHelper.MODE_NORMAL) {
				titleBar.setRightButtonText(R.string.edit);
				titleBar.setLeftButtonVisible(View.VISIBLE);
			} else {
				titleBar.setRightButtonText(R.string.cancel);
				titleBar.setLeftButtonVisible(View.GONE);
			}
		}
	}
	
	@Override
	public void openPhoto(AlbumPhoto photo) {

	}
	@Override
	public void onPhotosChanged(List<AlbumPhoto> newPhotos) {
		ProgressBar progressBar = (ProgressBar) findView(R.id.pb_titlebar_title);
		// An empty list skips the scan and falls through to the normal title.
		if (!newPhotos.isEmpty()) {
			boolean hasUploading = false;
			for (AlbumPhoto photo : newPhotos) {
				// A single uploading photo is enough to show the spinner and the uploading title.
				if (photo.getState() == AlbumPhoto.UploadState.UPLOADING) {
					hasUploading = true;
					break;
				}
			}
			if (hasUploading) {
				progressBar.setVisibility(View.VISIBLE);
				titleBar.setTitle(getString(R.string.empty_photo_uploading));
				return;
			}
		}
		progressBar.setVisibility(View.GONE);
		String currentId = Session.getUserId(account);
		// Recomputed in the same way as onCreate because the title was replaced while uploading.
		boolean isOwner = (currentId != null) && ((ownerId == null) || (currentId.equals(ownerId)));
		titleBar.setTitle(getString(isOwner ? R.string.my_album : R.string.ta_album));
	}
}
