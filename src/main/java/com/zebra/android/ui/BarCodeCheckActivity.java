/*
 * Runs a portrait camera scanner built on ZXing that either checks 12-digit ticket numbers against
 * the server or opens a user, circle or activity from a share link, picked by the "contant_type"
 * extra. onResume builds a CameraManager and opens the camera once the preview surface exists; the
 * capture handler then asks isCheckEnabled to filter each decode and record its kind in
 * resultKind, after which handleDecode routes it to showTicketResult or showBarcodeResult. Those
 * start background tasks whose callbacks show a banner or dialog, play a sound and post to
 * CheckHandler, which restarts the preview. The shared recentChecks list timestamps handled texts
 * so repeats are ignored for a while, and it is carried across recreation through saved state. A
 * photo picked from the album follows a separate path that decodes the image file and accepts only
 * share links.
 */
package com.zebra.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.AmbientLightManager;
import com.google.zxing.client.android.CaptureActivityHandler;
import com.google.zxing.client.android.FinishListener;
import com.google.zxing.client.android.IQRCodeCapturer;
import com.google.zxing.client.android.InactivityTimer;
import com.google.zxing.client.android.ViewfinderView;
import com.google.zxing.client.android.camera.CameraManager;
import com.zebra.android.bo.CircleInfo;
import com.zebra.android.bo.Movement;
import com.zebra.android.bo.MovementInfo;
import com.zebra.android.bo.UserInfo;
import com.zebra.android.circle.CircleActivity;
import com.zebra.android.movement.MovementActivity;
import com.zebra.android.movement.TicketNumberCheckActivity;
import com.zebra.android.movement.SoundPlayer;
import com.zebra.android.ui.base.ActivityBase;
import com.zebra.android.ui.photo.PhotoAlbumActivity;
import com.zebra.android.util.ServerConfig;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

import app.data.session.AccountFlow;
import app.data.session.Navigator;
import app.data.session.Session;

import app.api.ActivityApi;
import app.api.ActivityConsignApi;
import app.api.AccountApi;
import app.api.ApiClient;
import app.api.CircleApi;

import app.http.ApiResult;

import app.settings.SettingsApi;

import app.task.BaseTask;

import app.util.ToastUtil;

import app.dialog.ConfirmDialog;

import app.dialog.AlertDialogBuilder;

import app.qrcode.BarcodeDecoder;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 从二维码取出某项信息，扫描二维码，条形码，查票等
 */
