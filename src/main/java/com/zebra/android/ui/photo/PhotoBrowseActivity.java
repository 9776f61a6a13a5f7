/*
 * Shows a full-screen, swipeable pager of photos opened in one of several modes chosen by intent
 * extras, and reports deletions back to the caller. The static start methods put a photo list
 * (introduce images, plain URL strings or album photos) and a start index into the intent.
 * onCreate reads "contant_type" and either builds the list from those extras or, in single mode,
 * loads a conversation's photo paths in a background task; both paths then call setupViewPager.
 * The shared photos list backs the pager adapter, the counter and the delete and save actions, so
 * every removal is followed by notifyDataSetChanged and updateCounter. finishWithResult runs on
 * the back key, the back button or when the list empties, and turns deletedAlbumIds or the
 * remaining photos into the activity result.
 */
package com.zebra.android.ui.photo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.zebra.android.bo.ActivityObjectIntroduceImage;
import com.zebra.android.bo.AlbumPhoto;
import com.zebra.android.data.user.ChatMessageStore;
import com.zebra.android.ui.FullScreenDialogBaseActivity;
import com.zebra.android.util.BitmapUtils;
import com.zebra.android.util.FileProviderHelper;
import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.paoyou.R;

import app.api.AlbumApi;
import app.api.ApiClient;
import app.data.session.Navigator;
import app.data.session.Session;
import app.http.ApiResult;
import app.http.ResultCallback;
import app.settings.SettingsApi;
import app.task.BaseTask;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import app.dialog.ActionSheet;
import app.concurrent.ThreadPools;
import app.util.DateFormatUtil;
import app.util.ToastUtil;
import app.util.UrlUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;

/**
 * Implements OnClickListener so the back, delete and save views share the single onClick handler
 * below.
 */
public class PhotoBrowseActivity extends FullScreenDialogBaseActivity implements OnClickListener {
    // 预览活动相册
    private static final String movementPhotoListExtra = "EXTRA_PREVIEW_MOVEMENT_PHOTO_LIST";

    // 预览活动消息
    private static final String photoListExtra = "EXTRA_PREVIEW_MPHOTO_LIST";

    /**
     * Presence of this extra selects album mode, which also enables server-side deletion, a
     * per-photo delete button and the description line.
     */
    private static final String movementAlbumListExtra = "EXTRA_PREVIEW_MOVEMENT_ALBUM_LIST";

    /**
     * Start position in the list; read with a default of 0 when absent.
     */
    private static final String indexExtra = "EXTRA_INDEX";

    /**
     * Whether the current user has joined; together with the publisher id it decides which album
     * photos the user may delete.
     */
    private static final String movementJoinedExtra = "EXTRA_MOVEMENT_JONED";

    private static final String movementAlbumIdExtra = "EXTRA_MOVEMENT_ALBUMID";

    /**
     * Publisher's user id; a signed-in user whose id matches it may delete every photo in the
     * album.
     */
    private static final String movementPublisherExtra = "EXTRA_MOVEMENT_PUBLISHER";

    /**
     * Result key for the IDs of photos removed locally in movementPhotoListExtra mode.
     */
    private static final String deleteIdExtra = "EXTRA_DEL_ID";

    /**
     * Value of "contant_type" that shows one URL, plus its conversation's photos when signed in;
     * the delete button is hidden in this mode.
     */
    private static final int typeSingle = 1;

    /**
     * Value of "contant_type" that shows the save view and leaves the long-press save menu off.
     */
    private static final int typeSave = 2;

    /**
     * Model shared by the adapter, counter, delete and save code; every launch mode converts its
     * input into these objects.
     */
    private final List<ActivityObjectIntroduceImage> photos = new ArrayList<ActivityObjectIntroduceImage>();
    private ViewPager galleryPager;
    private TextView photosNumberView;

