/*
 * Edits an intro text and a grid of images and hands both back to the caller as the activity
 * result. onCreate fills imageList and originalPhotoUrls from the saved bundle or, on a fresh
 * start, from the launching intent, and only then builds the grid adapter over imageList. That
 * list is shared by the grid, the picker and browser results, and the confirm step. Picker results
 * either append paths or sync the list to them, while browser results replace the list outright.
 * On confirm, the ids present at launch are compared with those that remain, and the missing ones
 * go back under EXTRA_DEL_PHOTO.
 */
package com.zebra.android.movement;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import com.zebra.android.bo.ActivityObjectIntroduceImage;
import com.zebra.android.ui.base.DialogActivityBase;
import com.zebra.android.ui.photo.PhotoBrowseActivity;
import com.zebra.android.ui.photo.SelectPictureActivity;
import com.zebra.android.util.HtmlUtil;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

import app.util.InputFilters;
import app.util.StringUtil;
import app.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 活动详情
 */
public class PostMovementIntroActivity extends DialogActivityBase implements AdapterView.OnItemClickListener,
		TopTitleView.OnTopTitleViewClickListener {
    private TopTitleView titleBar;
	private EditText contentText;
	private GridView gridView;
	private ImageGridAdapter adapter;

	/**
	 * Result extra key holding ids of launch-time images that are no longer in the list at
	 * confirm.
	 */
	public final static String EXTRA_DEL_PHOTO = "EXTRA_DEL_PHOTO";

	private boolean isPostMatch = false;
	private final List<ActivityObjectIntroduceImage> imageList = new ArrayList<ActivityObjectIntroduceImage>();
	/**
	 * Holds getImgId values of the images passed in at launch, not URLs; it survives restore so
	 * deletions can still be worked out at confirm.
	 */
	private final List<String> originalPhotoUrls = new ArrayList<String>();
	static final int REQUEST_PICK_PICTURE = 1;
	static final int REQUEST_BROWSE_PHOTO = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_post_movement_intro);

		isPostMatch = getIntent().getBooleanExtra("cloudconstant_ispostmatch", false);

		// Must run before the intent text is applied, because contentText is assigned inside
		// setupViews.
		setupViews();

		// On restore the image list and originalPhotoUrls come back from the bundle.
		if (savedInstanceState != null) {
			List<String> originalIds = savedInstanceState.getStringArrayList("state_original_ids");
			if (originalIds != null) {
				originalPhotoUrls.addAll(originalIds);
			}
			// This key is only written when the list was non-empty at save time, so a null here
			// just means no images.
			List<ActivityObjectIntroduceImage> data = savedInstanceState.getParcelableArrayList("state_listdata");
			if (data != null && !data.isEmpty()) {
				imageList.addAll(data);
			}
		} else {
			List<ActivityObjectIntroduceImage> data = getIntent().getParcelableArrayListExtra("cloudconstant_data");
			if (data != null && !data.isEmpty()) {
				imageList.addAll(data);
				for (ActivityObjectIntroduceImage posterImage : data) {
					// Images without an id are never tracked, so they can never be reported as
					// deleted.
					if (posterImage.getImgId() != null) {
						originalPhotoUrls.add(posterImage.getImgId());
					}
				}
			}
			if (getIntent().hasExtra("cloudconstant_CONTENT")) {
				String introText = getIntent().getStringExtra("cloudconstant_CONTENT");
				contentText.setText(introText);
				try {
					// Places the cursor after the text; anything thrown here is only logged and
					// the screen still opens.
					contentText.setSelection(introText.length());
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
		// Built after imageList is filled, so the adapter sees the loaded images on first draw.
		setupGrid();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The cast holds because the field is created as an ArrayList.
		outState.putStringArrayList("state_original_ids", (ArrayList<String>) originalPhotoUrls);
		if (!imageList.isEmpty()) {
			outState.putParcelableArrayList("state_listdata", (ArrayList<ActivityObjectIntroduceImage>)imageList);
		}
	}

	private void setupViews() {
		titleBar = (TopTitleView) findView(R.id.title_bar);
		titleBar.setTopTitleViewClickListener(this);
		if(isPostMatch)
			titleBar.setTitle(R.string.match_intro);
		contentText = (EditText) findView(R.id.et_text);
		gridView = (GridView) findView(R.id.gridview);
		gridView.setOnItemClickListener(this);

		contentText.setFilters(new InputFilter[]{new InputFilters.EmojiInputFilter(), new HtmlUtil.HtmlInputFilter()});
	}

	private void setupGrid() {
		// The grid's left plus right padding is passed to the adapter as its spacing value.
		int horizontalSpacing = gridView.getPaddingLeft() + gridView.getPaddingRight();
		adapter = new ImageGridAdapter(self, imageList, horizontalSpacing);
		gridView.setAdapter(adapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object o = parent.getItemAtPosition(position);
		// An item equal to the adapter object itself marks the add cell rather than an image.
		if (o == adapter) { // Add button
			// Only images with a non-empty URL are passed to the picker, as built by
			// getPhotoPaths.
			SelectPictureActivity.startSelectPictureWithList(this, REQUEST_PICK_PICTURE, getPhotoPaths());
			return;
		}
		// The grid position is used directly as the index into imageList.
		PhotoBrowseActivity.startWithPhotos(this, imageList, position, REQUEST_BROWSE_PHOTO);
	}

	private ArrayList<String> getPhotoPaths() {
		ArrayList<String> filePaths = new ArrayList<String>();
		for (ActivityObjectIntroduceImage image : imageList) {
			if (!StringUtil.isEmpty(image.getImgUrl())) {
				filePaths.add(image.getImgUrl());
			}
		}
		return filePaths;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_PICK_PICTURE) {
				ArrayList<String> photos = data.getStringArrayListExtra("constant_picture");
				// EXTRA_FROM equal to 1 appends the returned paths; any other value, or no extra,
				// treats them as the full selection and syncs.
				if(data.hasExtra("EXTRA_FROM") && data.getIntExtra("EXTRA_FROM", -1) == 1) {
					addPhotos(photos);
				}else {
					syncPhotos(photos);
				}
				adapter.notifyDataSetChanged();
			} else if (requestCode == REQUEST_BROWSE_PHOTO) {
				List<ActivityObjectIntroduceImage> images = data.getParcelableArrayListExtra("constant_data");
				// The browser returns the full surviving list, so it replaces imageList; a null or
				// empty extra leaves the grid empty.
				imageList.clear();
				if (images != null && !images.isEmpty()) {
					imageList.addAll(images);
				}
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void addPhotos(List<String> photos) {
		if (photos == null || photos.isEmpty()) {
			return;
		}
		for (String filePath : photos) {
			ActivityObjectIntroduceImage posterPhoto = new ActivityObjectIntroduceImage(filePath);
			imageList.add(posterPhoto);
		}
		adapter.notifyDataSetChanged(); // 刷新
	}

	/**
	 * Makes the URL-bearing images match the picked paths; images with an empty URL are left
	 * alone. Example: the list holds URLs a and b and the picker returns b and c, so a is removed,
	 * b is kept and c is appended. A null or empty result returns early and leaves the list
	 * unchanged.
	 */
	private void syncPhotos(List<String> photos) {
		if (photos == null || photos.isEmpty()) {
			return;
		}
		List<ActivityObjectIntroduceImage> obsoletePhotos = new ArrayList<ActivityObjectIntroduceImage>();
		// Starts as every picked path and loses each one already in the list, leaving only the
		// additions.
		List<String> newPhotos = new ArrayList<String>(photos);
		for (ActivityObjectIntroduceImage photo : imageList) {
			if (StringUtil.isEmpty(photo.getImgUrl())) {
				continue;
			}
			if (!photos.contains(photo.getImgUrl())) {
				obsoletePhotos.add(photo);
			} else {
				newPhotos.remove(photo.getImgUrl());
			}
		}
		if (!obsoletePhotos.isEmpty()) {
			imageList.removeAll(obsoletePhotos);
		}

		if (newPhotos.size() > 0) {
			for (String photo : newPhotos) {
				ActivityObjectIntroduceImage posterPhoto = new ActivityObjectIntroduceImage(photo);
				imageList.add(posterPhoto);
			}
		}
		adapter.notifyDataSetChanged();
	}

	private boolean validateInput() {
		boolean isValid = true;

		// Fails only when both the trimmed text and the image list are empty; either one alone is
		// enough to pass.
		if (TextUtils.isEmpty(contentText.getText().toString().trim()) && imageList.isEmpty()) {
			ToastUtil.show(self, R.string.intro_empty);
			isValid = false;
		}

		return isValid;
	}

	@Override
	public void onTopTitleClick(TopTitleView titleBar, View v, int index) {
		if (index == TopTitleView.ACTION_LEFT) {
			this.finish();
		} else if (index == TopTitleView.ACTION_RIGHT) {
			if (validateInput()) {
				Intent data = new Intent();
				data.putExtra("cloudconstant_CONTENT", contentText.getText().toString().trim());
				data.putParcelableArrayListExtra("cloudconstant_data", (ArrayList<ActivityObjectIntroduceImage>)imageList);
				// If user deleted any photo from intro
				if (!originalPhotoUrls.isEmpty()) {
					List<String> deletedPhotos = new ArrayList<String>(originalPhotoUrls.size());
					for (String photoUrl : originalPhotoUrls) {
						boolean isPresent = false;
						for (ActivityObjectIntroduceImage image : imageList) {
							if (image.getImgId() != null && image.getImgId().equals(photoUrl)) {
								isPresent = true;
								break;
							}
						}
						if (!isPresent) {
							deletedPhotos.add(photoUrl);
						}
					}
					if (!deletedPhotos.isEmpty()) {
						// The extra is only added when something was deleted, so the caller finds
						// it absent otherwise.
						data.putStringArrayListExtra(EXTRA_DEL_PHOTO, (ArrayList<String>) deletedPhotos);
					}
				}
				setResult(Activity.RESULT_OK, data);
				finish();
			}
		}
	}
}