public class BarCodeCheckActivity extends ActivityBase implements SurfaceHolder.Callback,
        View.OnClickListener, IQRCodeCapturer, TopTitleView.OnTopTitleViewClickListener {
    private static final String TAG = BarCodeCheckActivity.class.getSimpleName();
    /**
     * Second accepted prefix for share links besides ServerConfig.getHost; a share link must start
     * with one of the two and contain one of the three share paths below.
     */
    private static final String API_HOST = "https://api.ticketscan.example";
    /**
     * Each share path ends with "=" so the item id follows it directly; ResultLookupTask cuts the
     * id from the first "=" in the text.
     */
    private static final String PATH_SHARE_USER = "/Application/ShareUserManager/shareUser.do?userId=";
    private static final String PATH_SHARE_CIRCLE = "/Application/shareCircleManager/shareCircle.do?circleId=";
    private static final String PATH_SHARE_ACTIVITY = "/Application/ShareActivityManager/getShareActivity?activityId=";
    /**
     * Values of the "contant_type" extra; onCreate falls back to MODE_GENERAL when the extra is
     * absent.
     */
    private static final int MODE_TICKET = 1;
    private static final int MODE_GENERAL = 2;
    /**
     * Request code for the album picker, matched in onActivityResult.
     */
    private static final int REQUEST_PICK_PHOTO = 1;
    private TopTitleView titleBar;
    private ViewfinderView viewfinderView;
    private ViewStub resultStub;
    private ViewStub barcodeResultStub;
    private View successView;
    private SurfaceView previewView;
    private TextView tipsView;
    private View resultView;
    /**
     * True between surfaceCreated and surfaceDestroyed; resumeCamera uses it to choose between
     * opening the camera at once and waiting for the callback, and pauseCamera uses it to decide
     * whether to remove the callback.
     */
    private boolean hasSurface;
    private InactivityTimer inactivityTimer;
    private AmbientLightManager ambientLightManager;
    private CameraManager cameraManager;
    /**
     * Null while paused; pauseCamera quits and clears it and initCamera creates a new one for the
     * fresh CameraManager.
     */
    private CaptureActivityHandler captureHandler;
    /**
     * Holds a result that arrived while no capture handler existed; see deliverResult.
     */
    private com.google.zxing.Result lastResult;
    private SettingsApi userSession;
    private SoundPlayer feedback;
    private int checkType; // 1:查票
    private Movement movement;
    /**
     * Posts delayed preview restarts after a result has been handled; its pending messages are
     * cleared in onDestroy.
     */
    private CheckHandler handler;
    /**
     * Set by isCheckEnabled just before handleDecode runs: 1 for a 12-digit ticket number, 2 for a
     * share link; at its initial -1 handleDecode shows no result.
     */
    private int resultKind = -1;
    /**
     * Texts handled recently, one entry per text, read and written only inside synchronized blocks
     * on the list itself.
     */
    private final List<BarCodeCheck> recentChecks = new ArrayList<BarCodeCheck>();

    /**
     * Opens ticket mode for the given movement; the extra keys must be spelled exactly as onCreate
     * reads them, including "contant_type".
     */
    public static void startTicketCheck(Activity activity, Movement movement) {
        Intent intent = new Intent(activity, BarCodeCheckActivity.class);
        intent.putExtra("constant_data", movement);
        intent.putExtra("contant_type", MODE_TICKET);
        activity.startActivity(intent);
    }

    /**
     * Same as the Activity variant, but the launch goes through the fragment.
     */
    public static void startTicketCheck(Fragment fragment, Movement movement) {
        Intent intent = new Intent(fragment.getActivity(), BarCodeCheckActivity.class);
        intent.putExtra("constant_data", movement);
        intent.putExtra("contant_type", MODE_TICKET);
        fragment.startActivity(intent);
    }

    /**
     * General mode carries no movement, so movement is null in onCreate and a ticket check started
     * from this mode sends a null activity id.
     */
    public static void startGeneralCheck(Activity activity) {
        Intent intent = new Intent(activity, BarCodeCheckActivity.class);
        intent.putExtra("contant_type", MODE_GENERAL);
        activity.startActivity(intent);
    }

    @Override
    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    @Override
    public Handler getHandler() {
        return captureHandler;
    }

    @Override
    public CameraManager getCameraManager() {
        return cameraManager;
    }

    /**
     * Filters each decode before it is shown and stores in resultKind how handleDecode must treat
     * it. Ticket mode accepts only exactly 12 digits not seen recently, so "123456789012" gives
     * kind 1 while "12345" is dropped silently. General mode accepts a share link on either host
     * as kind 2 or a 12-digit number as kind 1, and toasts anything else; a recently seen text is
     * dropped with no toast.
     */
    @Override
    public boolean isCheckEnabled(com.google.zxing.Result result) {
        boolean enable = false;
        String text = result.getText();
        if (MODE_TICKET == checkType) {
            if (!TextUtils.isEmpty(text) && TextUtils.isDigitsOnly(text) && text.length() == 12
                    && !isRecentlyChecked(text)) {
                enable = true;
                resultKind = 1;
            }
        } else {
            if (!TextUtils.isEmpty(text) && !isRecentlyChecked(text)) {
                if ((text.startsWith(ServerConfig.getHost(this)) || text.startsWith(API_HOST))
                        && (text.contains(PATH_SHARE_USER) || text.contains(PATH_SHARE_CIRCLE)
                        || text.contains(PATH_SHARE_ACTIVITY))) {
                    enable = true;
                    resultKind = 2;
                } else if (TextUtils.isDigitsOnly(text) && text.length() == 12) {
                    enable = true;
                    resultKind = 1;
                } else {
                    ToastUtil.show(self, R.string.scan_invalid);
                }
            }
        }
        return enable;
    }

    @Override
    public boolean isPortraitScreen() {
        // Also passed to each new CameraManager in resumeCamera.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The camera is not opened here; resumeCamera does that on every resume.
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_barcode);
        userSession = Navigator.getSession(this);
        // Mode and movement must be read before initViews, because the title bar buttons depend on
        // checkType.
        movement = getIntent().getParcelableExtra("constant_data");
        checkType = getIntent().getIntExtra("contant_type", MODE_GENERAL);
        initViews();
        handler = new CheckHandler(this);
        hasSurface = false;
        inactivityTimer = new InactivityTimer(this);
        ambientLightManager = new AmbientLightManager(this);

        // Restoring recentChecks keeps the duplicate windows running across recreation, since each
        // entry keeps its original timestamp.
        if (savedInstanceState != null) {
            List<BarCodeCheck> old = savedInstanceState.getParcelableArrayList("state_listdata");
            if (old != null && !old.isEmpty()) {
                recentChecks.addAll(old);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (!recentChecks.isEmpty()) {
            // The cast holds because recentChecks is created as an ArrayList; nothing is saved
            // when the list is empty.
            outState.putParcelableArrayList("state_listdata", (ArrayList<? extends Parcelable>) recentChecks);
        }
    }

    private void initViews() {
        titleBar = (TopTitleView) findView(R.id.title_bar);
        titleBar.setTopTitleViewClickListener(this);
        // General mode offers the album and number-entry buttons; ticket mode offers only number
        // entry, on the first right button.
        if (MODE_GENERAL == checkType) {
            titleBar.setTitle(R.string.scan_and_scan);
            titleBar.setRightButtonText(R.string.movement_album);
            titleBar.setRightButton2Text(getString(R.string.ticket_checknumber));
        } else {
            titleBar.setRightButtonText(R.string.ticket_checknumber);
        }

        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
        resultStub = (ViewStub) findViewById(R.id.vs_result);
        barcodeResultStub = (ViewStub) findViewById(R.id.vs_barcoderesult);
        successView = findViewById(R.id.success_view);
        tipsView = (TextView) findViewById(R.id.tv_tips);
        previewView = (SurfaceView) findViewById(R.id.preview_view);
    }

    @Override
    public void onTopTitleClick(TopTitleView view, View clickedView, int which) {
        if (which == TopTitleView.ACTION_LEFT) {
            finish();
        } else if (which == TopTitleView.ACTION_RIGHT) {
            if (MODE_GENERAL == checkType) {
                PhotoAlbumActivity.startPicker(this, REQUEST_PICK_PHOTO);
            } else {
                TicketNumberCheckActivity.start(this, movement, false);
                finish();
            }
        } else if (which == TopTitleView.ACTION_RIGHT2) {
            if (Session.isLoggedIn(userSession)) {
                TicketNumberCheckActivity.start(this, movement, true);
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseCamera();
    }

    private void resumeCamera() {
        cameraManager = new CameraManager(getApplication(), isPortraitScreen());
        viewfinderView.setCameraManager(cameraManager);
        // Cleared so initCamera builds a new capture handler for the new CameraManager; the old
        // one was quit in pauseCamera.
        captureHandler = null;
        // Brings back the viewfinder, tips and title buttons that a shown result may have hidden.
        resetViews(true);
        SurfaceHolder surfaceHolder = previewView.getHolder();
        if (hasSurface) {
            // The activity was paused but not stopped, so the surface still exists. Therefore
            // surfaceCreated() won't be called, so init the camera here.
            initCamera(surfaceHolder);
        } else {
            // Install the callback and wait for surfaceCreated() to init the camera.
            surfaceHolder.addCallback(this);
        }

        // Started only after the new cameraManager exists, because the light manager is handed
        // that instance.
        ambientLightManager.start(cameraManager);
        inactivityTimer.onResume();
    }

    /**
     * Quits the capture handler before closing the camera driver and leaves captureHandler null,
     * so deliverResult holds any result until the next initCamera.
     */
    private void pauseCamera() {
        if (captureHandler != null) {
            captureHandler.quitSynchronously();
            captureHandler = null;
        }
        inactivityTimer.onPause();
        ambientLightManager.stop();
        cameraManager.closeDriver();
        // While the surface still exists the callback stays installed, so surfaceDestroyed can
        // still clear hasSurface later.
        if (!hasSurface) {
            SurfaceHolder surfaceHolder = previewView.getHolder();
            surfaceHolder.removeCallback(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Pending CheckHandler messages are removed so no preview restart runs after destruction;
        // the sound player is released only if a result ever created it.
        inactivityTimer.shutdown();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
        if (feedback != null) feedback.release();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Focus and camera keys are consumed; the volume keys switch the torch off and on.
        switch (keyCode) {
            case KeyEvent.KEYCODE_FOCUS:
            case KeyEvent.KEYCODE_CAMERA:
                return true;
            // Use volume up/down to turn the light on/off
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                cameraManager.setTorch(false);
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                cameraManager.setTorch(true);
                return true;
            // With a result view visible, back returns to scanning instead of leaving; otherwise
            // control falls into default and back behaves normally.
            case KeyEvent.KEYCODE_BACK:
                if (resultView != null && resultView.getVisibility() == View.VISIBLE) {
                    restartPreview(0, true);
                    break;
                }
            default:
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_PICK_PHOTO) {
                // 图片选择结果回调
                if (intent != null) {
                    ArrayList<String> selectedPhotoPaths = intent.getStringArrayListExtra("constant_picture");
                    // The album's single pick returns one path as a String.
                    if (selectedPhotoPaths == null && intent.getStringExtra("constant_picture") != null) {
                        selectedPhotoPaths = new ArrayList<String>(Collections.singletonList(intent.getStringExtra("constant_picture")));
                    }
                    if (selectedPhotoPaths == null || selectedPhotoPaths.size() == 0) {
                        ToastUtil.show(self, R.string.select_pic_error);
                    } else {
                        String path = selectedPhotoPaths.get(0);
                        if (TextUtils.isEmpty(path)) {
                            ToastUtil.show(self, R.string.select_pic_error);
                        } else {
                            // Only .png, .jpg and .jpeg in all-lower or all-upper case pass; for
                            // example "a.Jpg" ends up at select_pic_incorrect.
                            if (path.endsWith(".png") || path.endsWith(".PNG")
                                    || path.endsWith(".jpg") || path.endsWith(".jpeg")
                                    || path.endsWith(".JPEG") || path.endsWith(".JPG")) {
                                com.google.zxing.Result result = BarcodeDecoder.decode(path);
                                if (result == null) {
                                    ToastUtil.show(self, R.string.scan_image_failed);
                                } else {
                                    // 解析图片成功
                                    String text = result.getText();
                                    if ((text.startsWith(ServerConfig.getHost(this)) || text.startsWith(API_HOST))
                                            && (text.contains(PATH_SHARE_USER)
                                            || text.contains(PATH_SHARE_CIRCLE)
                                            || text.contains(PATH_SHARE_ACTIVITY))) {
                                        // scanAgainOnFailure is true here, so a failed or expired
                                        // lookup posts no preview restart.
                                        new ResultLookupTask(this, text, true, true).executeTask(new Void[0]);
                                    } else {
                                        ToastUtil.show(self, R.string.scan_invalid);
                                    }
                                }
                            } else {
                                ToastUtil.show(self, R.string.select_pic_incorrect);
                            }
                        }
                    }
                } else {
                    ToastUtil.show(self, R.string.select_pic_error);
                }
            }
        }
    }

    /**
     * A result that arrives before the capture handler exists is kept in lastResult and sent once
     * initCamera calls this with null. After a send, lastResult is always cleared.
     */
    private void deliverResult(Bitmap bitmap, com.google.zxing.Result result) {
        if (captureHandler == null) {
            lastResult = result;
        } else {
            // A non-null result replaces the held one; a call with null, as from initCamera, just
            // flushes whatever is held.
            if (result != null) {
                lastResult = result;
            }
            if (lastResult != null) {
                Message message = Message.obtain(captureHandler, R.id.decode_succeeded, lastResult);
                captureHandler.sendMessage(message);
            }
            lastResult = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A null holder is only logged here and is then rejected by initCamera with an
        // IllegalStateException.
        if (holder == null) {
            Log.e(TAG, "*** WARNING *** surfaceCreated() gave us a null surface!");
        }
        // The flag stops a second surfaceCreated from opening the camera twice.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The next resumeCamera will wait for surfaceCreated again.
        hasSurface = false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void handleDecode(com.google.zxing.Result rawResult, Bitmap barcode, float scaleFactor) {
        inactivityTimer.onActivity();

        boolean fromLiveScan = barcode != null;
        if (fromLiveScan) {
            drawResultPoints(barcode, scaleFactor, rawResult);
        }

        if (resultKind == 1) {
            showTicketResult(rawResult, barcode);
        } else if (resultKind == 2) {
            showBarcodeResult(rawResult, barcode);
        }
    }

    /**
     * Two points give one line and four points on UPC-A or EAN-13 give two lines; any other count
     * is drawn as dots 10 px wide. Each coordinate is scaled, so a point at (50, 20) with
     * scaleFactor 2 lands at (100, 40).
     */
    private void drawResultPoints(Bitmap barcode, float scaleFactor, com.google.zxing.Result rawResult) {
        ResultPoint[] points = rawResult.getResultPoints();
        if (points != null && points.length > 0) {
            Canvas canvas = new Canvas(barcode);
            Paint paint = new Paint();
            paint.setColor(getResources().getColor(R.color.result_points));
            // Stroke width is set for this case and the dot case; the four-point case keeps the
            // Paint default.
            if (points.length == 2) {
                paint.setStrokeWidth(4.0f);
                drawResultLine(canvas, paint, points[0], points[1], scaleFactor);
            } else if (points.length == 4 && (rawResult.getBarcodeFormat() == BarcodeFormat.UPC_A ||
                    rawResult.getBarcodeFormat() == BarcodeFormat.EAN_13)) {
                // Hacky special case -- draw two lines, for the barcode and metadata
                drawResultLine(canvas, paint, points[0], points[1], scaleFactor);
                drawResultLine(canvas, paint, points[2], points[3], scaleFactor);
            } else {
                paint.setStrokeWidth(10.0f);
                for (ResultPoint point : points) {
                    if (point != null) {
                        canvas.drawPoint(scaleFactor * point.getX(), scaleFactor * point.getY(), paint);
                    }
                }
            }
        }
    }

    private static void drawResultLine(Canvas canvas, Paint paint, ResultPoint a, ResultPoint b, float scaleFactor) {
        // A pair with a null point draws nothing.
        if (a != null && b != null) {
            canvas.drawLine(scaleFactor * a.getX(), scaleFactor * a.getY(),
                    scaleFactor * b.getX(), scaleFactor * b.getY(), paint);
        }
    }

    /**
     * A user who is not logged in only gets the login prompt. Otherwise the ticket result layout
     * is inflated once and then reused, its close and ok buttons are wired to onClick, and the
     * title buttons are hidden until resetViews restores them.
     */
    private void showTicketResult(com.google.zxing.Result rawResult, Bitmap barcode) {
        if (!Session.isLoggedIn(userSession)) {
            AccountFlow.promptLogin(this);
        } else {
            tipsView.setVisibility(View.GONE);
            viewfinderView.setVisibility(View.GONE);
            successView.setVisibility(View.GONE);
            if (resultView == null) {
                // 验票
                resultView = resultStub.inflate();
                resultView.findViewById(R.id.close).setOnClickListener(this);
                resultView.findViewById(R.id.ok).setOnClickListener(this);
            }
            resultView.setVisibility(View.VISIBLE);
            titleBar.hideRightButtons();
            String text = rawResult.getText();
            // A text of 12 characters with no web prefix is checked on the server. Anything else
            // gets the invalid dialog and the failure sound, and the preview restarts with tips
            // after the 1.5 s postRestart delay.
            if (!TextUtils.isEmpty(text) && text.length() == 12 && !text.startsWith("http://")
                    && !text.startsWith("https://")) {
                showChecking();
                // A null movement, as in general mode, sends a null activity id.
                new TicketNumberCheckActivity.CheckTicketTask(this, movement == null ?
                        null : movement.getActivityId(), text, ticketCheckListener, false).executeTask(new Void[0]);
            } else {
                showMessageDialog(getString(R.string.ticket_number_invalid));
                handler.postRestart();
                if (feedback == null) feedback = new SoundPlayer(this);
                feedback.playCheckFailed();
            }
        }
    }

    /**
     * The share-link layout is inflated once and its spinner hidden. The two-argument task
     * constructor leaves scanAgainOnFailure false and passes progress as true to BaseTask, so a
     * failed lookup restarts the preview.
     */
    private void showBarcodeResult(com.google.zxing.Result rawResult, Bitmap barcode) {
        tipsView.setVisibility(View.GONE);
        viewfinderView.setVisibility(View.GONE);
        successView.setVisibility(View.GONE);
        if (resultView == null) resultView = barcodeResultStub.inflate();
        resultView.setVisibility(View.VISIBLE);
        titleBar.hideRightButtons();
        ((ProgressBar) resultView.findViewById(R.id.pb_checking)).setVisibility(View.GONE);

        String text = rawResult.getText();
        new ResultLookupTask(this, text, true).executeTask(new Void[0]);
    }

    /**
     * Maps the server's check status to feedback. Statuses 1, 2 and 3 show a timed banner and
     * restart scanning at once; any other status shows a dialog whose dismissal restarts scanning.
     */
    private final TicketNumberCheckActivity.CheckResultListener ticketCheckListener = new TicketNumberCheckActivity.CheckResultListener() {

        @Override
        public void onCheckSuccess(String ticketNumber, ActivityConsignApi.ConsignStatus consignStatus) {
            ((ProgressBar) resultView.findViewById(R.id.pb_checking)).setVisibility(View.GONE);

            // Status 1 stores the ticket as type 0, so isCheckEnabled ignores the same number for
            // 20 s; the banner shows the sign-up number in green.
            if (consignStatus.getCodeStatus() == 1) {
                rememberCheck(ticketNumber, 0);
                String status = getString(R.string.ticket_check_success_number,
                        consignStatus.getSignUpNumber());
                showSuccessBanner(status, R.drawable.icon_number_success);
                handler.postRefresh();
                if (feedback == null) feedback = new SoundPlayer(BarCodeCheckActivity.this);
                feedback.playCheckSuccess();
            } else {
                String result = null;
                // Statuses 2 and 3 store the ticket as type 1, giving a 5 s window, and show a red
                // banner without a dialog; 4, 5, 6 and any other value fall through to the dialog.
                if (consignStatus.getCodeStatus() == 6) {
                    result = getString(R.string.ticket_check_notallow_info2);
                } else if (consignStatus.getCodeStatus() == 2) {
                    rememberCheck(ticketNumber, 1); // 已验过，需保持5秒去重
                    result = getString(R.string.ticket_check_already_invalid);
                    showSuccessBanner(result, 0);
                    handler.postRefresh();
                    if (feedback == null) feedback = new SoundPlayer(BarCodeCheckActivity.this);
                    feedback.playCheckFailed();
                    return;
                } else if (consignStatus.getCodeStatus() == 3) {
                    rememberCheck(ticketNumber, 1); // 重复，需保持5秒去重
                    result = getString(R.string.ticket_check_duplicate);
                    showSuccessBanner(result, 0);
                    handler.postRefresh();
                    if (feedback == null) feedback = new SoundPlayer(BarCodeCheckActivity.this);
                    feedback.playCheckFailed();
                    return;
                } else if (consignStatus.getCodeStatus() == 4) {
                    result = getString(R.string.ticket_check_forother_info);
                } else if (consignStatus.getCodeStatus() == 5) {
                    result = getString(R.string.ticket_check_forother_info);
                } else {
                    result = getString(R.string.ticket_check_forother_info);
                }

                // The player is created lazily on first use and kept until onDestroy releases it.
                if (feedback == null) feedback = new SoundPlayer(BarCodeCheckActivity.this);
                showMessageDialog(result);
                feedback.playCheckFailed();
            }
        }

        @Override
        public void onCheckError(String msg) {
            showMessageDialog(msg == null ? getString(R.string.ticket_check_failed) : msg);
            if (feedback == null) feedback = new SoundPlayer(BarCodeCheckActivity.this);
            feedback.playCheckFailed();
        }
    };

    /**
     * Shows a one-button dialog whose confirm button only dismisses it. Each dismissal posts an
     * immediate refresh that restarts the preview without tips.
     */
    private void showMessageDialog(String message) {
        final AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(this);
        dialogBuilder.setMessage(message);
        dialogBuilder.setButtonText(getString(R.string.text_continue));
        dialogBuilder.getDialog().setCancelButtonVisible(false);
        dialogBuilder.getDialog().setConfirmListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm(ConfirmDialog dialog) {
                dialogBuilder.dismiss();
            }
        });
        dialogBuilder.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                handler.postRefresh();
            }
        });
        dialogBuilder.show();
    }

    private void showErrorResult(int errorTitle, int drawableResId, int info) {
        // Resolves the info string resource and delegates to the String overload.
        showErrorResult(errorTitle, drawableResId, getString(info));
    }

    /**
     * Switches the inflated result view to its error state: the spinner is hidden, the error block
     * and info text are shown, and the background turns white. ll_button is looked up on the
     * activity, not on resultView; nothing happens before a result view exists.
     */
    private void showErrorResult(int errorTitle, int drawableResId, String info) {
        if (resultView != null) {
            ((ProgressBar) resultView.findViewById(R.id.pb_checking)).setVisibility(View.GONE);
            resultView.findViewById(R.id.ll_error).setVisibility(View.VISIBLE);
            ((TextView) resultView.findViewById(R.id.tv_error)).setText(errorTitle);
            ((ImageView) resultView.findViewById(R.id.iv_error)).setImageResource(drawableResId);
            TextView tvInfo = (TextView) resultView.findViewById(R.id.tv_info);
            tvInfo.setVisibility(View.VISIBLE);
            tvInfo.setText(info);
            findViewById(R.id.ll_button).setVisibility(View.VISIBLE);
            resultView.setBackgroundColor(getResources().getColor(R.color.white));
        }
    }

    /**
     * Reverses the error state: the spinner is shown, the error block, info and buttons are
     * hidden, and the result_view background color is used.
     */
    private void showChecking() {
        if (resultView != null) {
            ((ProgressBar) resultView.findViewById(R.id.pb_checking)).setVisibility(View.VISIBLE);
            resultView.findViewById(R.id.ll_error).setVisibility(View.GONE);
            resultView.findViewById(R.id.tv_info).setVisibility(View.GONE);
            findViewById(R.id.ll_button).setVisibility(View.GONE);
            resultView.setBackgroundColor(getResources().getColor(R.color.result_view));
        }
    }

    /**
     * drawableId only picks the style: a positive id gives a green border and text, zero gives
     * red. The banner replaces the result view, and after 2000 ms it hides itself and shows the
     * tips, which the refresh posted alongside left hidden.
     */
    private void showSuccessBanner(String message, int drawableId) {
        TextView tv = (TextView) successView.findViewById(R.id.tv_success);
        tv.setText(message);
        ImageView iv = (ImageView) successView.findViewById(R.id.iv_success);
        if (drawableId > 0) {
            iv.setVisibility(View.GONE);
            successView.setBackgroundResource(R.drawable.shape_border_green_black);
            tv.setTextColor(getResources().getColor(R.color.text_color_green));
        } else {
            iv.setVisibility(View.GONE);
            successView.setBackgroundResource(R.drawable.shape_border_red_black);
            tv.setTextColor(getResources().getColor(R.color.text_color_red));
        }
        successView.setVisibility(View.VISIBLE);
        if (resultView != null) resultView.setVisibility(View.GONE);
        successView.postDelayed(new Runnable() {

            @Override
            public void run() {
                successView.setVisibility(View.GONE);
                tipsView.setVisibility(View.VISIBLE);
            }
        }, 2000L);
    }

    /**
     * Refuses a null holder and skips the work when the camera is already open, as after a late
     * surface callback. After opening the driver it creates a capture handler only if none exists,
     * then flushes any held result through deliverResult. Both IOException and RuntimeException
     * end in the camera error dialog.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        if (surfaceHolder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }
        if (cameraManager.isOpen()) {
            Log.w(TAG, "initCamera() while already open -- late SurfaceView callback?");
            return;
        }
        try {
            cameraManager.openDriver(surfaceHolder);
            if (captureHandler == null) {
                captureHandler = new CaptureActivityHandler(this, this, null, null, null, cameraManager);
            }
            deliverResult(null, null);
        } catch (IOException ioe) {
            Log.w(TAG, ioe);
            showCameraError();
        } catch (RuntimeException e) {
            Log.w(TAG, "Unexpected error initializing camera", e);
            showCameraError();
        }
    }

    /**
     * Both the OK button and cancelling the dialog are routed to a FinishListener.
     */
    private void showCameraError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(getString(R.string.msg_camera_framework_bug));
        builder.setPositiveButton(R.string.button_ok, new FinishListener(this));
        builder.setOnCancelListener(new FinishListener(this));
        builder.show();
    }

    /**
     * Asks the capture handler to restart the preview after delayMS. While paused there is no
     * handler, so only the views are reset; showTips false leaves the tips to the banner's delayed
     * runnable.
     */
    public void restartPreview(long delayMS, boolean showTips) {
        if (captureHandler != null) {
            captureHandler.sendEmptyMessageDelayed(R.id.restart_preview, delayMS);
        }
        resetViews(showTips);
    }

    /**
     * Restores the title buttons that showTicketResult and showBarcodeResult hid, using the same
     * mode rules as initViews.
     */
    private void resetViews(boolean showTips) {
        if (resultView != null) resultView.setVisibility(View.GONE);
        if (showTips) tipsView.setVisibility(View.VISIBLE);
        viewfinderView.setVisibility(View.VISIBLE);
        if (MODE_GENERAL == checkType) {
            titleBar.setRightButtonText(R.string.movement_album);
            titleBar.setRightButton2Text(getString(R.string.ticket_checknumber));
        } else {
            titleBar.setRightButtonText(R.string.ticket_checknumber);
        }
    }

    @Override
    public void drawViewfinder() {
        viewfinderView.drawViewfinder();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.close) {
            finish();
        } else if (id == R.id.ok) {
            restartPreview(0, true);
        }
    }

    /**
     * Reports whether text was handled inside its window. In ticket mode a type 0 entry blocks for
     * 20 s and a type 1 entry for 5 s; general mode blocks any entry for 5 s. An entry past its
     * window is removed and the text counts as new: a ticket accepted at t=0 is ignored until
     * t=20000 and accepted at t=20001.
     */
    private boolean isRecentlyChecked(String text) {
        boolean isChecked = false;
        BarCodeCheck toRemove = null;
        // 已扫描过的票、二维码信息，某段时间内不再处理
        synchronized (recentChecks) {
            for (BarCodeCheck barCodeCheck : recentChecks) {
                if (barCodeCheck.text.equals(text)) {
                    if (checkType == MODE_TICKET) {
                        if (barCodeCheck.type == 0) {
                            if (barCodeCheck.timeMillis + 20000L < System.currentTimeMillis()) {
                                toRemove = barCodeCheck;
                                break;
                            }
                        } else if (barCodeCheck.type == 1) {
                            if (barCodeCheck.timeMillis + 5000L < System.currentTimeMillis()) {
                                toRemove = barCodeCheck;
                                break;
                            }
                        }
                    } else {
                        if (barCodeCheck.timeMillis + 5000L < System.currentTimeMillis()) {
                            toRemove = barCodeCheck;
                            break;
                        }
                    }
                    isChecked = true;
                    break;
                }
            }

            if (toRemove != null) {
                recentChecks.remove(toRemove);
            }
        }

        return isChecked;
    }

    private void rememberCheck(String text, int type) {
        // Equality is by text only, so removing and re-adding replaces the old entry with a fresh
        // type and timestamp and keeps one entry per text.
        synchronized (recentChecks) {
            BarCodeCheck barCodeCheck = new BarCodeCheck(text, type);
            if (recentChecks.contains(barCodeCheck)) recentChecks.remove(barCodeCheck);
            recentChecks.add(barCodeCheck);
        }
    }

    /**
     * Looks up the item named by a share link and opens it. doInBackground runs fetchResult and
     * onPostExecute hands its value to handleResult. The task keeps the activity in a field and
     * reads its private userSession, feedback and handler directly.
     */
    public static class ResultLookupTask extends BaseTask {

        /**
         * Same fragments as the outer class; the lookup matches text against these copies, so both
         * sets must stay equal for a link accepted by isCheckEnabled to resolve.
         */
        private static final String PATH_SHARE_USER = "/Application/ShareUserManager/shareUser.do?userId=";
        private static final String PATH_SHARE_CIRCLE = "/Application/shareCircleManager/shareCircle.do?circleId=";
        private static final String PATH_SHARE_ACTIVITY = "/Application/ShareActivityManager/getShareActivity?activityId=";
        private final String text;
        private final BarCodeCheckActivity activity;
        /**
         * When true, a failed or expired lookup leaves the screen as it is instead of posting a
         * preview refresh.
         */
        private final boolean scanAgainOnFailure;

        /**
         * Leaves scanAgainOnFailure false, so failures restart scanning.
         */
        public ResultLookupTask(BarCodeCheckActivity activity, String text, boolean progress) {
            this(activity, text, false, progress);
        }

        public ResultLookupTask(BarCodeCheckActivity activity, String text, boolean scanAgainOnFailure, boolean progress) {
            super(activity, null, progress);
            this.activity = activity;
            this.text = text;
            this.scanAgainOnFailure = scanAgainOnFailure;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchResult((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((ApiResult) result);
        }

        /**
         * The id runs from the first "=" to the first "&", or to the end of the text. For
         * "…/shareCircle.do?circleId=42&from=app" the id is "42" and the circle API is called.
         * Null is returned when there is no "=" past index 0, the id is empty, or no share path
         * matches; the user path is tested first.
         */
        protected ApiResult fetchResult(Void... params) {
            ApiResult apiResult = null;
            String userId = Session.getUserId(activity.userSession);
            int beginIndex = text.indexOf("=");
            int len = text.length();
            int endIndex = len;
            if (beginIndex > 0) {
                if (text.contains("&")) endIndex = text.indexOf("&");
                String itemId = text.substring(beginIndex + 1, endIndex);
                if (!TextUtils.isEmpty(itemId)) {
                    if (text.contains(PATH_SHARE_USER)) {
                        apiResult = AccountApi.getUserInfo(activity, userId, itemId);
                    } else if (text.contains(PATH_SHARE_CIRCLE)) {
                        apiResult = CircleApi.getCircleInfo(activity, userId, itemId, activity.userSession.getLocation());
                    } else if (text.contains(PATH_SHARE_ACTIVITY)) {
                        apiResult = ActivityApi.getActivityDetail(activity, userId, itemId);
                    }
                }
            }
            return apiResult;
        }

        /**
         * BaseTask's own post-execute runs first. The text is remembered as type 0 whatever the
         * outcome, so the same link is ignored for the next 5 s in general mode. A successful
         * lookup opens the profile, circle or activity and finishes this screen.
         */
        protected void handleResult(ApiResult result) {
            super.onPostExecute(result);
            if (activity.feedback == null) activity.feedback = new SoundPlayer(activity);
            activity.rememberCheck(text, 0);
            if (result != null && result.isSuccess()) {
                activity.feedback.playCheckSuccess();
                if (text.contains(PATH_SHARE_USER)) {
                    UserInfo user = (UserInfo) result.getData();
                    Navigator.openUserProfile(activity, activity.userSession, user.getUserId(), user.getUserName());
                } else if (text.contains(PATH_SHARE_CIRCLE)) {
                    CircleInfo circle = (CircleInfo) result.getData();
                    CircleActivity.start(activity, circle);
                } else if (text.contains(PATH_SHARE_ACTIVITY)) {
                    MovementInfo movementInfo = (MovementInfo) result.getData();
                    Movement movement = movementInfo.getMovement();
                    // An activity whose status is 2 or 3, or that has expired, is only toasted and
                    // not opened, and the scanner stays open.
                    if (movement.getActivityStatus() == 3 || movement.getActivityStatus() == 2 ||
                            movement.isExpired()) {
                        ToastUtil.show(activity, R.string.i_is_expired);
                        if (!scanAgainOnFailure) activity.handler.postRefresh();
                        return;
                    }
                    MovementActivity.start(activity, movement);
                }
                activity.finish();
            } else {
                // A circle lookup that fails with code -410 plays the success tone instead of the
                // failure tone; the error is shown either way.
                if (text.contains(PATH_SHARE_CIRCLE) && result != null &&
                        result.getCode() == -410) {
                    activity.feedback.playCheckSuccess();
                } else {
                    activity.feedback.playCheckFailed();
                }
                ApiClient.showResultError(activity, result);
                if (!scanAgainOnFailure) activity.handler.postRefresh();
            }
        }
    }

    /**
     * One entry of recentChecks. equals, hashCode and compareTo all use text alone, so contains
     * and remove on the list ignore type and time.
     */
    private static class BarCodeCheck implements Parcelable, Comparable {
        private String text;
        /**
         * Chooses the ticket-mode window in isRecentlyChecked: 0 gives 20 s, 1 gives 5 s.
         */
        private int type; // 0:成功, 1:失败
        /**
         * Set at creation and written to the parcel, so a restored entry keeps its original age.
         */
        private long timeMillis;

        BarCodeCheck(String text, int type) {
            this.text = text;
            this.type = type;
            timeMillis = System.currentTimeMillis();
        }

        /**
         * Reads the fields in the same order writeToParcel writes them; changing one order without
         * the other corrupts restored entries.
         */
        protected BarCodeCheck(Parcel in) {
            text = in.readString();
            type = in.readInt();
            timeMillis = in.readLong();
        }

        public int compareText(BarCodeCheck another) {
            return text.compareTo(another.text);
        }

        @Override
        public int compareTo(Object o) {
            return compareText((BarCodeCheck) o);
        }

        @Override
        public boolean equals(Object o) {
            return (o instanceof BarCodeCheck)
                    && text.equals(((BarCodeCheck) o).text);
        }

        @Override
        public int hashCode() {
            return text.hashCode();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(text);
            dest.writeInt(type);
            dest.writeLong(timeMillis);
        }

        /**
         * Parcelable requires this static CREATOR; both overrides delegate to the helper methods
         * above.
         */
        public static final Parcelable.Creator<BarCodeCheck> CREATOR = new Parcelable.Creator<BarCodeCheck>() {
            public BarCodeCheck parseParcel(Parcel source) {
                return new BarCodeCheck(source);
            }

            public BarCodeCheck[] newArrayOf(int size) {
                return new BarCodeCheck[size];
            }

            @Override
            public BarCodeCheck createFromParcel(Parcel source) {
                return parseParcel(source);
            }

            @Override
            public BarCodeCheck[] newArray(int size) {
                return newArrayOf(size);
            }
        };
    }

    /**
     * Holds the activity through a WeakReference so queued messages do not keep it alive; a
     * message that arrives after the activity is collected is dropped.
     */
    private static class CheckHandler extends Handler {
        private final WeakReference<BarCodeCheckActivity> activityRef;

        CheckHandler(BarCodeCheckActivity activity) {
            activityRef = new WeakReference<BarCodeCheckActivity>(activity);
        }

        public void postRestart() {
            // What 1 restarts the preview with tips after 1.5 s; used after an invalid ticket
            // number.
            sendEmptyMessageDelayed(1, 1500L);
        }

        public void postRefresh() {
            // What 2 restarts the preview at once without tips, leaving them to the success
            // banner's delayed runnable.
            sendEmptyMessageDelayed(2, 0L);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BarCodeCheckActivity activity = activityRef.get();
            if (activity != null) {
                if (msg.what == 1) {
                    activity.restartPreview(0, true);
                } else if (msg.what == 2) {
                    activity.restartPreview(0, false);
                }
            }
        }
    }
}