    // 默认从第0张开始显示
    private int currentIndex = 0;
    /**
     * Size of the list right after loading from the intent; finishWithResult compares it with the
     * current size. In single mode it is never set and stays 0.
     */
    private int initialCount = 0;
    /**
     * IDs the server confirmed as deleted; kept across recreation under "state_data1" and returned
     * in album mode.
     */
    private final List<String> deletedAlbumIds = new ArrayList<String>();
    /**
     * IDs removed only on the device in movementPhotoListExtra mode; the caller receives them
     * under deleteIdExtra.
     */
    private final ArrayList<String> deletedPhotoIds = new ArrayList<String>();

    /**
     * Set only in album mode and passed to the delete request; null when the launcher gave none.
     */
    private String albumId;
    protected ImageView deleteButton;
    private SettingsApi session;
    private TextView descView;
    /**
     * 0 when the extra is absent, meaning plain list mode with neither save view nor single
     * loading.
     */
    private int contentType;

    /**
     * The list must be an ArrayList at runtime because it is cast before being stored. Started for
     * a result, so the caller gets the remaining list and the deleted IDs.
     */
    public static void startWithPhotos(Activity activity, List<ActivityObjectIntroduceImage> photos, int index, int requestCode) {
        Intent intent = new Intent(activity, PhotoBrowseActivity.class);
        intent.putParcelableArrayListExtra(movementPhotoListExtra, (ArrayList) photos);
        intent.putExtra(indexExtra, index);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Chat-image mode: started without a result, and setupViewPager hides the delete button
     * because neither deletable list extra is present.
     */
    public static void startWithUrls(Activity activity, List<String> imgUrls, int index) {
        Intent intent = new Intent(activity, PhotoBrowseActivity.class);
        intent.putStringArrayListExtra(photoListExtra, (ArrayList) imgUrls);
        intent.putExtra(indexExtra, index);
        activity.startActivity(intent);
    }

    /**
     * Same as startWithUrls but with typeSave, which shows the save view and disables the
     * long-press menu.
     */
    public static void startWithUrlsSaveMode(Activity activity, List<String> imgUrls, int index) {
        Intent intent = new Intent(activity, PhotoBrowseActivity.class);
        intent.putStringArrayListExtra(photoListExtra, (ArrayList) imgUrls);
        intent.putExtra(indexExtra, index);
        intent.putExtra("contant_type", typeSave);
        activity.startActivity(intent);
    }

    /**
     * circleId is stored as "constant_id" and used by LoadPhotosTask to look up the conversation's
     * photo paths when the user is signed in.
     */
    public static void startSingle(Activity activity, String url, String circleId, boolean hasCircle) {
        Intent intent = new Intent(activity, PhotoBrowseActivity.class);
        intent.putExtra("contant_url", url);
        intent.putExtra("constant_id", circleId);
        intent.putExtra("contant_flag", hasCircle);
        intent.putExtra("contant_type", typeSingle);
        activity.startActivity(intent);
    }

    /**
     * A negative requestCode starts without a result; albumId is left out when null, so it reads
     * back as null.
     */
    public static void startAlbum(Activity activity, List<AlbumPhoto> photos, int index,
                                  String albumId, String publishUserId, boolean isJoin, int requestCode) {
        Intent intent = new Intent(activity, PhotoBrowseActivity.class);
        intent.putParcelableArrayListExtra(movementAlbumListExtra, (ArrayList) photos);
        intent.putExtra(indexExtra, index);
        intent.putExtra(movementJoinedExtra, isJoin);
        intent.putExtra(movementPublisherExtra, publishUserId);
        if (albumId != null) {
            intent.putExtra(movementAlbumIdExtra, albumId);
        }

        if (requestCode >= 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    /**
     * Same as startAlbum but started from the fragment, so any result goes to that fragment.
     */
    public static void startAlbumFromFragment(Fragment fragment, List<AlbumPhoto> photos, int index,
                                              String albumId, String publishUserId, boolean isJoin, int requestCode) {
        Intent intent = new Intent(fragment.getActivity(), PhotoBrowseActivity.class);
        intent.putParcelableArrayListExtra(movementAlbumListExtra, (ArrayList) photos);
        intent.putExtra(indexExtra, index);
        intent.putExtra(movementJoinedExtra, isJoin);
        intent.putExtra(movementPublisherExtra, publishUserId);
        if (albumId != null) {
            intent.putExtra(movementAlbumIdExtra, albumId);
        }

        if (requestCode >= 0) {
            fragment.startActivityForResult(intent, requestCode);
        } else {
            fragment.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, hence before the layout is set
        // below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movement_intro_preview);

        // Must be set before loading, since both load paths read the user id or login state from
        // it.
        session = Navigator.getSession(this);
        descView = (TextView) findView(R.id.tv_desc);
        contentType = getIntent().getIntExtra("contant_type", 0);

        // In single mode the pager is set up later, either directly or when LoadPhotosTask
        // finishes.
        if (contentType == typeSingle) {
            loadSinglePhoto();
        } else {
            loadPhotosFromIntent();
            setupViewPager();
        }

        // Restores server-confirmed deletions so finishWithResult still reports them after the
        // activity is recreated.
        if (savedInstanceState != null) {
            ArrayList<String> list = savedInstanceState.getStringArrayList("state_data1");
            if (list != null) {
                deletedAlbumIds.addAll(list);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored only when non-empty; onCreate checks the list for null, which covers the missing
        // key.
        if (!deletedAlbumIds.isEmpty()) {
            outState.putStringArrayList("state_data1", (ArrayList) deletedAlbumIds);
        }
    }

    /**
     * 从intent中加载图片并解析
     */
    private void loadPhotosFromIntent() {
        // 图片ID列表和当前位置
        Bundle extras = getIntent().getExtras();

        // Without extras the list stays empty, currentIndex stays 0 and no adapter is set later.
        if (extras != null) {
            if (getIntent().hasExtra(movementPhotoListExtra)) {
                // 活动相册
                List<ActivityObjectIntroduceImage> photoList = extras.getParcelableArrayList(movementPhotoListExtra);
                // Movement photos are used as they are; deletion here is only recorded and left to
                // the caller.
                if (photoList != null) photos.addAll(photoList);
                descView.setVisibility(View.GONE);
            } else if (getIntent().hasExtra(photoListExtra)) {
                // 聊天消息图片
                List<String> photoList = extras.getStringArrayList(photoListExtra);
                // An empty or missing list leaves photos empty, so setupViewPager sets no adapter.
                if (photoList != null && photoList.size() > 0) {
                    photos.clear();
                    for (int i = 0, s = photoList.size(); i < s; i++) {
                        photos.add(new ActivityObjectIntroduceImage(photoList.get(i)));
                    }
                }
                descView.setVisibility(View.GONE);
            } else if (getIntent().hasExtra(movementAlbumListExtra)) {
                // 活动录
                List<AlbumPhoto> photoList = extras.getParcelableArrayList(movementAlbumListExtra);
                // getBoolean gives false when the extra is missing, so only the publisher and no
                // one else may delete.
                boolean isJoined = extras.getBoolean(movementJoinedExtra);
                albumId = extras.getString(movementAlbumIdExtra);
                String publishUserId = extras.getString(movementPublisherExtra);
                // May be null when not signed in; then the null check below gives every photo a
                // null owner.
                String preferralUserId = Session.getUserId(session);
                descView.setVisibility(View.VISIBLE);

                if (photoList != null && photoList.size() > 0) {
                    photos.clear();
                    for (int i = 0, s = photoList.size(); i < s; i++) {
                        AlbumPhoto photo = photoList.get(i);
                        ActivityObjectIntroduceImage image = new ActivityObjectIntroduceImage();
                        image.setImgId(String.valueOf(photo.getPhotoId()));
                        image.setImgUrl(photo.getPhotoUrl());

                        // 只有发布者，或已参加且上传这张图片的用户能删除此图片
                        if (preferralUserId != null && (preferralUserId.equals(publishUserId)
                                || (isJoined && preferralUserId.equals(photo.getUserId())))) {
                            // A non-null owner id marks the photo as deletable; updateCounter
                            // shows the delete button only then. Example: publisher P and user P
                            // means all photos are deletable; user U who joined may delete only
                            // photos whose user id is U.
                            image.setOwnerId(photo.getUserId());
                        } else {
                            image.setOwnerId(null);
                        }

                        image.setDescription(photo.getDescription());
                        photos.add(image);
                    }
                }
            }

            // Applied in every list mode, after the list is filled.
            currentIndex = extras.getInt(indexExtra, 0);
            initialCount = photos.size();
        }
    }

    /**
     * 加载单张图片
     */
    private void loadSinglePhoto() {
        // Single mode shows neither description nor delete, regardless of how the list is later
        // filled.
        descView.setVisibility(View.GONE);
        deleteButton = (ImageView) findViewById(R.id.bt_delete);
        deleteButton.setVisibility(View.GONE);
        // userNo
        String id = getIntent().getStringExtra("constant_id");
        // 是否有圈圈
        boolean hasCircle = getIntent().getBooleanExtra("contant_flag", false);
        String url = getIntent().getStringExtra("contant_url");

        // Signed in: the task fetches the conversation's photos and calls setupViewPager itself on
        // completion.
        if (Session.isLoggedIn(session)) {
            // 加载图片的链接
            LoadPhotosTask task = new LoadPhotosTask(this, id, hasCircle, url);
            task.executeTask();
        } else {
            // 未登录状态下只显示传入的单张图片
            photos.clear();
            photos.add(new ActivityObjectIntroduceImage(url));
            setupViewPager();
        }
    }

    @Override
    public void onBackPressed() {
        // Routes the system back action through finishWithResult so a result is always set before
        // closing.
        finishWithResult();
    }

    /**
     * Called once per screen, from onCreate or from LoadPhotosTask.onPostExecute, after photos and
     * currentIndex are final.
     */
    private void setupViewPager() {
        // 登记应用监听事件
        galleryPager = (ViewPager) findViewById(R.id.albumGallery);
        deleteButton = (ImageView) findViewById(R.id.bt_delete);
        deleteButton.setOnClickListener(this);
        findViewById(R.id.bt_left).setOnClickListener(this);

        if (contentType == typeSave) {
            TextView saveView = (TextView) findViewById(R.id.save_movement_photo);
            saveView.setVisibility(View.VISIBLE);
            saveView.setOnClickListener(this);
        }

        photosNumberView = (TextView) findViewById(R.id.photos_number);

        // 设置图片适配器
        if (photos.size() > 0) {
            // The pager is passed as currentView so the load listener can find each page's
            // placeholder by tag.
            galleryPager.setAdapter(new PhotoPagerAdapter(galleryPager));
            // The first page does not fire onPageSelected, so the counter is set here.
            updateCounter(galleryPager.getCurrentItem());

            // 加载监听事件,滑动图片的时候更新左上角图片的序号
            galleryPager.addOnPageChangeListener(new OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int arg0) {
                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {
                }

                @Override
                public void onPageSelected(int arg0) {
                    updateCounter(arg0);
                }
            });
        }

        // 默认从第0张图片开始显示
        if (currentIndex != 0) {
            // Jumping to another page fires onPageSelected, which refreshes the counter; with
            // currentIndex 3 of 5 photos it reads "4/5".
            galleryPager.setCurrentItem(currentIndex);
        }

        // 删除按钮
        if (contentType == typeSingle) {
            // The delete button stays visible only in movementPhotoListExtra and album modes; in
            // album mode updateCounter then toggles it per photo.
            deleteButton.setVisibility(View.GONE);
        } else {
            if (!getIntent().hasExtra(movementPhotoListExtra)
                    && !getIntent().hasExtra(movementAlbumListExtra)) {
                deleteButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Back button and delete button use the same paths as the back key and removal.
        if (id == R.id.bt_left) {
            finishWithResult();
        } else if (id == R.id.bt_delete) {
            removePhoto(galleryPager.getCurrentItem());
        } else if (id == R.id.save_movement_photo) {
            // The download runs on a worker thread; its toast tells whether the photo was saved.
            ThreadPools.execute(new Runnable() {
                @Override
                public void run() {
                    // The current item is read when the worker runs, not when the view was
                    // clicked.
                    int currentItem = galleryPager.getCurrentItem();
                    ActivityObjectIntroduceImage image = photos.get(currentItem);
                    String picUrl = image.getImgUrl();
                    boolean saved = downloadToGallery(PhotoBrowseActivity.this, picUrl);
                    ToastUtil.show(PhotoBrowseActivity.this, saved ? R.string.save_success : R.string.save_to_album_failed);
                }
            });
        }
    }

    /**
     * 删除图片
     */
    private void removePhoto(final int position) {
        // A remote URL with an image id needs confirmation; anything else, such as a local file or
        // an empty id, is removed at once with no record.
        final ActivityObjectIntroduceImage image = photos.get(position);
        if (UrlUtils.isRemoteUrl(image.getImgUrl()) && !TextUtils.isEmpty(image.getImgId())) {
            ActionSheet actionSheet = new ActionSheet(this);
            actionSheet.setOnItemClickListener(new ActionSheet.ActionSheetListener() {
                @Override
                public void onItemClick(View view) {
                    if (view.getId() == R.id.bt_one) {
                        if (getIntent().hasExtra(movementPhotoListExtra)) {
                            // 活动图片，本地删除
                            deletedPhotoIds.add(image.getImgId());
                            photos.remove(position);
                            galleryPager.getAdapter().notifyDataSetChanged();
                            updateCounter(galleryPager.getCurrentItem());
                            if (photos.size() == 0) finishWithResult();
                        } else if (getIntent().hasExtra(movementAlbumListExtra)) {
                            // 活动相册， 远程删除
                            String userId = Session.getUserId(session);
                            // Server-side delete; the list changes only after the callback reports
                            // success, and errors are shown instead.
                            AlbumApi.delAlbumPhotoAsync(self, userId, albumId,
                                    image.getImgId(), handler, new ResultCallback() {
                                        @Override
                                        public void onResult(ApiResult result) {
                                            dismissProgressDialog();
                                            if (result != null && result.isSuccess()) {
                                                onDeleteSuccess();
                                            } else {
                                                ApiClient.showResultError(self, result);
                                            }
                                        }

                                        public void onDeleteSuccess() {
                                            // Uses the position captured when delete was pressed,
                                            // read again now that the request has finished.
                                            ActivityObjectIntroduceImage image = photos.get(position);
                                            deletedAlbumIds.add(image.getImgId());
                                            photos.remove(position);
                                            // With getItemPosition returning POSITION_NONE the
                                            // pager rebuilds its pages, so later photos move up
                                            // one slot.
                                            galleryPager.getAdapter().notifyDataSetChanged();
                                            updateCounter(galleryPager.getCurrentItem());
                                            if (photos.size() == 0) finishWithResult();
                                        }
                                    });
                        }
                    }
                }
            });
            // Confirmation sheet; only the bt_one item in the listener above acts.
            actionSheet.showConfirm(getString(R.string.remove), null,
                    getString(R.string.is_del));
        } else {
            // Nothing is recorded here, so the caller sees the change only through the shorter
            // list.
            photos.remove(position);
            galleryPager.getAdapter().notifyDataSetChanged();
            updateCounter(galleryPager.getCurrentItem());
            if (photos.size() == 0) finishWithResult();
        }
    }

    /**
     * 按下返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        // Checking a repeat count of 0 means holding the back key finishes only once.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            finishWithResult();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * 返回结果
     */
    protected void finishWithResult() {
        // Album mode returns RESULT_OK with the confirmed IDs under "constant_data" only when
        // something was deleted.
        if (getIntent().hasExtra(movementAlbumListExtra)) {
            if (!deletedAlbumIds.isEmpty()) {
                Intent resultIntent = new Intent();
                resultIntent.putStringArrayListExtra(
                        "constant_data", (ArrayList) deletedAlbumIds);
                setResult(RESULT_OK, resultIntent);
            } else {
                setResult(RESULT_CANCELED);
            }
        } else {
            // Other modes always attach the remaining photos and deleted IDs; RESULT_OK only when
            // the count changed. Example: 5 loaded and 1 removed gives 4 against 5, so OK.
            Intent resultIntent = new Intent();
            resultIntent.putParcelableArrayListExtra("constant_data", (ArrayList) photos);
            resultIntent.putStringArrayListExtra(deleteIdExtra, deletedPhotoIds);
            if (initialCount != photos.size()) {
                setResult(RESULT_OK, resultIntent);
            } else {
                setResult(RESULT_CANCELED, resultIntent);
            }
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.gc();
    }

    /**
     * 更新计数器
     *
     * @param selected 当前index
     */
    public void updateCounter(int selected) {
        // Skips the update when the index is past the end, as can happen right after a removal.
        if (photos != null && photos.size() > selected) {
            // The shown number comes from the pager's current item, while selected chooses the
            // photo whose owner and description are shown.
            photosNumberView.setText((galleryPager.getCurrentItem() + 1)
                    + "/" + this.photos.size());

            // 活动录中
            if (getIntent().hasExtra(movementAlbumListExtra)) {
                ActivityObjectIntroduceImage image = photos.get(selected);
                // Owner id set in loadPhotosFromIntent decides whether this photo can be deleted.
                deleteButton.setVisibility(image.getOwnerId() != null ? View.VISIBLE : View.GONE);
                if (TextUtils.isEmpty(image.getDescription())) {
                    descView.setText("");
                    descView.setVisibility(View.GONE);
                } else {
                    descView.setText(image.getDescription());
                    descView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * 下载图片到sd卡中
     */
    private boolean downloadToGallery(Context context, String picUrl) {
        // Returns true only after the whole body is written and the scan broadcast is sent; any
        // other outcome returns false.
        HttpURLConnection connection = null;
        try {
            File downloadAppDir = BitmapUtils.getAppDirectory(context);
            // 新图片文件
            String name = DateFormatUtil.currentTimeString() + ".jpg";
            File fileNew = new File(downloadAppDir, name);
            // 连接远程地址
            URL url = new URL(picUrl);
            connection = (HttpURLConnection) url.openConnection();
            // Five-second read timeout.
            connection.setReadTimeout(5 * 1000);
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            // Any status other than 200 saves nothing, and false is returned.
            if (connection.getResponseCode() == 200) {
                // 对远程资源进行读取
                InputStream inputStream = connection.getInputStream();
                FileOutputStream fileOutputStream = new FileOutputStream(fileNew);
                // Copies the body in 1024-byte chunks until read returns -1.
                byte[] buffer = new byte[1024];
                int length; // 读取的长度
                // 不断的从远程读取数据,保存到本地
                while ((length = inputStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, length);
                }
                // 释放资源
                inputStream.close();
                fileOutputStream.close();
                connection.disconnect();

                // 将图片更新通知到相册
                Intent mediaScanIntent = new Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                // The scanner broadcast lets the gallery pick up the new file; the URI comes from
                // FileProviderHelper.
                Uri contentUri = FileProviderHelper.getUriForFile(context, fileNew);
                mediaScanIntent.setData(contentUri);
                context.sendBroadcast(mediaScanIntent);
                return true;
            }
        } catch (Throwable e) {
            // Any failure while connecting, reading or writing ends here and the method returns
            // false.
            e.printStackTrace();
        } finally {
            try {
                connection.disconnect();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * 加载图片的链接
     */
    private class LoadPhotosTask extends BaseTask<Void, Void, List<String>> {
        /**
         * Loads the conversation's photo paths off the main thread, then rebuilds the list on the
         * main thread and sets up the pager.
         */
        private final String id;
        private final boolean hasCircle;
        private final String url;

        public LoadPhotosTask(Context context, String id, boolean hasCircle, String url) {
            super(context);
            this.id = id;
            this.hasCircle = hasCircle;
            this.url = url;
        }

        @Override
        protected List<String> doInBackground(Void... params) {
            String userId = Session.getUserId(session);
            // 加载相册中的图片
            return ChatMessageStore.getPhotoPaths(PhotoBrowseActivity.this, userId, id, hasCircle);
        }

        @Override
        protected void onPostExecute(List<String> urls) {
            super.onPostExecute(urls);
            // No result falls back to the single URL that started the activity.
            if (urls == null) {
                // 图片为空时,只显示传入的单张
                photos.clear();
                photos.add(new ActivityObjectIntroduceImage(url));
            } else {
                // 从会话中查找到图片组
                photos.clear();
                boolean hasAdded = false;
                for (int i = 0, s = urls.size(); i < s; i++) {
                    String link = urls.get(i);
                    photos.add(new ActivityObjectIntroduceImage(link));
                    // The last match wins when the URL appears more than once. Example: paths [a,
                    // b, a] with url a gives currentIndex 2.
                    if (link.equals(url)) {
                        currentIndex = i;
                        hasAdded = true;
                    }
                }

                // 未找到传入的图片时直接添加到首位
                if (!hasAdded) photos.add(0, new ActivityObjectIntroduceImage(url));
            }

            // 设置适配器,准备显示图片
            setupViewPager();
        }
    }

    /**
     * 翻页加载适配器
     */
    final class PhotoPagerAdapter extends PagerAdapter {
        /**
         * The pager given at construction, searched for the placeholder whose tag matches a loaded
         * URL.
         */
        private View currentView;

        public PhotoPagerAdapter(View currentView) {
            this.currentView = currentView;
        }

        @Override
        public int getCount() {
            if (photos == null) {
                return 0;
            } else {
                return photos.size();
            }
        }

        /**
         * Lets the view searched by onLoadingComplete be replaced after construction.
         */
        public void setCurrentView(View currentView) {
            this.currentView = currentView;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Resets the zoom to 1.0 each time the pager checks a page, so pages return unzoomed.
            PhotoView imageView = (PhotoView) arg0.findViewById(R.id.iv_photos);
            imageView.setScale(1.0f);
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and recreate every page on notifyDataSetChanged,
            // which keeps pages correct after a removal shifts positions.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View view;
            view = View.inflate(PhotoBrowseActivity.this,
                    R.layout.album_photo_preview_item, null);
            final ImageView imageView = (ImageView) view
                    .findViewById(R.id.iv_photos);
            final View noneView = view.findViewById(R.id.iv_none);
            // The URL tag lets onLoadingComplete find this placeholder by the URL it loaded.
            noneView.setTag(photos.get(position).getImgUrl());
            // A false return shows the placeholder at once; otherwise it stays hidden.
            boolean isSucceed = ImageDisplayHelper.displayActivityLoadingWithListener(PhotoBrowseActivity.this,
                    imageView, photos.get(position).getImgUrl(),
                    imageLoadListener);
            if (!isSucceed) {
                noneView.setVisibility(View.VISIBLE);
            } else {
                noneView.setVisibility(View.GONE);
            }

            // Save mode has its own save view, so the long-press save menu is added only in the
            // other modes.
            if (contentType != typeSave) {
                imageView.setOnLongClickListener(longClickListener);
            }

            container.addView(view);
            return view;
        }

        /**
         * Long-press offers a single save option; the download runs on a worker thread and its
         * result is not shown.
         */
        private OnLongClickListener longClickListener = new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                ActionSheet actionSheet = new ActionSheet(PhotoBrowseActivity.this);
                actionSheet.setOnItemClickListener(new ActionSheet.ActionSheetListener() {
                    @Override
                    public void onItemClick(View view) {
                        if (view.getId() == R.id.bt_one) {
                            ThreadPools.execute(new Runnable() {
                                @Override
                                public void run() {
                                    int currentItem = galleryPager.getCurrentItem();
                                    ActivityObjectIntroduceImage image = photos.get(currentItem);
                                    String picUrl = image.getImgUrl();
                                    downloadToGallery(PhotoBrowseActivity.this, picUrl);
                                }
                            });
                        }
                    }
                });
                actionSheet.showOption(getString(R.string.save));
                // Returning false leaves the long press unconsumed.
                return false;
            }
        };

        private final ImageLoadingListener imageLoadListener = new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String arg0, View arg1) {
            }

            @Override
            public void onLoadingCancelled(String arg0, View arg1) {
            }

            @Override
            public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
                // 图片加载完成后隐藏占位图
                if (currentView != null) {
                    View none = currentView.findViewWithTag(arg0);
                    if (none != null) {
                        none.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
            }
        };
    }
}
