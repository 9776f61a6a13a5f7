/*
 * Shows one circle as a tabbed screen with an info page, a photo album, a dynamic feed and a
 * movement list, plus a title bar whose right button changes meaning with the tab. The intent
 * carries a circle id and sometimes a CircleInfo. CircleLoadTask loads fresh info and reports back
 * through onCircleLoaded, which stores it in updatedCircleInfo, and getCircleInfo prefers that
 * copy over the intent's one. Each panel other than info is inflated from a ViewStub on its first
 * selection. The hasAlbum, hasDynamic and hasMovement flags and currentTab are saved, so a
 * recreated screen inflates the same panels again. Child screen results, local upload broadcasts
 * and membership events either update a panel directly or start a new load.
 */
package com.zebra.android.circle;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import app.data.session.AppEvent;
import app.data.session.CircleActions;
import app.data.session.EventPoster;
import app.data.session.EventSubscriber;
import app.data.session.Navigator;
import app.data.session.Session;
import app.http.ApiResult;
import app.settings.SettingsApi;
import app.dialog.ActionSheet;
import app.dialog.AlertDialogBuilder;
import app.dialog.ConfirmDialog;
import app.util.ToastUtil;

import com.zebra.android.bo.AlbumPhoto;
import com.zebra.android.bo.CircleInfo;
import com.zebra.android.data.user.CircleDao;
import com.zebra.android.share.SharePlatformActivity;
import com.zebra.android.share.ShareTextProvider;
import com.zebra.android.ui.BarCodeCardActivity;
import com.zebra.android.ui.ZebraActivity;
import com.zebra.android.ui.base.ActivityBase;
import com.zebra.android.ui.lightui.AlbumHelper;
import com.zebra.android.ui.photo.PhotoBrowseActivity;
import com.zebra.android.ui.photo.SelectPictureActivity;
import com.zebra.android.user.MyFriendChooseActivity;
import com.zebra.android.util.ServerConfig;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

import java.util.List;

