/*
 * Shows a swipeable full-screen preview of the photos passed in by the caller and lets the user
 * toggle each one into a removal list. readExtras loads the list and options from the launch
 * Intent. initViews wires a ViewPager whose adapter inflates one zoomable page per item, and each
 * page change calls updateForPage to redraw the toggle and the "n/total" counter. selectedItems is
 * the shared state: toggles add or remove the current item, it survives recreation through the
 * saved-state bundle, and the done button hands it back as the activity result.
 */
package com.zebra.android.ui.photo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zebra.android.ui.base.ActivityBase;
import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.paoyou.R;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;

public class LocalPhotosSelectPreviewActivity extends ActivityBase implements View.OnClickListener {
	private ViewPager viewPager;
	private Button doneButton;
	private TextView photosNumber;
	protected ImageView selectButton;
	private List<AlbumPathItem> albumItems = new ArrayList<AlbumPathItem>();
	// items the user has unchecked in the preview; returned to the caller for removal
	private List<AlbumPathItem> selectedItems = new ArrayList<AlbumPathItem>();
	private boolean hideControls = false;
	private int initialIndex = 0 ;

	/**
	 * Launches the preview for a result. datas must be an ArrayList because it is cast for the
	 * Intent extra. The flag is always false here, so both the toggle and the done button stay
	 * visible, and initialIndex picks the first page shown.
	 */
	public static void start(Activity from, List<AlbumPathItem> datas, int initialIndex, int reqcode) {
		Intent intent = new Intent(from, LocalPhotosSelectPreviewActivity.class);
		intent.putParcelableArrayListExtra("constant_data", (ArrayList<AlbumPathItem>) datas);
		intent.putExtra("contant_flag", false);
		intent.putExtra("contant_index", initialIndex);
		from.startActivityForResult(intent, reqcode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album_photo_preview);
		readExtras();
		// Only the removal list is restored; the photo list itself is re-read from the Intent by
		// readExtras on every creation. It must be filled before initViews so the first
		// updateForPage draws the right toggle state.
		if (savedInstanceState != null) {
			ArrayList<AlbumPathItem> cached = savedInstanceState.getParcelableArrayList("state_listdata");
			if (cached != null) {
				selectedItems.addAll(cached);
			}
		}
		initViews();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// An empty list is not written, so restoring falls back to nothing toggled.
		if (!selectedItems.isEmpty()) {
			outState.putParcelableArrayList("state_listdata", (ArrayList<AlbumPathItem>) selectedItems);
		}
	}

	public void readExtras() {
		albumItems = getIntent().getParcelableArrayListExtra("constant_data");
		hideControls = getIntent().getBooleanExtra("contant_flag", false);
		initialIndex = getIntent().getIntExtra("contant_index", 0);
		// A missing extra yields an empty list so later size() calls cannot fail; the pager then
		// gets no adapter.
		if (albumItems == null) {
			albumItems = new ArrayList<>();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	public void initViews() {
		viewPager = (ViewPager) findViewById(R.id.albumGallery);
		selectButton = (ImageView) findViewById(R.id.bt_select);
		selectButton.setOnClickListener(this);
		doneButton = (Button) findViewById(R.id.btn_done);
		doneButton.setOnClickListener(this);
		findViewById(R.id.bt_left).setOnClickListener(this);
		photosNumber = (TextView) findViewById(R.id.photos_number);
		// With photos, the done label starts at the full count (for 5 photos, 5) and counts down
		// as items are toggled off. With none it shows 0, and no adapter or listener is attached.
		if (albumItems != null && albumItems.size() > 0) {
			viewPager.setAdapter(new PreviewPagerAdapter());
			viewPager.setOnPageChangeListener(new PageChangeListener());
			updateForPage(viewPager.getCurrentItem());
			doneButton.setText(getString(R.string.done_number, albumItems.size()));
		} else {
			doneButton.setText(getString(R.string.done_number, 0));
		}
		if (hideControls) {
			selectButton.setVisibility(View.GONE);
			doneButton.setVisibility(View.GONE);
		}
		// Page 0 is already current and was drawn by the call above. For another index, moving the
		// pager makes the listener registered above call updateForPage for that page.
		if (initialIndex != 0) {
			viewPager.setCurrentItem(initialIndex);
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.bt_left) {
			finish();
		} else if (id == R.id.bt_select) {
			// Toggles the current photo in the removal list; contains and remove depend on
			// AlbumPathItem's equals. The done count is photos minus removals, e.g. 6 photos with
			// 2 toggled gives 4.
			AlbumPathItem selectedItem = albumItems.get(viewPager.getCurrentItem());
			if (selectedItems.contains(selectedItem)) {
				selectedItems.remove(selectedItem);
				selectButton.setBackgroundResource(R.drawable.album_photo_seleted);
			} else {
				selectedItems.add(selectedItem);
				selectButton.setBackgroundResource(R.drawable.album_photo_green_no_seleted);
			}
			int leftCount = albumItems.size() - selectedItems.size();
			doneButton.setText(getString(R.string.done_number, leftCount));
		} else if (id == R.id.btn_done) {
			// A result is set only when at least one photo was toggled. Otherwise the caller gets
			// the default cancelled result and keeps its selection.
			if (!selectedItems.isEmpty()) {
				Intent intent = new Intent();
				intent.putParcelableArrayListExtra("constant_picture", (ArrayList<AlbumPathItem>) selectedItems);
				setResult(Activity.RESULT_OK, intent);
			}
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();
	}

	/**
	 * Redraws the toggle from membership in selectedItems and the counter as a one-based position,
	 * e.g. the third of 8 photos reads "3/8". position must be within albumItems.
	 */
	public void updateForPage(int position) {
		AlbumPathItem pathItem = albumItems.get(position);
		if (selectedItems.contains(pathItem)) {
			selectButton.setBackgroundResource(R.drawable.album_photo_green_no_seleted);
		} else {
			selectButton.setBackgroundResource(R.drawable.album_photo_seleted);
		}
		photosNumber.setText((viewPager.getCurrentItem() + 1) + "/" + albumItems.size());
	}

	final class PreviewPagerAdapter extends PagerAdapter {
		public PreviewPagerAdapter() {

		}

		@Override
		public int getCount() {
			return albumItems.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Besides matching page to key, it resets the zoom of the page's PhotoView to 1 each
			// time the pager checks it. Every page view must contain iv_photos as a PhotoView, or
			// the cast fails.
			PhotoView img = (PhotoView) view.findViewById(R.id.iv_photos);
			img.setScale(1);
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE makes the pager discard and rebuild every page whenever the
			// adapter reports a data change.
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each page is inflated fresh and shows a small loading drawable until the file path
			// loads. The view itself serves as the page key that destroyItem later removes from
			// the container.
			View view = View.inflate(LocalPhotosSelectPreviewActivity.this, R.layout.album_photo_preview_item, null);
			ImageView img = (ImageView) view.findViewById(R.id.iv_photos);
			AlbumPathItem item = albumItems.get(position);
			ImageDisplayHelper.displayLoadingIfEmpty(LocalPhotosSelectPreviewActivity.this, img,
					item.getFilePath(),R.drawable.default_loading_small);
			container.addView(view);
			return view;
		}

	}

	class PageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageSelected(int position) {
			updateForPage(position);
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	}

}
