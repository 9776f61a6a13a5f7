/*
 * Lists the device's photo folders and runs a pick flow in either single or multi mode, chosen by
 * the "contant_type" extra. Tapping a folder opens LocalPhotoSelectorActiviy for a result. In
 * single mode the one chosen file is returned at once, or, when setting a cover, first sent
 * through ImageCropper. In multi mode selectedPaths collects picks across folders, each
 * PhotoAlbumItem keeps its own pick count for the row badge, the preview screen can remove picks,
 * and the done button returns the file paths. Both lists survive recreation through the
 * saved-state bundle.
 */
package com.zebra.android.ui.photo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zebra.android.ui.base.ActivityBase;
import com.zebra.android.ui.crop.ImageCropper;
import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

import app.util.DateFormatUtil;
import app.util.StorageUtil;
import app.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PhotoAlbumActivity extends ActivityBase implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Mode values for the "contant_type" extra. Any value other than typeSingle, including the
     * default 0, takes the multi path in initBottomBar and onItemClick.
     */
    protected static int typeSingle = 1;
    protected static int typeMulti = 2;

    private int selectType;
    private int maxCount;
    private String albumKey;
    protected static final String setCoverKey = "SET_COVER";

    private Button doneButton;
    private Button previewButton;
    private RelativeLayout bottomLayout;
    private AlbumListAdapter adapter;
    /**
     * Request codes that onActivityResult uses to tell a preview return from a folder pick return.
     */
    private final int previewRequestCode = 100;
    private final int selectRequestCode = 101;
    private final ArrayList<PhotoAlbumItem> albumItems = new ArrayList<PhotoAlbumItem>();
    /**
     * Picks across all folders in multi mode; replaced wholesale after each folder pick and
     * trimmed after a preview.
     */
    private final ArrayList<AlbumPathItem> selectedPaths = new ArrayList<AlbumPathItem>();
    private boolean setCover = false;
    /**
     * start single choose
     */
    public static void startPicker(Activity from, int reqcode) {
        startSingleSelect(from, null, reqcode);
    }

    /**
     * Single mode that routes the picked file through the cropper instead of returning it
     * directly. key is echoed back in the result when it is not empty.
     */
    public static void startSetCover(Activity from, String key, int reqcode) {
        Intent intent = new Intent(from, PhotoAlbumActivity.class);
        intent.putExtra("contant_type", typeSingle);
        intent.putExtra(setCoverKey, true);
        if (!TextUtils.isEmpty(key)) {
            intent.putExtra("constant_key", key);
        }
        from.startActivityForResult(intent, reqcode);
    }

    public static void startSingleSelect(Activity from, String key, int reqcode) {
        Intent intent = new Intent(from, PhotoAlbumActivity.class);
        intent.putExtra("contant_type", typeSingle);
        if (!TextUtils.isEmpty(key)) {
            intent.putExtra("constant_key", key);
        }
        from.startActivityForResult(intent, reqcode);
    }

    /**
     * start multi choose
     *
     * @param maxSelection
     *            max number of selection
     */
    public static void startMultiSelect(Activity from, int maxSelection, int reqcode) {
        startMultiWithSelection(from, null, maxSelection, reqcode);
    }

    /**
     * Only a non-empty path list and a positive maximum are added, so a maximum of 0 or less
     * arrives as 0 and means no limit.
     */
    public static void startMultiWithSelection(Activity from, ArrayList<String> selectedPaths, int maxSelection,
            int reqcode) {
        Intent intent = new Intent(from, PhotoAlbumActivity.class);
        intent.putExtra("contant_type", typeMulti);
        if (selectedPaths != null && !selectedPaths.isEmpty()) {
            intent.putStringArrayListExtra("constant_data", selectedPaths);
        }
        if (maxSelection > 0) {
            intent.putExtra("contant_count", maxSelection);
        }
        from.startActivityForResult(intent, reqcode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_album);
        // Missing extras give type 0, no key, count 0 and no cover mode.
        selectType = getIntent().getIntExtra("contant_type", 0);
        albumKey = getIntent().getStringExtra("constant_key");
        maxCount = getIntent().getIntExtra("contant_count", 0);
        setCover = getIntent().getBooleanExtra(setCoverKey, setCover);
        // prepareData and onInitList are empty here. Overriding subclasses run at these points,
        // after the mode extras are read and before the folder list is filled.
        prepareData(savedInstanceState);
        initTitleBar();
        initBottomBar();
        ListView listView = (ListView) findViewById(R.id.listview);
        onInitList(savedInstanceState, listView);
        // After recreation the saved folders and picks are reused instead of querying storage
        // again. On a fresh start the folders come from PhotoAlbumUtils, which is given the
        // caller's preselected paths from "constant_data" (null when none were sent).
        if (savedInstanceState != null) {
            ArrayList<PhotoAlbumItem> cached = savedInstanceState.getParcelableArrayList("state_listdata1");
            if (cached != null) {
                albumItems.addAll(cached);
            }
            ArrayList<AlbumPathItem> selected = savedInstanceState.getParcelableArrayList("state_listdata2");
            if (selected != null) {
                selectedPaths.addAll(selected);
                updateDoneButton();
            }
        } else {
            List<PhotoAlbumItem> items = PhotoAlbumUtils.getPhotoAlbumItems(this,
                    getIntent().getStringArrayListExtra("constant_data"));
            if (items != null) {
                albumItems.addAll(items);
            }
        }
        // The adapter holds this same albumItems list, so count changes made on it show after
        // notifyDataSetChanged.
        adapter = new AlbumListAdapter(this, albumItems);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (!albumItems.isEmpty()) {
            outState.putParcelableArrayList("state_listdata1", albumItems);
        }
        if (!selectedPaths.isEmpty()) {
            outState.putParcelableArrayList("state_listdata2", selectedPaths);
        }
    }

    protected void prepareData(Bundle savedInstanceState) {

    }

    protected void onInitList(Bundle savedInstanceState, ListView listView) {

    }

    private void initTitleBar() {
        TopTitleView titleBar = (TopTitleView) findView(R.id.title_bar);
        titleBar.setTitle(R.string.select_album);
    }

    private void initBottomBar() {
        bottomLayout = (RelativeLayout) findView(R.id.rl_bottom);
        // Single mode hides the bottom bar and never assigns the done and preview buttons, so
        // updateDoneButton is only usable in multi mode.
        if (selectType == typeSingle) {
            bottomLayout.setVisibility(View.GONE);
        } else {
            doneButton = (Button) findViewById(R.id.btn_done);
            doneButton.setText(getString(R.string.done_number, 0));
            previewButton = (Button) findViewById(R.id.bt_preview);
            previewButton.setOnClickListener(this);
            doneButton.setOnClickListener(this);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object obj = parent.getItemAtPosition(position);
        if (obj != null && obj instanceof PhotoAlbumItem) {
            PhotoAlbumItem item = (PhotoAlbumItem) obj;
            String albumName = PhotoAlbumUtils.getAlbumName(this, item.getFolderName(), item.getName());
            if (selectType == typeSingle) {
                LocalPhotoSelectorActiviy.start(self, albumName, item.getFolderName(), null, selectRequestCode);
            } else {
                // With a limit, the folder's cap is its own current picks plus the slots left
                // overall. For maxCount 9 with 7 picked, 2 of them in this folder, that gives 2
                // left and a cap of 4. A cap of 0 or less shows the limit toast instead of opening
                // the folder.
                if (maxCount > 0) {
                    int maxSelection = maxCount - selectedPaths.size();
                    int folderCount = item.getSelectedCount();
                    if (folderCount + maxSelection > 0) {
                        LocalPhotoSelectorActiviy.startPreview(self, albumName, folderCount + maxSelection, maxCount,
                                item.getFolderName(), selectedPaths, item.getFolderName(), selectRequestCode);
                    } else {
                        ToastUtil.show(self, getString(R.string.max_pic, maxCount));
                    }
                } else {
                    // Without a limit, 0 is passed for both counts.
                    LocalPhotoSelectorActiviy.startPreview(self, albumName, maxCount, maxCount, item.getFolderName(),
                            selectedPaths, item.getFolderName(), selectRequestCode);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == previewRequestCode) {
                // The preview returns the photos the user toggled off. Counts and the buttons are
                // refreshed only when some were actually removed from selectedPaths.
                List<AlbumPathItem> deletedItems = data.getParcelableArrayListExtra("constant_picture");
                if (deletedItems != null && !deletedItems.isEmpty()) {
                    if (selectedPaths.removeAll(deletedItems)) {
                        updateCounts(deletedItems);
                        adapter.notifyDataSetChanged();
                        updateDoneButton();
                    }
                }
            } else if (requestCode == selectRequestCode) {
                if (selectType == typeSingle) {
                    // Single mode takes the first returned item. Cover mode sends it to the
                    // cropper; otherwise its path replaces the picture extra and the incoming
                    // Intent is returned as this activity's result.
                    ArrayList<AlbumPathItem> selectedPicture = data.getParcelableArrayListExtra("constant_picture");
                    AlbumPathItem selected = selectedPicture.get(0);
                    if (setCover) {
                        requestSignIn(selected.getFilePath());
                    } else {
                        if (!TextUtils.isEmpty(albumKey)) {
                            data.putExtra("constant_key", albumKey);
                        }
                        data.putExtra("constant_picture", selected.getFilePath());
                        setResult(RESULT_OK, data);
                        finish();
                    }
                } else {
                    // The selector returns that folder's picks and the full pick list across
                    // folders. The full list replaces selectedPaths, and the folder's badge is set
                    // to its pick count. Nothing changes if the folder key is empty or matches no
                    // listed folder.
                    ArrayList<AlbumPathItem> selectedPictures = data.getParcelableArrayListExtra("constant_picture");
                    ArrayList<AlbumPathItem> allPictures = data.getParcelableArrayListExtra("EXTRA_ALL_PICTURES");
                    String curFolder = data.getStringExtra("constant_key");
                    if (!TextUtils.isEmpty(curFolder)) {
                        PhotoAlbumItem folderItem = null;
                        for (PhotoAlbumItem item : albumItems) {
                            if (item.getFolderName().equals(curFolder)) {
                                folderItem = item;
                                break;
                            }
                        }
                        if (folderItem != null) {
                            folderItem.setSelectedCount(selectedPictures.size());
                            selectedPaths.clear();
                            selectedPaths.addAll(allPictures);
                            adapter.notifyDataSetChanged();
                            updateDoneButton();
                        }
                    }
                }
            } else if (requestCode == ImageCropper.REQUEST_CROP) {
                // result of the crop screen
                try {
                    // The cropped output path becomes the picture extra. If reading it fails, the
                    // error is printed, no result is set, and the activity still finishes, so the
                    // caller sees a cancelled result.
                    data.putExtra("constant_picture", ImageCropper.getOutput(data));
                    if (!TextUtils.isEmpty(albumKey)) {
                        data.putExtra("constant_key", albumKey);
                    }
                    setResult(RESULT_OK, data);
                } catch (Throwable thr) {
                    thr.printStackTrace();
                }
                finish();
            }
        }
    }

    /**
     * With no picks left, every badge is zeroed. Otherwise each folder loses the number of removed
     * items that belong to it, floored at 0: folder A with 3 picks and 2 removed from A drops to
     * 1.
     */
    private void updateCounts(List<AlbumPathItem> deletedItems) {
        if (selectedPaths.isEmpty()) {
            for (PhotoAlbumItem item : albumItems) {
                item.setSelectedCount(0);
            }
        } else {
            for (PhotoAlbumItem item : albumItems) {
                int selected = 0;
                for (AlbumPathItem deleted : deletedItems) {
                    if (item.getFolderName().equals(deleted.getFolderName())) {
                        selected++;
                    }
                }
                int temp = item.getSelectedCount() - selected;
                item.setSelectedCount(temp < 0 ? 0 : temp);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Does nothing with no picks. If picks exceed a positive maxCount, it shows the limit toast
     * and stays open. Otherwise it returns plain file path strings, plus the key if one was given.
     */
    private void finishWithSelection() {
        if (!selectedPaths.isEmpty()) {
            if (maxCount > 0 && selectedPaths.size() > maxCount) {
                ToastUtil.show(self, getString(R.string.max_pic, maxCount));
            } else {
                ArrayList<String> paths = new ArrayList<String>(selectedPaths.size());
                for (AlbumPathItem item : selectedPaths) {
                    paths.add(item.getFilePath());
                }
                Intent intent = new Intent();
                intent.putStringArrayListExtra("constant_picture", paths);
                if (!TextUtils.isEmpty(albumKey)) {
                    intent.putExtra("constant_key", albumKey);
                }
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    /**
     * Both buttons are enabled only with at least one pick, and the done label shows the pick
     * count.
     */
    private void updateDoneButton() {
        int selectedSize = selectedPaths.size();
        if (selectedSize > 0) {
            doneButton.setEnabled(true);
            previewButton.setEnabled(true);
        } else {
            doneButton.setEnabled(false);
            previewButton.setEnabled(false);
        }
        doneButton.setText(getString(R.string.done_number, selectedSize));
    }

    private static class ItemViewHolder {
        ImageView thumbnail;
        TextView titleView;
        TextView countView;
    }

    private static class AlbumListAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<PhotoAlbumItem> items;

        public AlbumListAdapter(Context ctx, ArrayList<PhotoAlbumItem> items) {
            this.context = ctx;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        /**
         * Rows are recycled through the holder stored as the view tag, so every field is set again
         * for each position. The badge is hidden at 0 so that a recycled row does not keep an old
         * count.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder = null;
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.item_photo_album, null);
                holder = new ItemViewHolder();
                holder.thumbnail = (ImageView) convertView.findViewById(R.id.image);
                holder.titleView = (TextView) convertView.findViewById(R.id.title);
                holder.countView = (TextView) convertView.findViewById(R.id.count);
                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }
            PhotoAlbumItem item = items.get(position);
            String thumbnailPath = item.getCoverPath();
            holder.thumbnail.setTag(thumbnailPath);
            ImageDisplayHelper.displayLoadingStatus(context, holder.thumbnail, thumbnailPath);
            holder.titleView.setText(formatTitle(item));
            if (item.getSelectedCount() > 0) {
                holder.countView.setVisibility(View.VISIBLE);
                holder.countView.setText(String.valueOf(item.getSelectedCount()));
            } else {
                holder.countView.setVisibility(View.GONE);
            }
            return convertView;
        }

        /**
         * The title is the display name from PhotoAlbumUtils followed by the photo count, e.g. a
         * folder with 12 photos reads "name(12)".
         */
        private String formatTitle(PhotoAlbumItem item) {
            StringBuilder sb = new StringBuilder();
            sb.append(PhotoAlbumUtils.getAlbumName(context, item.getFolderName(), item.getName()));
            sb.append("(");
            sb.append(item.getPhotoCount());
            sb.append(")");
            return sb.toString();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_done) {
            finishWithSelection();
        } else if (id == R.id.bt_preview) {
            // The preview opens at the first pick, and only when something is picked. Its result
            // comes back under previewRequestCode.
            if (!selectedPaths.isEmpty()) {
                LocalPhotosSelectPreviewActivity.start(self, selectedPaths, 0, previewRequestCode);
            }
        }
    }

    /**
     * Starts the cropper with the source file and a destination in the app's "cropped" directory,
     * named by the current date string. The crop result returns under ImageCropper.REQUEST_CROP.
     * An empty url does nothing.
     */
    protected void requestSignIn(String url) {
        if (!TextUtils.isEmpty(url)) {
            String fileName = DateFormatUtil.currentDateString();
            String dir = StorageUtil.getDirPath(this, "cropped") + File.separator + fileName;
            ImageCropper.start(this, url, dir);
        }
    }
}
