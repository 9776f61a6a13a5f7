/*
 * Shows a grid of images from one album folder and returns the user's choice to the calling
 * activity. start opens it for a single pick that returns at once. startPreview opens it for
 * multiple picks up to a limit, with a preview screen; items listed in the preview's result are
 * removed from the selection. selectedItems holds the choices in this album and is passed to the
 * grid adapter. allSelectedItems carries the caller's full selection across albums and is returned
 * alongside it. Both lists and the album contents survive recreation through the saved instance
 * state.
 */
package com.zebra.android.ui.photo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.zebra.android.data.AlbumDataHelper;
import com.zebra.android.ui.base.ActivityBase;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

import app.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class LocalPhotoSelectorActiviy extends ActivityBase implements View.OnClickListener, PhotoGridAdapter.SelectionListener {

    private final String TAG = LocalPhotoSelectorActiviy.class.getName();

    /**
     * Extra key shared with callers for the full selection list, used both as input and in the
     * result.
     */
    static final String ALL_PICTURES_KEY = "EXTRA_ALL_PICTURES";
    private static final String IS_PREVIEW_KEY = "EXTRA_IS_PREVIEW";
    private static final String DISPLAY_COUNT_KEY = "EXTRA_DISPLAYCOUNT";

    /**
     * Used when the intent carries no limit; displayCount in turn defaults to maxCount.
     */
    public static int defaultMaxCount = 6;
    /**
     * Request code for the preview screen, matched in onActivityResult.
     */
    private final int requestCode = 1;

    private boolean multiSelect = false;
    private boolean showPreview = false;
    private int maxCount;
    private int displayCount;

    private String resultKey;
    private String title;
    private String albumPath;

    private GridView gridView;
    private RelativeLayout bottomBar;
    private Button doneButton;
    private Button previewButton;
    private PhotoGridAdapter adapter;

    private final List<AlbumPathItem> albumItems = new ArrayList<>();
    private final List<AlbumPathItem> selectedItems = new ArrayList<>();
    private final List<AlbumPathItem> allSelectedItems = new ArrayList<>();

    /**
     * Leaves contant_type unset, so multiSelect is false and the first pick finishes the activity.
     */
    public static void start(Activity context, String title, String dir, String resultKey, int requestCode) {
        Intent intent = new Intent(context, LocalPhotoSelectorActiviy.class);
        intent.putExtra("contant_url", dir);
        if (title != null) {
            intent.putExtra("cloudconstant_title", title);
        }
        if (resultKey != null) {
            intent.putExtra("constant_key", resultKey);
        }
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * selected must be an ArrayList, because it is cast before being put in the intent. An empty
     * list is not sent.
     */
    public static void startPreview(Activity context, String title, int maxCount,
                                    int displayCount, String dir, List<AlbumPathItem> selected, String resultKey, int requestCode) {
        Intent intent = new Intent(context, LocalPhotoSelectorActiviy.class);
        intent.putExtra("contant_url", dir);
        intent.putExtra("contant_type", true);
        intent.putExtra("contant_count", maxCount);
        intent.putExtra(DISPLAY_COUNT_KEY, displayCount);
        intent.putExtra(IS_PREVIEW_KEY, true);
        if (selected != null && !selected.isEmpty()) {
            intent.putParcelableArrayListExtra(ALL_PICTURES_KEY, (ArrayList<? extends Parcelable>) selected);
        }
        if (title != null) {
            intent.putExtra("cloudconstant_title", title);
        }
        if (resultKey != null) {
            intent.putExtra("constant_key", resultKey);
        }
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_selector);

        maxCount = getIntent().getIntExtra("contant_count", defaultMaxCount);
        displayCount = getIntent().getIntExtra(DISPLAY_COUNT_KEY, maxCount);
        multiSelect = getIntent().getBooleanExtra("contant_type", false);
        showPreview = getIntent().getBooleanExtra(IS_PREVIEW_KEY, showPreview);
        resultKey = getIntent().getStringExtra("constant_key");
        title = getIntent().getStringExtra("cloudconstant_title");
        albumPath = getIntent().getStringExtra("contant_url");

        // On first creation, the album is queried and the selections come from the intent. On
        // recreation, the saved lists are used and the query is skipped.
        if (savedInstanceState == null) {
            List<AlbumPathItem> items = AlbumDataHelper.queryAlbumPaths(this, albumPath);
            if (items != null) {
                albumItems.addAll(items);
            }
            ArrayList<AlbumPathItem> selected = getIntent().getParcelableArrayListExtra(ALL_PICTURES_KEY);
            if (selected != null) {
                allSelectedItems.addAll(selected);
                // Only items equal by folder and file path to one in this album are marked. For
                // example, a selection from another folder stays only in allSelectedItems.
                if (!albumItems.isEmpty()) {
                    for (AlbumPathItem item : selected) {
                        if (albumItems.contains(item)) {
                            selectedItems.add(item);
                        }
                    }
                }
            }
        } else {
            ArrayList<AlbumPathItem> items = savedInstanceState.getParcelableArrayList("state_listdata");
            if (items != null) {
                albumItems.addAll(items);
            }
            items = savedInstanceState.getParcelableArrayList("state_listdata1");
            if (items != null) {
                allSelectedItems.addAll(items);
            }
            items = savedInstanceState.getParcelableArrayList("state_listdata2");
            if (items != null) {
                selectedItems.addAll(items);
            }
        }

        // initViews must run first, because updateDoneButton in initAdapter uses the buttons.
        initViews();
        initAdapter(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Empty lists are not saved, so on restore their keys are missing, getParcelableArrayList
        // yields null, and the lists stay empty.
        if (!albumItems.isEmpty()) {
            outState.putParcelableArrayList("state_listdata", (ArrayList<? extends Parcelable>) albumItems);
        }
        if (!allSelectedItems.isEmpty()) {
            outState.putParcelableArrayList("state_listdata1", (ArrayList<? extends Parcelable>) allSelectedItems);
        }
        if (!selectedItems.isEmpty()) {
            outState.putParcelableArrayList("state_listdata2", (ArrayList<? extends Parcelable>) selectedItems);
        }
    }

    private void initViews() {
        gridView = (GridView) findViewById(R.id.gridview);
        doneButton = (Button) findViewById(R.id.btn_done);
        doneButton.setText(getString(R.string.done));
        previewButton = (Button) findViewById(R.id.bt_preview);
        bottomBar = (RelativeLayout) findView(R.id.rl_bottom);
        previewButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);
        doneButton.setEnabled(true);
        if (title != null) {
            TopTitleView titleView = (TopTitleView) findView(R.id.title_bar);
            titleView.setTitle(title);
        }

        if (!showPreview) {
            previewButton.setVisibility(View.GONE);
        }
        if (!multiSelect) {
            doneButton.setVisibility(View.GONE);
        }
        // The bar is hidden only when neither button is shown, as in single-select without
        // preview.
        if (previewButton.getVisibility() == View.GONE && doneButton.getVisibility() == View.GONE) {
            bottomBar.setVisibility(View.GONE);
        }
    }

    private void initAdapter(Bundle savedInstanceState) {
        adapter = new PhotoGridAdapter(this, albumItems, selectedItems, multiSelect);
        adapter.setSelectionListener(this);
        gridView.setAdapter(adapter);
        updateDoneButton(selectedItems.size());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == this.requestCode && resultCode == RESULT_OK
                && data != null) {
            // Items returned by the preview are removed from both lists, then the grid and the
            // button count are refreshed.
            ArrayList<AlbumPathItem> items = data.getParcelableArrayListExtra("constant_picture");
            if (items != null && !items.isEmpty()) {
                selectedItems.removeAll(items);
                allSelectedItems.removeAll(items);
                adapter.notifyDataSetChanged();
                updateDoneButton(selectedItems.size());
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.gc();
    }

    private void finishWithResult() {
        if (selectedItems.isEmpty()) {
        }
        // The result carries the count, the album selection, the full selection and, if given, the
        // caller's key, so the caller can tell which request it answers.
        Intent intent = new Intent();
        intent.putExtra("contant_count", selectedItems.size());
        intent.putParcelableArrayListExtra("constant_picture", (ArrayList<? extends Parcelable>) selectedItems);
        intent.putParcelableArrayListExtra(ALL_PICTURES_KEY, (ArrayList<? extends Parcelable>) allSelectedItems);
        if (!TextUtils.isEmpty(resultKey)) {
            intent.putExtra("constant_key", resultKey);
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    private void openPreview() {
        if (!selectedItems.isEmpty()) {
            // The preview opens only when at least one item is selected, starting at index 0.
            LocalPhotosSelectPreviewActivity.start(self, selectedItems, 0, requestCode);
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.btn_done) {
            finishWithResult();
        } else if (viewId == R.id.bt_preview) {
            openPreview();
        }
    }

    @Override
    public boolean canSelect(int count, boolean checked) {
        // Refuses only a new check at the limit, for example when maxCount is 6 and count is
        // already 6. Unchecking always passes, and a maxCount of 0 or less means no limit. The
        // toast shows displayCount when it is positive, otherwise maxCount.
        if (checked && maxCount > 0 && count >= maxCount) {
            ToastUtil.showToast(this, getString(R.string.max_pic, displayCount > 0 ? displayCount : maxCount));
            return false;
        }
        return true;
    }

    @Override
    public void onItemSelected(AlbumPathItem item, int size, boolean checked) {
        // In single-select, any pick returns at once. In multi-select, the full selection is kept
        // free of duplicates.
        if (multiSelect) {
            updateDoneButton(size);
            if (checked) {
                if (!allSelectedItems.contains(item)) {
                    allSelectedItems.add(item);
                }
            } else {
                if (allSelectedItems.contains(item)) {
                    allSelectedItems.remove(item);
                }
            }
        } else {
            finishWithResult();
        }
    }

    private void updateDoneButton(int count) {
        // For a count of 3, the button shows the done_number text with 3 and preview is enabled; a
        // count of zero disables preview.
        if (count > 0) {
            previewButton.setEnabled(true);
            doneButton.setText(getString(R.string.done_number, count));
        } else {
            previewButton.setEnabled(false);
            doneButton.setText(getString(R.string.done));
        }
    }
}
