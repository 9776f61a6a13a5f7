/*
 * Lets the user pick one picture for an article, extending the shared photo album picker with a
 * header that also offers the movement's album and its circle's album. prepareData reads the
 * launch extras, onInitList builds the header from them, and onClick opens the chosen album
 * screen, passing along the key and cover flag. A picture returned from either album is forwarded
 * straight back to the caller with the key reattached, and this screen closes.
 */
package com.zebra.android.article;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.data.session.Navigator;
import app.settings.SettingsApi;

import com.zebra.android.bo.MovementAlbumList;
import com.zebra.android.bo.MovementInfo;
import com.zebra.android.circle.CircleAlbumActivity;
import com.zebra.android.movement.MovementAlbumActivity;
import com.zebra.android.ui.photo.PhotoAlbumActivity;
import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.paoyou.R;

/**
 * 文章选择活动相册封面
 */
public class ArticlePicturePickupActivity extends PhotoAlbumActivity {
    private static final String KEY_MOVEMENT_INFO = "EXTRA_ARTICLE_MOVEMENTINFO";
    private static final String KEY_CIRCLE_ALBUM = "EXTRA_ARTICLE_CIRCLEALBUM";
    private static final int REQUEST_MOVEMENT_ALBUM = 10004;
    private static final int REQUEST_CIRCLE_ALBUM = 10005;

    private SettingsApi session;
    private MovementInfo movementInfo;
    private MovementAlbumList circleAlbum;
    private String key;
    private boolean setCover = false;

    /**
     * Both launchers request single selection; this one leaves the cover flag unset, so
     * prepareData reads it as false.
     */
    public static void launch(Activity activity, MovementInfo movementInfo, MovementAlbumList circleAlbum, String key, int requestCode) {
        Intent intent = new Intent(activity, ArticlePicturePickupActivity.class);
        intent.putExtra("contant_type", typeSingle);
        intent.putExtra(KEY_MOVEMENT_INFO, movementInfo);
        intent.putExtra(KEY_CIRCLE_ALBUM, circleAlbum);
        // An empty key is not sent, so prepareData later reads it as null.
        if (!TextUtils.isEmpty(key)) {
            intent.putExtra("constant_key", key);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Same as launch except that SET_COVER is true, which is handed on to whichever album screen
     * is opened.
     */
    public static void launchSetCover(Activity activity, MovementInfo movementInfo, MovementAlbumList circleAlbum, String key, int requestCode) {
        Intent intent = new Intent(activity, ArticlePicturePickupActivity.class);
        intent.putExtra("contant_type", typeSingle);
        intent.putExtra("SET_COVER", true);
        intent.putExtra(KEY_MOVEMENT_INFO, movementInfo);
        intent.putExtra(KEY_CIRCLE_ALBUM, circleAlbum);
        if (!TextUtils.isEmpty(key)) {
            intent.putExtra("constant_key", key);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void prepareData(Bundle savedInstanceState) {
        super.prepareData(savedInstanceState);
        // Extras are read after super.prepareData; key may be null, and setCover falls back to its
        // field default, false, when SET_COVER is absent.
        session = Navigator.getSession(this);
        movementInfo = getIntent().getParcelableExtra(KEY_MOVEMENT_INFO);
        circleAlbum = getIntent().getParcelableExtra(KEY_CIRCLE_ALBUM);
        key = getIntent().getStringExtra("constant_key");
        setCover = getIntent().getBooleanExtra("SET_COVER", setCover);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onInitList(Bundle savedInstanceState, ListView listview) {
        // A source is shown only when it has at least one photo; if neither has any, no header is
        // added and only the base album list appears.
        boolean showCircle = circleAlbum != null && circleAlbum.getPhotoList() != null && !circleAlbum.getPhotoList().isEmpty();
        boolean showMovement = movementInfo.getMovement().getActivityPhotoGalleryList() != null && !movementInfo.getMovement().getActivityPhotoGalleryList().isEmpty();
        if (showCircle || showMovement) {
            View v = View.inflate(this, R.layout.item_article_movementpick, null);
            // The header is added as not selectable, so only its two tiles react, through onClick.
            listview.addHeaderView(v, null, false);
            View view1 = v.findViewById(R.id.view1);
            view1.setOnClickListener(this);
            View view2 = v.findViewById(R.id.view2);
            view2.setOnClickListener(this);

            if (!showCircle) {
                view2.setVisibility(View.GONE);
            } else {
                ImageView imageView = (ImageView) view2.findViewById(R.id.image);
                // The thumbnail is the small URL of the circle album's first photo, which
                // showCircle guarantees exists.
                ImageDisplayHelper.displayLoadingStatus(this, imageView, circleAlbum.getPhotoList().get(0).getPhotoUrlSmall());
            }
            ((TextView) view1.findViewById(R.id.count)).setVisibility(View.GONE);
            ((TextView) view2.findViewById(R.id.count)).setVisibility(View.GONE);
            ((TextView) view1.findViewById(R.id.title)).setText(R.string.article_movement_album);
            if (!showMovement) {
                view1.setVisibility(View.GONE);
            } else {
                ImageView imageView = (ImageView) view1.findViewById(R.id.image);
                ImageDisplayHelper.displayLoadingStatus(this, imageView, movementInfo.getMovement().getActivityPhotoGalleryList().get(0).getPhotoUrlSmall());
            }
            ((TextView) view2.findViewById(R.id.title)).setText(R.string.article_circle_album);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results from the two album screens end this picker; any other request code goes to the
        // base picker.
        if (requestCode == REQUEST_MOVEMENT_ALBUM || requestCode == REQUEST_CIRCLE_ALBUM) {
            if (resultCode == RESULT_OK) {
                // The key the caller launched with is put back on the returned Intent, so the
                // result carries it too.
                if (!TextUtils.isEmpty(key)) {
                    data.putExtra("constant_key", key);
                }
                setResult(RESULT_OK, data);
                // A canceled album screen leaves this picker open to choose again.
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view1:
                // Opens the movement album by its activity, publisher and album ids, with key and
                // setCover passed through unchanged.
                MovementAlbumActivity.launchForCrop(this, movementInfo.getMovement().getActivityId(), movementInfo.getMovement().getPublisherUserId(), movementInfo.getMovement().getAlbumId(),
                        key, setCover, REQUEST_MOVEMENT_ALBUM);
                break;
            case R.id.view2:
                // Without circle info this tile does nothing, even when it is shown.
                if (movementInfo.getCircleInfo() != null) {
                    CircleAlbumActivity.start(this, movementInfo.getCircleInfo(), key, setCover, REQUEST_CIRCLE_ALBUM);
                }
                break;
        }
    }
}