public class CircleActivity extends ActivityBase implements View.OnClickListener, CircleLoadTask.CircleLoadListener, AlbumHelper.AlbumCallback,
    TopTitleView.OnTopTitleViewClickListener, CircleActions.GroupIdCallback, EventSubscriber {

    /**
     * Tab indices are compared with currentTab, and currentTab is what onSaveInstanceState stores,
     * so changing a value changes which tab a restored screen opens on.
     */
    public static final int TAB_INFO = 0;

    public static final int TAB_IMAGE = 1;

    public static final int TAB_DYNAMIC = 2;

    public static final int TAB_MOVEMENT = 3;// 活动

    /**
     * Request codes are matched in onActivityResult. They must not collide with each other or with
     * AlbumHelper's REQUEST_CODE_PREVIEW (2456) and REQUEST_CODE_PICK (2457), which the album
     * screens use.
     */
    private static final int REQUEST_FRIEND_CHOOSE = 1;

    private static final int REQUEST_MEMBER_LIST = 2;

    private static final int REQUEST_SETTING = 3;

    private static final int REQUEST_DYNAMIC_PHOTO = 4;

    private static final int REQUEST_MOVEMENT_PHOTO = 5;

    private static final int REQUEST_DYNAMIC_REFRESH = 8;

    private static final int REQUEST_EDIT = 6;

    private static final int REQUEST_RESERVED = 7;

    /**
     * Obtained from Navigator in onCreate and handed to every panel, CircleLoadTask call and
     * CircleActions instance this screen creates; Session.getUserId on it returning null is
     * treated as logged out.
     */
    private SettingsApi session;

    /**
     * Read from the launching intent and null when the screen was started with only an id. It is
     * never reassigned after onCreate; membership events only change its member flag.
     */
    private CircleInfo circleInfo;

    private CircleInfo updatedCircleInfo; // 刷新圈子信息，如果有值预览就使用它为准

    private String circleId; // 当有circleinfo信息时值与其一致，没有时需传入此参数

    private TopTitleView titleBar;

    private View tabBar;

    private TextView infoTab;

    private TextView imageTab;

    private TextView dynamicTab;

    private TextView movementTab;

    private View infoLayout;

    private View albumLayout;

    private View dynamicLayout;

    private View movementLayout;

    private int currentTab = TAB_INFO; // Last viewed tab

    private CircleDetailView infoPanel;

    private CircleDynamicPanel dynamicPanel;

    private MovementListView movementPanel;

    /**
     * Created by initAlbumHelper only when circle info exists, so it stays null until the album
     * tab has been opened with info available; the receiver, onDestroy and the event handler check
     * it for null first.
     */
    private AlbumHelper albumHelper;

    /**
     * Set to true when the matching ViewStub is inflated in selectTab, saved in
     * onSaveInstanceState and read back in onCreate so initViews inflates the same stub again;
     * hasDynamic and hasMovement work the same way, and none of the three is ever reset to false.
     */
    private boolean hasAlbum;

    private boolean hasDynamic;

    private boolean hasMovement;

    /**
     * Created once by registerUploadReceiver and unregistered in onDestroy.
     */
    private BroadcastReceiver uploadReceiver;

    private ShareTextProvider shareTextProvider;

    /**
     * Path of a locally chosen background returned by the edit screen; it is read only right after
     * being set, to load the info background.
     */
    private String localPicturePath;

    /**
     * Puts both the parcelable info and its id in the intent, so onCreate starts with circleInfo
     * set and getCircleInfo is non-null before the first load finishes.
     */
    public static void start( Activity activity, CircleInfo circleInfo ) {
        Intent intent = new Intent( activity, CircleActivity.class );
        intent.putExtra( "cloudconstant_circleInfo", circleInfo );
        intent.putExtra( "cloudconstant_circleId", circleInfo.getCircleId() );
        activity.startActivity( intent );
    }

    /**
     * Same as the info-based start but for a result; requestSignIn sets RESULT_OK before
     * finishing, which the caller then receives under requestCode.
     */
    public static void start( Activity activity, CircleInfo circleInfo, int requestCode ) {
        Intent intent = new Intent( activity, CircleActivity.class );
        intent.putExtra( "cloudconstant_circleInfo", circleInfo );
        intent.putExtra( "cloudconstant_circleId", circleInfo.getCircleId() );
        activity.startActivityForResult( intent, requestCode );
    }

    /**
     * start圈子页面
     * 
     * @param activity
     * @param circleId 圈子id
     */
    public static void start( Activity activity, String circleId ) {
        Intent intent = new Intent( activity, CircleActivity.class );
        // Only the id is sent, so circleInfo is null and the album tab and the tab-specific title
        // buttons wait until CircleLoadTask delivers info.
        intent.putExtra( "cloudconstant_circleId", circleId );
        activity.startActivity( intent );
    }

    public static void start( Activity activity, String circleId, int requestCode ) {
        // Id-only variant for a result; the same waiting applies until the first load completes.
        Intent intent = new Intent( activity, CircleActivity.class );
        intent.putExtra( "cloudconstant_circleId", circleId );
        activity.startActivityForResult( intent, requestCode );
    }

    /**
     * Order matters here: intent extras and saved flags are read first, initViews builds the
     * panels from them, and only once the views exist is the info shown or a load started, since
     * refreshViews writes to titleBar and infoPanel.
     */
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_circle );
        session = Navigator.getSession( this );
        circleInfo = (CircleInfo) getIntent().getParcelableExtra( "cloudconstant_circleInfo" );
        circleId = getIntent().getStringExtra( "cloudconstant_circleId" );

        // infoPanel must exist before initViews, which calls its bindViews; creating it later
        // would make initViews dereference null.
        infoPanel = new CircleDetailView( this, session ); // 设置这个放在了初始化view的前面
        shareTextProvider = ShareTextProvider.newInstance( this );
        // The panel flags, the current tab and the saved info have to be restored before initViews.
        // initViews uses them to decide which stubs to inflate again and which tab to select.
        if ( savedInstanceState != null ) {
            // These keys must match the ones written in onSaveInstanceState. A missing key reads
            // back as false, or as 0 for the tab, which is TAB_INFO.
            hasAlbum = savedInstanceState.getBoolean( "state_state1" );
            hasDynamic = savedInstanceState.getBoolean( "state_state2" );
            hasMovement = savedInstanceState.getBoolean( "state_state3" );
            currentTab = savedInstanceState.getInt( "state_type" );
            updatedCircleInfo = (CircleInfo) savedInstanceState.getParcelable( "state_data" );
        }

        // 初始化view
        initViews( savedInstanceState );

        // On recreation the saved refreshed info is reused instead of loading again. If none was
        // saved, a load starts as on first creation.
        if ( savedInstanceState != null && updatedCircleInfo != null ) {
            refreshViews( updatedCircleInfo );
        } else {
            // This activity is passed as the CircleLoadListener; its onCircleLoaded stores the
            // result and calls refreshViews, so both branches end in the same view update.
            CircleLoadTask.load( this, session, circleId, this );
        }
        registerUploadReceiver();
        // 监听圈子相关事件
        EventPoster.getInstance().register( this );

        // Same setting check as onClick; here a value of 11 only shows the tip and does not stop
        // the screen from loading.
        String userId = Session.getUserId( session );
        if ( userId != null && CircleDao.getCircleSetting( this, userId, circleId ) == 11 ) {
            ToastUtil.showToast( this, R.string.circle_im_notifiy_tip );
        }
    }

    /**
     * Everything needed to rebuild the same tabs goes into outState. Each inflated panel adds its
     * own state to the same bundle, which onCreate later hands back to the panels through
     * initViews.
     */
    @Override
    protected void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );
        // Only the refreshed info is saved; if no load had finished yet, onCreate finds no data
        // and starts a fresh load.
        if ( updatedCircleInfo != null ) {
            outState.putParcelable( "state_data", updatedCircleInfo );
        }
        outState.putInt( "state_type", currentTab );
        outState.putBoolean( "state_state1", hasAlbum );
        outState.putBoolean( "state_state2", hasDynamic );
        outState.putBoolean( "state_state3", hasMovement );

        if ( albumHelper != null ) {
            albumHelper.saveState( outState );
        }
        if ( dynamicPanel != null ) {
            dynamicPanel.saveState( outState );
        }
        if ( movementPanel != null ) {
            movementPanel.saveState( outState );
        }

    }

    /**
     * 后台上传图片通知，刷新圈子还有相机相册的界面
     */
    private void registerUploadReceiver() {
        // The null check stops a second call from registering the receiver twice; onCreate is the
        // only caller.
        if ( uploadReceiver == null ) {
            uploadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive( Context context, Intent intent ) {
                    // Type 1 goes to the album; any other value, including the -1 read when the
                    // extra is missing, goes to the dynamic panel. If the target panel was never
                    // created the broadcast is dropped.
                    int type = intent.getIntExtra( "cloudconstant_type", -1 );
                    if ( type == 1 ) {
                        if ( albumHelper != null ) {
                            albumHelper.onUploadResult( intent );
                        }
                    } else {
                        if ( dynamicPanel != null ) {
                            dynamicPanel.onPhotoResult( intent );
                        }
                    }
                }
            };
            // A LocalBroadcastManager receiver only sees broadcasts sent through the same manager
            // inside this app, filtered here by the upload action string.
            LocalBroadcastManager.getInstance( this ).registerReceiver( uploadReceiver,
                    new IntentFilter( "com.zebra.core.upload.startActivity" ) );
        }

    }

    /**
     * Undoes what onCreate set up, the upload receiver and the event subscription, so neither
     * keeps calling into a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if ( albumHelper != null ) {
            albumHelper.onPause();
        }
        if ( uploadReceiver != null ) {
            LocalBroadcastManager.getInstance( this ).unregisterReceiver( uploadReceiver );
        }
        EventPoster.getInstance().unregister( this );
    }

    /**
     * Results are dispatched by request code, and every branch acts only on RESULT_OK, so a
     * cancelled child screen changes nothing.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );
        // The friend chooser, member list and settings screens can change membership or circle
        // data, so their success triggers a full reload rather than a partial update.
        if ( requestCode == REQUEST_FRIEND_CHOOSE || requestCode == REQUEST_MEMBER_LIST || requestCode == REQUEST_SETTING ) {
            if ( resultCode == Activity.RESULT_OK ) {
                CircleLoadTask.load( this, session, circleId, this );
            }
        } else if ( requestCode == REQUEST_DYNAMIC_PHOTO ) {
            // 将发布的图片直接显示圈子里面
            if(resultCode == Activity.RESULT_OK && dynamicPanel != null) {
            	dynamicPanel.onPublishPictures(data);
            }
        } else if ( requestCode == REQUEST_MOVEMENT_PHOTO ) {
        	// 将发布的图片直接显示圈子里面
            if(resultCode == Activity.RESULT_OK && dynamicPanel != null) {
            	dynamicPanel.onPublishPictures(data);
            }
        } else if( requestCode == REQUEST_DYNAMIC_REFRESH){
            if ( resultCode == Activity.RESULT_OK && dynamicPanel != null) {
                dynamicPanel.refresh(true);
            }
        } else if ( requestCode == AlbumHelper.REQUEST_CODE_PICK ) { // 相册选图
            if ( resultCode == Activity.RESULT_OK ) {
                // Pictures picked after onAddPhoto come back here; the helper is given the
                // original request code so it can tell a pick from a preview.
                albumHelper.onActivityResult( requestCode, resultCode, data );
            }
        } else if ( requestCode == AlbumHelper.REQUEST_CODE_PREVIEW ) { // 相册浏览
            if ( resultCode == Activity.RESULT_OK ) {
                albumHelper.onActivityResult( requestCode, resultCode, data );
            }
        } else if ( requestCode == REQUEST_EDIT ) {
            if ( resultCode == Activity.RESULT_OK ) {
                // The edit screen hands back the updated info and, optionally, a local picture
                // path. The background is loaded from the local file before onCircleLoaded rebinds
                // the info page, and onCircleLoaded replaces updatedCircleInfo without a network
                // load.
                CircleInfo cloudInfo = (CircleInfo) data.getParcelableExtra( "cloudconstant_circleInfo" );
                localPicturePath = data.getStringExtra( "LocalPicturePath" );
                if ( !TextUtils.isEmpty( localPicturePath ) ) {
                    infoPanel.loadBackground( localPicturePath );// 先加载背景
                }
                // 当修改信息后直接返回信息，刷新界面可以提高效率。
                if ( cloudInfo != null ) {
                    onCircleLoaded( cloudInfo );
                }
            }
        }
    }

    /**
     * Refreshed info wins over the intent copy. This returns null only while both are null, that
     * is, when the screen was opened by id and no load has completed yet, which is why most
     * callers check the result.
     */
    public CircleInfo getCircleInfo() {
        return updatedCircleInfo != null ? updatedCircleInfo : circleInfo;
    }

    TopTitleView getTitleBar() {
        return titleBar;
    }

    public String getCircleId() {
        return circleId;
    }

    /**
     * Reached from CircleLoadTask and directly from the edit result. Storing the result first
     * means getCircleInfo, onSaveInstanceState and the menus all use it from now on.
     */
    @Override
    public void onCircleLoaded( CircleInfo result ) {
        updatedCircleInfo = result;
        refreshViews( result );
    }

    @Override
    public void onLoadResult( ApiResult result ) {
    }

    /**
     * Binds the always-present title bar and info tab, then inflates only the stubs whose flags
     * were restored, passing the saved bundle so each panel restores its own state. selectTab runs
     * last so it sees every restored panel; with a null bundle all flags are false and only the
     * info tab exists.
     */
    private void initViews( Bundle savedInstanceState ) {
        titleBar = (TopTitleView) findViewById( R.id.title_bar );
        titleBar.setTopTitleViewClickListener( this );
        titleBar.setRightButtonDrawable( R.drawable.dian );
        tabBar = findViewById( R.id.tab_bar );
        infoTab = (TextView) findViewById( R.id.tv_info );
        imageTab = (TextView) findViewById( R.id.tv_image );
        dynamicTab = (TextView) findViewById( R.id.tv_dynamic );
        movementTab = (TextView) findViewById( R.id.tv_movement );
        // Clicks are taken on the container rows; the TextViews only show which tab is selected.
        findViewById( R.id.ll_info ).setOnClickListener( this );
        findViewById( R.id.ll_image ).setOnClickListener( this );
        findViewById( R.id.ll_dynamic ).setOnClickListener( this );
        findViewById( R.id.ll_movement ).setOnClickListener( this );

        infoLayout = findViewById( R.id.layout_info );
        infoPanel.bindViews( infoLayout );

        // create image views if necessary
        if ( hasAlbum ) {
            albumLayout = ( (ViewStub) findView( R.id.viewstub_album ) ).inflate();
            // initAlbumHelper builds a helper only when getCircleInfo() is non-null. It is here:
            // selectTab opens the album only once the info exists, and that info is restored.
            initAlbumHelper( savedInstanceState );
            albumHelper.bindViews( albumLayout );
        }

        // create dynamic views if necessary
        if ( hasDynamic ) {
            dynamicLayout = ( (ViewStub) findView( R.id.viewstub_dynamic ) ).inflate();
            // The saved bundle is passed and no first-page load is requested here, unlike the
            // fresh path in selectTab.
            dynamicPanel = new CircleDynamicPanel( this, session );
            dynamicPanel.initView( dynamicLayout, savedInstanceState );
        }

        if ( hasMovement ) {
            movementLayout = ( (ViewStub) findView( R.id.viewstub_movement ) ).inflate();
            movementPanel = new MovementListView( this, session );
            movementPanel.initView( movementLayout, savedInstanceState );
        }

        selectTab( currentTab );
    }

    /**
     * New info updates only the title and the info page; the album, dynamic and movement panels
     * are not rebound, and the right title button keeps whatever selectTab or updateTitleBar last
     * set.
     */
    private void refreshViews( CircleInfo circleInfo ) {
        // update title bar
        titleBar.setTitle( circleInfo.getName() );
        // update info page
        infoPanel.bindInfo( circleInfo );
    }

    @Override
    public void onClick( View v ) {
        // The setting check comes first, so a value of 11 blocks every tab switch and shows the
        // tip instead. For a logged-out user the check is skipped.
        int id = v.getId();
        String userId = Session.getUserId( session );
        if ( userId != null && CircleDao.getCircleSetting( this, userId, circleId ) == 11 ) {
            ToastUtil.showToast( this, R.string.circle_im_notifiy_tip );
        } else if ( id == R.id.ll_info ) {
            selectTab( TAB_INFO );
        } else if ( id == R.id.ll_image ) {
            selectTab( TAB_IMAGE );
        } else if ( id == R.id.ll_dynamic ) {
            selectTab( TAB_DYNAMIC );
        } else if ( id == R.id.ll_movement ) {
            selectTab( TAB_MOVEMENT );
        }
    }

    @Override
    public void onBackPressed() {
        // In the image tab, back leaves select mode instead of closing the screen. toggleMode
        // returns the new mode, and the title button and tab bar are set to match, with the same
        // mapping as onModeChanged and onTopTitleClick.
        if ( currentTab == TAB_IMAGE && albumHelper.getMode() == AlbumHelper.MODE_SELECT ) {
            if ( albumHelper.toggleMode() == AlbumHelper.MODE_NORMAL ) {
                titleBar.setRightButtonDrawable( R.drawable.hr_circle_edit );
                tabBar.setVisibility( View.VISIBLE );
            } else {
                titleBar.setRightButtonDrawable( R.drawable.hr_circle_cancel );
                tabBar.setVisibility( View.GONE );
            }
        } else {
            super.onBackPressed();
        }
    }

    private void initAlbumHelper( Bundle savedState ) {
        String userId = Session.getUserId( session );
        CircleInfo circleInfo = getCircleInfo();
        if ( circleInfo != null ) {
            boolean canEdit = false;
            if ( userId != null ) {
                // Edit rights: the founder can always edit, any other founder-or-member only when
                // isPhotoPermit() is true, and anyone else or a logged-out user cannot. For
                // example, a member of a circle whose isPhotoPermit() is false gets canEdit false.
                canEdit = circleInfo.getFounderId().equals( userId );
                if ( !canEdit ) {
                    canEdit = circleInfo.isFounderOrMember( userId ) ? circleInfo.isPhotoPermit() : false;
                }
            }
            // The same bundle goes to the constructor and to restoreState; when called from
            // selectTab it is null.
            albumHelper = new AlbumHelper( this, session, savedState, getCircleId(), circleInfo.getName(), circleInfo.getFounderId(), circleInfo.getAlbumId(),
                    this, 1, false );
            albumHelper.restoreState( savedState, canEdit );
        }
    }

    private void showMoreMenu() {
        // A logged-out user skips this return and still gets the two items that work without info.
        if ( Session.isLoggedIn( session ) && getCircleInfo() == null ) {
            return;
        }
        ActionSheet sheet = new ActionSheet( this );
        if ( Session.isLoggedIn( session ) ) {
            final String userId = Session.getUserId( session );
            final CircleInfo circleInfo = getCircleInfo();
            // getCircleInfo() is dereferenced without a check here. It is non-null, because the
            // method returns early for a logged-in user while the info is not available.
            if ( circleInfo.getFounderId().equals( userId ) ) {
                // Founder menu. Listener positions must stay in step with the item array below:
                // position 3 opens the edit screen under REQUEST_EDIT and position 5 asks to
                // dissolve the circle.
                sheet.setOnItemSelectListener( new ActionSheet.OnItemSelectListener() {
                    @Override
                    public void onItemSelect( View parent, int listPosition, String itemText, Object tag ) {
                        if ( listPosition == 0 ) {// 圈子卡片
                            CircleInfo info = getCircleInfo();
                            if ( info != null ) {
                                BarCodeCardActivity.start( CircleActivity.this, info );
                            }
                        } else if ( listPosition == 1 ) {// 分享圈子
                            shareCircle();
                        } else if ( listPosition == 2 ) {// 邀请朋友
                            showInviteFriend();
                        } else if ( listPosition == 3 ) {
                            CircleInfo info = getCircleInfo();
                            if ( info != null ) {
                                Intent intent = new Intent( CircleActivity.this, CircleEditActivity.class );
                                intent.putExtra( "cloudconstant_circleInfo", info );
                                startActivityForResult( intent, REQUEST_EDIT );
                            }
                        } else if ( listPosition == 4 ) {// 设置
                            CircleInfo info = getCircleInfo();
                            if ( info != null ) {
                                Intent intent = new Intent( CircleActivity.this, CircleSettingActivity.class );
                                intent.putExtra( "cloudconstant_circleInfo", info );
                                startActivityForResult( intent, REQUEST_SETTING );
                            }
                        } else if ( listPosition == 5 ) {
                            showConfirmDialog( true );
                        }
                    }
                } );
                sheet.setItems( new String[] { getString( R.string.circle_card ), // 0
                        getString( R.string.share_circle ), // 1
                        getString( R.string.circle_invite_friend ), // 2
                        getString( R.string.circle_edit_details ), //3
                        getString( R.string.setting ), // 4
                        getString( R.string.dissolve_circle ) //5
                }, null );
                // Index 5 is the last item in both six-item menus, so the red destructive style
                // lands on dissolve here and on exit in the member menu.
                sheet.setDestructiveItem( 5, getResources().getColor( R.color.red ) );
            } else if ( circleInfo.isMember() ) {
                // Member menu: the same first three items as the founder's, then settings at 3 in
                // place of edit, report at 4 and exit at 5, which calls showConfirmDialog with
                // false.
                sheet.setOnItemSelectListener( new ActionSheet.OnItemSelectListener() {
                    @Override
                    public void onItemSelect( View parent, int listPosition, String itemText, Object tag ) {
                        if ( listPosition == 0 ) {// 圈子卡片
                            CircleInfo info = getCircleInfo();
                            if ( info != null ) {
                                BarCodeCardActivity.start( CircleActivity.this, info );
                            }
                        } else if ( listPosition == 1 ) {// 分享圈子
                            shareCircle();
                        } else if ( listPosition == 2 ) {// 邀请朋友
                            showInviteFriend();
                        } else if ( listPosition == 3 ) {
                            CircleInfo info = getCircleInfo();
                            if ( info != null ) {
                                Intent intent = new Intent( CircleActivity.this, CircleSettingActivity.class );
                                intent.putExtra( "cloudconstant_circleInfo", info );
                                startActivityForResult( intent, REQUEST_SETTING );
                            }
                        } else if ( listPosition == 4 ) {// 举报圈子
                            showReportDialog();
                        } else if ( listPosition == 5 ) {
                            showConfirmDialog( false );
                        }
                    }
                } );
                sheet.setItems( new String[] { getString( R.string.circle_card ), // 0
                        getString( R.string.share_circle ), // 1
                        getString( R.string.circle_invite_friend ), // 2
                        getString( R.string.setting ), // 3
                        getString( R.string.report_circle ), // 4
                        getString( R.string.exit_circle ) //5
                }, null );
                sheet.setDestructiveItem( 5, getResources().getColor( R.color.red ) );
            } else {
                // Logged-in non-member: card, share and report only, so positions 3 to 5 never
                // arrive here.
                sheet.setOnItemSelectListener( new ActionSheet.OnItemSelectListener() {
                    @Override
                    public void onItemSelect( View parent, int listPosition, String itemText, Object tag ) {
                        if ( listPosition == 0 ) {// 圈子卡片
                            CircleInfo info = getCircleInfo();
                            if ( info != null ) {
                                BarCodeCardActivity.start( CircleActivity.this, info );
                            }
                        } else if ( listPosition == 1 ) {// 分享圈子
                            shareCircle();
                        } else if ( listPosition == 2 ) {// 举报圈子
                            showReportDialog();
                        }
                    }
                } );
                sheet.setItems( new String[] { getString( R.string.circle_card ), getString( R.string.share_circle ), getString( R.string.report_circle ) },
                        null );
            }
        } else {
            // Logged-out menu with card and share. Both work without circle info: the card item
            // checks for it and shareCircle falls back to the generic link.
            sheet.setOnItemSelectListener( new ActionSheet.OnItemSelectListener() {
                @Override
                public void onItemSelect( View parent, int listPosition, String itemText, Object tag ) {
                    if ( listPosition == 0 ) {// 圈子卡片
                        CircleInfo info = getCircleInfo();
                        if ( info != null ) {
                            BarCodeCardActivity.start( CircleActivity.this, info );
                        }
                    } else if ( listPosition == 1 ) {// 分享圈子
                        shareCircle();
                    }
                }
            } );
            sheet.setItems( new String[] { getString( R.string.circle_card ), getString( R.string.share_circle ) }, null );
        }
    }

    /**
     * Chooses share content in three cases. With info and a non-empty id, the name, a random text,
     * the circle link and the portrait are used; with info but an empty id, or with no info, only
     * a random text and the generic share_url are sent, and title and image stay null.
     */
    private void shareCircle() {
        CircleInfo info = getCircleInfo();
        String title = null, text = null, url = null, img = null;
        Uri uri = null;
        if ( info != null ) {
            String cId = info.getCircleId();
            if ( !TextUtils.isEmpty( cId ) ) {
                title = info.getName();
                text = shareTextProvider.randomText(); // 分享圈子随机分享语
                // The circle link is the server host followed by the formatted circle_url_appkey
                // string, filled with the circle id and a fixed key; for circle id c1 the id c1 is
                // inserted into that string and appended to the host.
                url = ServerConfig.getHost( this ) + getString( R.string.circle_url_appkey, cId, "PaoYouBill" ); // 圈子url
                img = info.getPortraitUrl();// 这里是圈子头像
            } else {
                text = shareTextProvider.randomText();
                url = getString( R.string.share_url );
            }
        } else {
            text = shareTextProvider.randomText();
            url = getString( R.string.share_url );
        }
        // When there is no portrait URL, a resource Uri for the chat share icon is passed as the
        // image source; otherwise the still-null uri is passed along with the portrait URL in img.
        SharePlatformActivity.shareWithUri( CircleActivity.this, title, text, url, img,
                TextUtils.isEmpty( img ) ? Uri.parse( "android.resource://" + getPackageName() + "/" + R.drawable.icon_share_chat ) : uri, false );
    }

    /**
     * Shows the reasons from the circle_report array and reports the chosen one at once, with no
     * confirm step.
     */
    private void showReportDialog() {
        final String[] reasons = getResources().getStringArray( R.array.circle_report );
        final ActionSheet sheet = new ActionSheet( this );
        sheet.setActionSheetListener( new ActionSheet.ActionSheetListener() {
            @Override
            public void onSheetItemClick( View item ) {
                // Button ids map to array indexes, bt_two to 1 through bt_five to 4; any other id
                // gives 0.
                int id = item.getId();
                int idx = 0;
                if ( id == R.id.bt_two ) {
                    idx = 1;
                } else if ( id == R.id.bt_three ) {
                    idx = 2;
                } else if ( id == R.id.bt_four ) {
                    idx = 3;
                } else if ( id == R.id.bt_five ) {
                    idx = 4;
                }

                // report circle
                CircleInfo circleInfo = getCircleInfo();
                // The report carries the circle id, the current user id and the chosen reason
                // text.
                new CircleActions( CircleActivity.this, session ).reportCircle( CircleActivity.this, circleInfo.getCircleId(), Session.getUserId( session ),
                        reasons[idx] );
            }
        } );
        sheet.setItems( reasons, null );
    }

    private void showInviteFriend() {
        final CircleInfo info = getCircleInfo();
        if ( info != null ) {
            // A getMaxCountFlag() of 1 is the only value that opens the chooser; any other value
            // shows the send-failure toast. A successful choice returns under
            // REQUEST_FRIEND_CHOOSE and reloads the circle.
            if ( info.getMaxCountFlag() == 1 ) {
                // Extract candidate friends for being invited to circle
                Intent intent = new Intent( this, MyFriendChooseActivity.class );
                intent.putExtra( "cloudconstant_circleInfo", info );
                startActivityForResult( intent, REQUEST_FRIEND_CHOOSE );
            } else {
                ToastUtil.showToast( this, R.string.circle_send_fail );
            }
        }

    }

    /**
     * Each non-info panel is built on its first visit and only shown or hidden afterwards. For
     * example, the first TAB_DYNAMIC call inflates the stub, sets hasDynamic, builds the panel
     * with no saved state and loads its first page, while a second call just makes dynamicLayout
     * visible.
     */
    public void selectTab( int type ) {
        // The album panel needs circle info, so its first visit waits until the info is available.
        if ( type == TAB_IMAGE && albumLayout == null && getCircleInfo() == null ) {
            // Returning here leaves currentTab and the tab highlights unchanged, so the tap is
            // simply ignored.
            return;
        }
        // From here on all four tabs are updated: the chosen one is selected and visible, and
        // every other existing panel is deselected and gone.
        currentTab = type;
        infoTab.setSelected( type == TAB_INFO );
        imageTab.setSelected( type == TAB_IMAGE );
        dynamicTab.setSelected( type == TAB_DYNAMIC );
        movementTab.setSelected( type == TAB_MOVEMENT );

        infoLayout.setVisibility( type == TAB_INFO ? View.VISIBLE : View.GONE );

        if ( type == TAB_IMAGE ) {
            if ( albumLayout == null ) {
                hasAlbum = true;
                albumLayout = ( (ViewStub) findView( R.id.viewstub_album ) ).inflate();
                // A null bundle means no saved state, so refresh loads the album content fresh.
                initAlbumHelper( null );
                albumHelper.bindViews( albumLayout );
                albumHelper.refresh();
            } else {
                albumLayout.setVisibility( View.VISIBLE );
            }
        } else {
            if ( albumLayout != null ) {
                albumLayout.setVisibility( View.GONE );
            }
        }

        if ( type == TAB_DYNAMIC ) {
            if ( dynamicLayout == null ) {
                hasDynamic = true;
                dynamicLayout = ( (ViewStub) findView( R.id.viewstub_dynamic ) ).inflate();
                dynamicPanel = new CircleDynamicPanel( this, session );
                dynamicPanel.initView( dynamicLayout, null );
                dynamicPanel.loadFirstPage();
            } else {
                dynamicLayout.setVisibility( View.VISIBLE );
            }
        } else {
            if ( dynamicLayout != null ) {
                dynamicLayout.setVisibility( View.GONE );
            }
        }

        if ( type == TAB_MOVEMENT ) {
            if ( movementLayout == null ) {
                hasMovement = true;
                movementLayout = ( (ViewStub) findView( R.id.viewstub_movement ) ).inflate();
                movementPanel = new MovementListView( this, session );
                movementPanel.initView( movementLayout, null );
                movementPanel.refresh();
            } else {
                movementLayout.setVisibility( View.VISIBLE );
            }
        } else {
            if ( movementLayout != null ) {
                movementLayout.setVisibility( View.GONE );
            }
        }

        // Without info or a login, the right title button is left as previously set rather than
        // adjusted to the new tab.
        if ( getCircleInfo() != null && Session.isLoggedIn( session ) ) {
            updateTitleBar( type );
        }

    }

    /**
     * Sets the title buttons per tab. onTopTitleClick reads currentTab to decide what the right
     * button does, so the two must agree.
     */
    private void updateTitleBar( int type ) {
        String userId = Session.getUserId( session );
        CircleInfo circleInfo = getCircleInfo();
        if ( type == TAB_INFO ) {
            titleBar.setRightButtonDrawable( R.drawable.dian );
            titleBar.setLeftButtonVisible( View.VISIBLE );
        } else if ( type == TAB_IMAGE ) {
            // The album button appears only for a logged-in user whose helper is in edit mode; its
            // icon follows the helper's mode and the tab bar is hidden while selecting.
            if ( userId != null && albumHelper.isEditMode() ) {
                if ( albumHelper.isEditMode() ) {
                    if ( albumHelper.getMode() == AlbumHelper.MODE_NORMAL ) {
                        titleBar.setRightButtonDrawable( R.drawable.hr_circle_edit );
                        tabBar.setVisibility( View.VISIBLE );
                    } else {
                        titleBar.setRightButtonDrawable( R.drawable.hr_circle_cancel );
                        tabBar.setVisibility( View.GONE );
                    }
                }
            } else {
                titleBar.hideRightButtons();
            }
        } else if ( type == TAB_DYNAMIC ) {
            titleBar.setLeftButtonVisible( View.VISIBLE );
            if ( userId == null || circleInfo == null ) {
                // not logged in, or info not loaded yet
                titleBar.hideRightButtons();
            } else {
                // The camera button needs both photo uploads permitted and the user being founder
                // or member; every other case in this tab hides the right buttons.
                if ( circleInfo.isPhotoPermit() ) { // 如果群组允许组员上传图片，这里显示
                    if ( circleInfo.isFounderOrMember( userId ) ) {
                        titleBar.setRightButtonDrawable( R.drawable.hr_circle_camera );
                    } else {
                        titleBar.hideRightButtons();
                    }
                } else { // 如果不允许组员上传图片，这里不显示按钮
                    titleBar.hideRightButtons();
                }
            }
        } else if ( type == TAB_MOVEMENT ) {
            titleBar.hideRightButtons();
        }
    }

    /**
     * Opens the member list only once info is available; a RESULT_OK from it reloads the circle.
     */
    public void showMemberList() {
        CircleInfo circleInfo = getCircleInfo();
        if ( circleInfo != null ) {
            Intent intent = new Intent( this, CircleMemberListActivity.class );
            intent.putExtra( "cloudconstant_circleInfo", circleInfo );
            startActivityForResult( intent, REQUEST_MEMBER_LIST );
        }
    }

    /**
     * Album callback for adding photos. For a logged-in user, settings 11 and 10 each stop with
     * their own toast; a logged-out user skips the check and goes straight to the picker.
     */
    @Override
    public void onAddPhoto() {
        String userId = Session.getUserId( session );
        if ( userId != null ) { // 已登陆

            int setting = CircleDao.getCircleSetting( this, userId, circleId );
            if ( setting == 11 ) {
                ToastUtil.showToast( this, R.string.circle_be_del );
                return;
            } else if ( setting == 10 ) {
                ToastUtil.showToast( this, R.string.circle_be_removed );
                return;
            }
        }
        // This asks for up to 10 pictures. The result comes back under REQUEST_CODE_PICK and is
        // forwarded to albumHelper.
        SelectPictureActivity.startSelectPictureWithDesc( this, 10, true, AlbumHelper.REQUEST_CODE_PICK );

    }

    /**
     * Keeps the title and tab bar in step when the helper changes mode itself: normal mode shows
     * the edit icon and the tab bar, and any other mode shows cancel and hides the tab bar.
     */
    @Override
    public void onModeChanged( int mode ) {
        if ( mode == AlbumHelper.MODE_NORMAL ) {
            titleBar.setRightButtonDrawable( R.drawable.hr_circle_edit );
            tabBar.setVisibility( View.VISIBLE );
        } else {
            titleBar.setRightButtonDrawable( R.drawable.hr_circle_cancel );
            tabBar.setVisibility( View.GONE );
        }
    }

    @Override
    public void openPreview( List<AlbumPhoto> photos, int idx, String albumId, boolean shareToEnable ) {
        CircleInfo circleInfo = getCircleInfo();
        if ( circleInfo != null ) {
            // The browser is started with the literal code 2456, so its result arrives at
            // whichever onActivityResult branch equals 2456. Nothing opens without circle info,
            // since the founder id is passed along.
            PhotoBrowseActivity.startAlbum( this, photos, idx, albumId, circleInfo.getFounderId(), shareToEnable, 2456 );
        }
    }

    @Override
    public void onPhotosChanged( List<AlbumPhoto> photos ) {
    }

    @Override
    public void openPhoto( AlbumPhoto photo ) {
    }

    /**
     * true asks to dissolve the circle and false to leave it; the action runs only after the user
     * confirms.
     */
    private void showConfirmDialog( final boolean isDismiss ) {
        String msg = isDismiss ? getString( R.string.circle_dismiss ) : getString( R.string.circle_quit );
        AlertDialogBuilder dialogBuilder = new AlertDialogBuilder( this );
        dialogBuilder.setMessage( msg );
        dialogBuilder.setDefaults();
        dialogBuilder.setPositiveText( "" );
        dialogBuilder.create().setConfirmListener( new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm( ConfirmDialog dlg ) {
                dlg.dismiss();
                // This activity is passed as the GroupIdCallback; its requestSignIn sets RESULT_OK
                // and finishes.
                CircleActions actions = new CircleActions( CircleActivity.this, session );
                CircleInfo circleInfo = getCircleInfo();
                if ( isDismiss ) {
                    // delete circle
                    actions.deleteCircle( CircleActivity.this, circleInfo.getCircleId(), CircleActivity.this );
                } else {
                    // exit circle
                    actions.exitCircle( CircleActivity.this, Session.getUserId( session ), circleInfo.getCircleId(), CircleActivity.this );
                }

            }
        } );
    }

    /**
     * The group id is ignored; any call ends this screen with RESULT_OK, so a caller that used a
     * start overload with a request code sees success.
     */
    @Override
    public void requestSignIn( String groupId ) {
        setResult( RESULT_OK );
        finish();
    }

    /**
     * Receives events posted through EventPoster between registration in onCreate and
     * unregistration in onDestroy. Only MembersEvent is handled, and only when its id equals this
     * circle's id.
     */
    @Override
    public void onEventMainThread( AppEvent event ) {
        if ( event instanceof AppEvent.MembersEvent ) {
            AppEvent.MembersEvent membersEvent = (AppEvent.MembersEvent) event;
            if ( membersEvent.getType() == 0 ) {// 被群主删除了
                // Type 0 leaves for the main screen at once; the toast is shown after finish is
                // requested.
                if ( membersEvent.getId().equals( circleId ) ) {
                    ZebraActivity.start( this, null );
                    finish();
                    ToastUtil.showToast( this, R.string.circle_im_notifiy_tip );
                }
            } else if ( membersEvent.getType() == 1 ) { // 被群组成员踢出群主
                // Type 1 clears the member flag on both copies because getCircleInfo may return
                // either one, turns off album editing and redraws the title bar at once; the
                // reload that follows then replaces updatedCircleInfo with server data.
                if ( membersEvent.getId().equals( circleId ) ) {
                    if ( circleInfo != null ) {
                        circleInfo.setMember( false );
                    }
                    if ( updatedCircleInfo != null ) {
                        updatedCircleInfo.setMember( false );
                    }
                    if ( albumHelper != null ) {
                        albumHelper.setEditMode( false );
                    }
                    updateTitleBar( currentTab );
                    // 提示信息
                    ToastUtil.showToast( this, R.string.circle_im_notifiy_beremoved );
                    CircleLoadTask.load( this, session, circleId, this ); // 刷新圈子信息
                }

            } else if ( membersEvent.getType() == 2 ) { // 被邀请群
                // Type 2 is the reverse of type 1: member set to true and album editing on,
                // followed by the same redraw, toast and reload.
                if ( membersEvent.getId().equals( circleId ) ) {
                    // update edit mode.
                    if ( circleInfo != null ) {
                        circleInfo.setMember( true );
                    }
                    if ( updatedCircleInfo != null ) {
                        updatedCircleInfo.setMember( true );
                    }
                    if ( albumHelper != null ) {
                        albumHelper.setEditMode( true );
                    }
                    updateTitleBar( currentTab );

                    // 提示信息
                    ToastUtil.showToast( this, getString( R.string.you ) + " " + getString( R.string.circle_add_member ) );
                    CircleLoadTask.load( this, session, circleId, this ); // 刷新圈子信息
                }
            } else if ( membersEvent.getType() == 3 ) { // 被新成员群组
                if ( membersEvent.getId().equals( circleId ) ) {
                    // Type 3 carries a member map. A null map ends handling, and the change
                    // applies only when the current user id is a key of the map, after which it
                    // behaves like type 2.
                    if ( membersEvent.getMembers() == null ) {
                        return;
                    }
                    // 成员列表中有我，同样表示被邀请了
                    String userId = Session.getUserId( session );
                    if ( membersEvent.getMembers().containsKey( userId ) ) {
                        if ( circleInfo != null ) {
                            circleInfo.setMember( true );
                        }
                        if ( updatedCircleInfo != null ) {
                            updatedCircleInfo.setMember( true );
                        }
                        if ( albumHelper != null ) {
                            albumHelper.setEditMode( true );
                        }
                        updateTitleBar( currentTab );
                        ToastUtil.showToast( this, getString( R.string.you ) + " " + getString( R.string.circle_add_member ) );
                        CircleLoadTask.load( this, session, circleId, this ); // 刷新圈子信息

                    }
                }

            }
        }
    }

    @Override
    public void onTopTitleClick( TopTitleView parent, View childTap, int listPosition ) {
        // Position 0 closes the screen and position 1 is the right button, whose action depends on
        // currentTab; in the movement tab it does nothing, matching updateTitleBar hiding that
        // button.
        if ( listPosition == 0 ) {
            finish();
        } else if ( listPosition == 1 ) {
            if ( currentTab == TAB_INFO ) {
                showMoreMenu();
            } else if ( currentTab == TAB_IMAGE ) {
                // Toggling select mode here mirrors onBackPressed.
                if ( albumHelper.toggleMode() == AlbumHelper.MODE_NORMAL ) {
                    titleBar.setRightButtonDrawable( R.drawable.hr_circle_edit );
                    tabBar.setVisibility( View.VISIBLE );
                } else {
                    titleBar.setRightButtonDrawable( R.drawable.hr_circle_cancel );
                    tabBar.setVisibility( View.GONE );
                }
            } else if ( currentTab == TAB_DYNAMIC ) {
                // Without info nothing happens, matching the hidden camera button.
                if ( getCircleInfo() == null ) {
                    return;
                }
                String userId = Session.getUserId( session );
                if ( userId != null ) { // 已登陆

                    // Only setting 10 blocks here; unlike onAddPhoto, 11 is not checked.
                    int setting = CircleDao.getCircleSetting( this, userId, circleId );
                    if ( setting == 10 ) {
                        ToastUtil.showToast( this, R.string.circle_be_removed );
                        return;
                    }
                }
                // Asks for up to 10 pictures. The result returns under REQUEST_DYNAMIC_PHOTO and
                // is passed to dynamicPanel.onPublishPictures.
                SelectPictureActivity.startSelectPictureWithDesc( this, 10, true, CircleActivity.REQUEST_DYNAMIC_PHOTO );
            }
        }
    }
}
