/*
 * Runs a one-to-one or circle chat screen. It reads the peer from the launching intent or from
 * saved state and fills one message list that ChatAdapter displays. ChatActivityHelper handles
 * sending, session setup and its own saved state. onMessage filters incoming XMPP messages against
 * the current peer and never touches views directly: it posts to uiHandler or to MessageHandler,
 * whose dispatchMessage adds rows on the main thread. LoadDataTask fills peer or circle details in
 * stages from cache, local database and server, and each stage refreshes the title and list.
 * Static fields expose the created and started instance, and onDestroy detaches every listener
 * registered in onCreate.
 */
package com.zebra.android.xmpp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.velroro.im.xmpp.IXMPPMessage;
import cc.velroro.im.xmpp.IXMPPMessage.MessageType;
import cc.velroro.im.xmpp.ProgressListener;

import com.baidu.mapapi.search.core.PoiInfo;
import com.zebra.android.bo.CircleInfo;
import com.zebra.android.bo.CircleMember;
import com.zebra.android.bo.CircleMemberPageListEntry;
import com.zebra.android.bo.ContactUser;
import com.zebra.android.bo.User;
import com.zebra.android.bo.UserInfo;
import com.zebra.android.circle.CircleActivity;
import com.zebra.android.circle.CircleMemberUtils;
import com.zebra.android.data.UserCache;
import com.zebra.android.data.user.ChatMessageStore;
import com.zebra.android.data.user.CircleDao;
import com.zebra.android.data.user.CircleMemberDao;
import com.zebra.android.data.user.UserContactDao;
import com.zebra.android.ui.AboutActivity;
import com.zebra.android.ui.ZebraActivity;
import com.zebra.android.ui.base.ActivityBase;
import com.zebra.android.util.ServerConfig;
import com.zebra.android.view.ClipboardEditTtext;
import com.zebra.paoyou.R;

import app.api.AccountApi;
import app.api.CircleApi;
import app.concurrent.ThreadPools;
import app.http.ApiResult;
import app.http.HttpHelper;
import app.data.session.AppEvent;
import app.data.session.CircleActions;
import app.data.session.ContactSyncer;
import app.data.session.EventPoster;
import app.data.session.EventSubscriber;
import app.data.session.Navigator;
import app.data.session.Session;
import app.settings.SettingsApi;
import app.stats.StatisticsAgent;
import app.dialog.ActionSheet;
import app.util.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 功能：用于聊天
 *
 */
public class ChatActivity extends ActivityBase
        implements View.OnClickListener, ProgressListener, ChatAudioHelper.RecordCallback, MessageCallback, EventSubscriber {

    /**
     * Intent extra marking the peer as a circle. When it is set, loadFromIntent and onNewIntent
     * read the id from "cloudconstant_id" and fall back to "cloudconstant_userid". Otherwise they
     * read "cloudconstant_userid" only.
     */
    public static final String GROUP_CHAT_KEY = "group_chat";
    /**
     * Text handed to refreshChat and then to chatController.initSession. When it is non-empty, the
     * input view is focused and the keyboard is shown 100 ms later.
     */
    public static final String FAST_REPLY_KEY = "EXTRA_FAST_REPLY";

    /**
     * Request code for ForwardActivity. Its result either resends into this chat or switches this
     * screen to the chosen peer.
     */
    private static final int FORWARD_REQUEST_CODE = 1;
    /**
     * Request code passed to CircleActivity.start. A result whose OPERATE_TYPE_KEY equals
     * OPERATE_DELETE_VALUE closes this screen.
     */
    private static final int DELETE_REQUEST_CODE = 3;

    /**
     * When another activity's launching intent carries this flag as true, finishPreviousInstance
     * sends this screen an intent that closes it.
     */
    public static final String CHAT_ACTIVITY_EXTRA = "ChatActivity";
    /**
     * Honoured in two places: in onCreate, before any layout is set, and in onNewIntent, before
     * every other key is checked.
     */
    public static final String FINISH_ACTIVITY_KEY = "finishActivity";  // 关闭Activity
    /**
     * Keys checked one after another in onNewIntent; only the first one that is true takes effect.
     */
    public static final String SELECT_PIC_KEY = "selectPic";
    /**
     * Reloads the peer and history from the new intent, and that intent replaces the stored one.
     */
    public static final String INIT_DATA_KEY = "initData";
    /**
     * Closes the screen, the same way FINISH_ACTIVITY_KEY does.
     */
    public static final String GROUP_DEL_KEY = "groupDel";
    public static final String GROUP_UPDATE_KEY = "groupUpdate";
    /**
     * Result flag from the forward screen. Without it, a FORWARD_REQUEST_CODE result is ignored
     * even when the result code is OK.
     */
    public static final String FORWARD_KEY = "forward";

    /**
     * Result extra from the circle screen. Only the value OPERATE_DELETE_VALUE triggers finish().
     */
    public static final String OPERATE_TYPE_KEY = "OPERATE_TYPE";
    public static final String OPERATE_DELETE_VALUE = "OPERATE_DELETE";

    private static final String CHAT_ACTIVITY_TAG = "ChatActivity";
    /**
     * sActiveInstance is set in onCreate once a user is known and cleared in onDestroy.
     * sStartedInstance is set in onStart and cleared in onStop. Both are volatile, so a read on
     * any thread sees the latest write.
     */
    private static volatile ChatActivity sActiveInstance = null;
    private static volatile ChatActivity sStartedInstance = null;


    /**
     * Returns the instance that is between onCreate and onDestroy, or null. It stays null if
     * onCreate finished early for a finish request or a missing user.
     */
    public static ChatActivity getActiveInstance() {
        return sActiveInstance;
    }

    /**
     * Returns the instance that is between onStart and onStop, that is, while the screen is
     * visible; otherwise null.
     */
    public static ChatActivity getStartedInstance() {
        return sStartedInstance;
    }


    private ListView messageList;
    private ChatAdapter messageAdapter;
    private ExpressionPanel expressionPanel;
    private ClipboardEditTtext messageEdit;
    private AudioManager audioManager;
    private Button sendButton;
    private RelativeLayout bottomLayout;
    private TextView cancelView, forwardView, voiceButton, keyboardButton;
    private LinearLayout rightPanel;
    private RelativeLayout messageContentLayout;
    private Button plusButton;
    /**
     * The plus button's background as inflated. refreshChat restores it before each peer load,
     * because a team-account peer replaces it with a send-style drawable and disables the button.
     */
    private Drawable plusBackground;
    private ChatMorePanel functionPanel;
    /**
     * Touch listener on the hold-to-talk button. It records audio and reports back through
     * onRecordStart, onRecordEnd and onRecordFinish, because this activity is its RecordCallback.
     */
    private ChatAudioHelper voiceTouchHandler = null;
    private Button voiceTalkButton;
    private View voiceView;

    /**
     * Shares the messages list, executor and messageHandler with this activity. Sending, session
     * setup and state saving go through it.
     */
    private ChatActivityHelper chatController;
    private TitleBarController titleBarController;
    private SettingsApi account;
    private User currentUser;
    /**
     * One list shared by reference with chatController and messageAdapter. refreshChat clears and
     * refills it in place instead of assigning a new list, so all three keep seeing the same rows.
     */
    private final List<XMPPMessageWapper> messages = new ArrayList<XMPPMessageWapper>();

    /**
     * Contact id from the intent or saved state. It defaults to 0 and is reset to 0 when a forward
     * switches to another peer.
     */
    private int contactId = 0;
    private String peerName = null;
    private String peerId = null;
    private boolean isGroup = false;
    /**
     * Three fixed threads shared by chatController, messageAdapter and the voice downloads.
     * onDestroy casts it to ThreadPoolExecutor, which holds because Executors.newFixedThreadPool
     * returns one.
     */
    private final Executor executor = Executors.newFixedThreadPool(3);
    private MessageHandler messageHandler;
    private UserInfo peerUserInfo;
    private CircleInfo circleInfo;
    private Map<String, CircleMember> circleMembers;
    private TextView titleView;
    private TextView groupNameView;
    private ImageButton contactDetailButton;
    private ImageButton groupDetailButton;
    /**
     * Created during construction on the main thread, so it is bound to the main looper. onMessage
     * and onProgress use it to change views.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Read from the "cloudconstant_from_notification" extra. When it is set and the main screen is
     * not running, back and finish open ZebraActivity before closing this screen.
     */
    private boolean fromNotification;  // 当前Activity是否由通知消息而打开
    /**
     * Set by onNewIntent when the intent carries FLAG_ACTIVITY_REORDER_TO_FRONT. On KitKat and
     * later, finish() then moves this task to the front when this activity is not the task root.
     */
    private boolean bringToFrontOnFinish = false;
    /**
     * Starts at 0, so the first text change after layout always counts as a height change. The
     * text watcher and MSG_UPDATE_HEIGHT both compare the current height against it and store the
     * new value.
     */
    private int lastInputHeight;

    /**
     * The order of steps matters. The notification is cleared and a finish request is honoured
     * before any layout is set. The user is checked before the helpers that need the user id are
     * built. The helpers exist before initViews, because initViews gives chatController the list
     * view and builds ChatAudioHelper with account. Views exist before any data load, because
     * refreshChat writes into them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cancelNotification();

        Intent intent = getIntent();
        // This screen can be created fresh just to handle finishPreviousInstance's intent. In that
        // case it closes before setting any layout.
        if (intent != null && intent.getBooleanExtra(FINISH_ACTIVITY_KEY, false)) {
            finish();
            return;
        }

        setContentView(R.layout.activity_chat);

        account = Navigator.getSession(this);
        currentUser = Session.getUser(account);
        // Drafts, circle settings and stored messages are all keyed by the user id, so without a
        // session user the screen closes before registering for events or messages.
        if (currentUser == null) {
            finish();
            return;
        }

        fromNotification = getIntent().getBooleanExtra("cloudconstant_from_notification", false);
        // Delivers app events to onEventMainThread until onDestroy unregisters this activity.
        EventPoster.getInstance().register(this);
        messageHandler = new MessageHandler(this);
        chatController = new ChatActivityHelper(this, account, currentUser, executor, messages, messageHandler);
        titleBarController = new TitleBarController(this, account, chatController, currentUser.getUserId());
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        sActiveInstance = this;
        // Routes incoming XMPP messages to onMessage. onDestroy clears this listener again for
        // this instance.
        XmppMessageHandler.setListener(this);

        if (savedInstanceState != null) {
            restoreInstanceState(savedInstanceState);
        }

        initViews();

        // Saved state wins over the intent. After re-creation, the saved message list and peer
        // fields are used and the intent extras are not read again.
        if (savedInstanceState != null) {
            restoreFromBundle(savedInstanceState);
        } else {
            loadFromIntent(getIntent());
        }

        // Circle setting values 10 and 11 hide the right panel. refreshChat and setSelectionMode
        // repeat this check because they can show the panel again.
        int circleSetting = CircleDao.getCircleSetting(this, currentUser.getUserId(), peerId);
        if (circleSetting == 10 || circleSetting == 11) {
            rightPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Cancels notification id 1001 and only prints any failure. It then posts the exit event
     * whether or not the cancel succeeded. It runs from onCreate, onNewIntent and onStart.
     */
    private void cancelNotification() {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(1001);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        EventPoster.getInstance().postExit();
    }

    private void restoreInstanceState(Bundle savedInstanceState) {

    }

    /**
     * Reads back the keys written by onSaveInstanceState. chatController restores its own keys
     * before refreshChat runs, so initSession sees that state. Because the saved list is passed as
     * initMessages, refreshChat copies it into messages and gives initSession false for the
     * initMessages == null flag.
     */
    private void restoreFromBundle(Bundle savedInstanceState) {
        // 重新打开了之前的Activity
        ArrayList<XMPPMessageWapper> chatMessages = savedInstanceState.getParcelableArrayList("state_data");
        contactId = savedInstanceState.getInt("state_id");
        peerName = savedInstanceState.getString("state_name");
        isGroup = savedInstanceState.getBoolean("state_state1");
        peerId = savedInstanceState.getString("state_uri");

        chatController.restoreState(savedInstanceState);
        refreshChat(chatMessages, null, null, 0);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The cast holds because the field is always an ArrayList. The peer fields are saved next
        // to the list so restoreFromBundle can rebuild the title bar.
        outState.putParcelableArrayList("state_data", (ArrayList<? extends Parcelable>) messages);
        outState.putInt("state_id", contactId);
        outState.putString("state_name", peerName);
        outState.putBoolean("state_state1", isGroup);
        outState.putString("state_uri", peerId);

        // The helper writes its own keys into the same bundle, and restoreFromBundle hands that
        // bundle back to it.
        chatController.saveState(outState);
    }

    //标题栏、输入框
    @SuppressLint("NewApi")
    private void initViews() {
        // Walks the whole view tree under ll_chat_main. A touch on any plain area hides the
        // keyboard and both panels.
        setupTouchListeners(findViewById(R.id.ll_chat_main));
        findViewById(R.id.tv_smile).setOnClickListener(this);

        forwardView = (TextView) findViewById(R.id.tv_forward);
        // The forward label starts with a count of 0. updateForwardCount rewrites it as items are
        // selected.
        forwardView.setText(getString(R.string.forward_message, 0));
        forwardView.setOnClickListener(this);

        bottomLayout = (RelativeLayout) findViewById(R.id.rl_bottom_main);
        rightPanel = (LinearLayout) findViewById(R.id.ll_right);
        titleView = (TextView) findViewById(R.id.tv_chat_title);
        groupNameView = (TextView) findViewById(R.id.tv_groupName);
        groupDetailButton = (ImageButton) findViewById(R.id.btn_group_detail);
        groupDetailButton.setOnClickListener(this);

        contactDetailButton = (ImageButton) findViewById(R.id.btn_chat_contactdetail);
        contactDetailButton.setOnClickListener(this);
        plusButton = (Button) findViewById(R.id.btn_plus);
        plusBackground = plusButton.getBackground();
        plusButton.setOnClickListener(this);

        messageContentLayout = (RelativeLayout) findViewById(R.id.rl_messagecontent);

        voiceView = findViewById(R.id.rl_yuyin);
        cancelView = (TextView) findViewById(R.id.tv_cancle);
        cancelView.setOnClickListener(this);
        //整个聊天列表
        messageList = (ListView) findViewById(R.id.listview);
        // Keeps the list pinned to the bottom as rows arrive. addMessage switches between this
        // mode and TRANSCRIPT_MODE_NORMAL on each call.
        messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        messageList.setSelector(getResources().getDrawable(R.drawable.no));

        sendButton = (Button) findViewById(R.id.btn_send);
        sendButton.setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        voiceButton = (TextView) findViewById(R.id.btn_voice);
        voiceButton.setOnClickListener(this);
        keyboardButton = (TextView) findViewById(R.id.btn_keyboard);
        keyboardButton.setOnClickListener(this);
        voiceTalkButton = (Button) findViewById(R.id.btn_yuyin);

        voiceTouchHandler = new ChatAudioHelper(this, account, this);
        voiceTalkButton.setOnTouchListener(voiceTouchHandler);

        messageEdit = (ClipboardEditTtext) findViewById(R.id.et_messagecontent);
        // Gaining focus triggers performClick, which reaches onClick's et_messagecontent case.
        // That case hides the function and expression panels.
        messageEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                                 @Override
                                                 public void onFocusChange(View v, boolean hasFocus) {
                                                     if (hasFocus) {
                                                         messageEdit.performClick();
                                                     }
                                                 }
                                             }
        );
        // A paste only marks the input through its tag. afterTextChanged sees the non-null tag,
        // clears it and converts numeric expression codes into spans once.
        messageEdit.setOnPasteListener(new ClipboardEditTtext.OnPasteListener() {
            @Override
            public void onPaste() {
                messageEdit.setTag(new Object());
            }
        });

        messageEdit.setOnClickListener(this);
        messageEdit.addTextChangedListener(new TextWatcher() {
            // Time of the last scheduled height check. Checks are scheduled at most once every 200
            // ms.
            private long lastSendTime;

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String newStr = editable.toString();
                // Empty input shows the plus button and hides send. hasInputText also decides
                // which branch of btn_send runs in onClick.
                if (newStr.length() == 0) {
                    hasInputText = false;
                    plusButton.setVisibility(View.VISIBLE);
                    sendButton.setVisibility(View.GONE);
                } else {
                    // The tag is cleared before setText. setText triggers this watcher again, and
                    // the second pass then skips the conversion instead of looping.
                    if (messageEdit.getTag() != null) {
                        messageEdit.setTag(null);
                        if (ExpressionUtil.containsNumericCode(newStr)) {
                            messageEdit.setText(ExpressionUtil.toSpannable(ChatActivity.this, newStr));
                            // setText moves the cursor to the start, so it is put back at the end
                            // of the converted text.
                            messageEdit.setSelection(newStr.length());
                        }
                    }
                    hasInputText = true;
                    plusButton.setVisibility(View.GONE);
                    sendButton.setVisibility(View.VISIBLE);
                }
                // When the height has changed, it is recorded and the cursor goes to the end.
                // Otherwise a MSG_UPDATE_HEIGHT check is scheduled 100 ms later and replaces any
                // pending one. Example: keys at 0, 150 and 250 ms schedule checks at 100 and 350
                // ms; the key at 150 is skipped because it came within 200 ms of the last
                // scheduled check.
                if (messageEdit.getHeight() != lastInputHeight) {
                    // 用于检测输入法显隐。
                    lastInputHeight = messageEdit.getHeight();
                    messageEdit.setSelection(messageEdit.getText().toString().length());
                } else {
                    long now = System.currentTimeMillis();
                    if (now - lastSendTime > 200) {
                        lastSendTime = now;
                        if (messageHandler.hasMessages(MessageHandler.MSG_UPDATE_HEIGHT)) {
                            messageHandler.removeMessages(MessageHandler.MSG_UPDATE_HEIGHT);
                        }
                        messageHandler.sendEmptyMessageDelayed(MessageHandler.MSG_UPDATE_HEIGHT, 100);
                    }
                }
            }
        });

        // Gives chatController the list view after it has been found, so the helper can work with
        // the same ListView the adapter is attached to.
        chatController.setListView(messageList);
    }


    /**
     * Dispatches on request code, and every branch requires RESULT_OK. Photo, location and camera
     * results come from ChatMorePanel. The vibe result comes from TitleBarController.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FORWARD_REQUEST_CODE && resultCode == RESULT_OK) {
            // When the forward target is the current peer, the messages are resent into this chat.
            // For another peer, the screen switches to it with contactId reset to 0, and the
            // messages go to refreshChat as toForwardMessages, which initSession receives.
            if (data != null && data.getBooleanExtra(FORWARD_KEY, false)) {
                String id = data.getStringExtra("cloudconstant_userid");
                String name = data.getStringExtra("cloudconstant_name");
                boolean group = data.getBooleanExtra(GROUP_CHAT_KEY, false);
                ArrayList<XMPPMessageWapper> messages = data.getParcelableArrayListExtra("EXTRA_FORWARD_LIST");
                if (peerId.equals(id)) {
                    chatController.resendMessages(messages);
                } else {
                    contactId = 0;
                    peerName = name;
                    isGroup = group;
                    peerId = id;
                    chatController.setPeer(peerId, peerName, isGroup);
                    refreshChat(null, messages, null, 0);
                }
            }
        } else if (requestCode == ChatMorePanel.REQUEST_LOCATION
                && resultCode == Activity.RESULT_OK) {

            // Builds the location label "name(address)" and leaves out any part that is null.
            // Example: name "Cafe" with a null address gives "Cafe()". Latitude and longitude are
            // sent as decimal strings.
            PoiInfo poiinfo = data.getParcelableExtra("constant_data");
            String address = poiinfo.address;
            String name = poiinfo.name;
            StringBuilder sb = new StringBuilder();
            if (name != null)
                sb.append(name);
            sb.append("(");
            if (address != null)
                sb.append(address);

            sb.append(")");
            chatController.sendLocation(sb.toString(), String.valueOf(poiinfo.location.latitude), String.valueOf(poiinfo.location.longitude), 0);

        } else if (requestCode == ChatMorePanel.REQUEST_ALBUM && resultCode == Activity.RESULT_OK) {
            // Paths from "constant_picture". Nothing is sent for a null or empty list.
            ArrayList<String> pickPhotos = data.getStringArrayListExtra("constant_picture");
            if (pickPhotos != null && !pickPhotos.isEmpty()) {
                chatController.sendPhotos(pickPhotos, false, 0);
            }
        } else if (requestCode == ChatMorePanel.REQUEST_CAMERA && resultCode == Activity.RESULT_OK) {
            // The camera writes to a path the function panel remembers. It is cleared after
            // sending so a later result cannot resend the same photo. Nothing happens if the panel
            // was never created.
            if (functionPanel != null) {
                String currentPhotoPath = functionPanel.getCurrentPhotoPath();
                if (currentPhotoPath != null) {
                    ArrayList<String> photos = new ArrayList<String>(1);
                    photos.add(currentPhotoPath);
                    chatController.sendPhotos(photos, false, 0);
                    functionPanel.setCurrentPhotoPath(null);
                }
            }
        } else if (requestCode == DELETE_REQUEST_CODE && resultCode == RESULT_OK) {
            // The circle screen reported a delete, so this chat closes.
            if (data != null && OPERATE_DELETE_VALUE.equals(data.getStringExtra(OPERATE_TYPE_KEY))) {
                finish();
            }
        } else if (requestCode == TitleBarController.REQUEST_CODE
                && resultCode == Activity.RESULT_OK) {
            // The title bar's screen returns a ready message under "xmppMessage". It is appended
            // with smooth scrolling and skipped when it is already in the list.
            XMPPMessageWapper vibeMessage = data.getParcelableExtra("xmppMessage");
            if (vibeMessage != null) {
                addMessage(vibeMessage, true);
            }
        }
    }

    /**
     * Clears the notification and then acts on the first flag that matches. FINISH, INIT_DATA and
     * GROUP_DEL are checked before the default path, which compares the peer id.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        cancelNotification();

        if (intent != null) {
            // Remembered so finish() can move this task to the front later.
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
                bringToFrontOnFinish = true;
            }
            if (intent.getBooleanExtra(FINISH_ACTIVITY_KEY, false)) {
                finish();
            } else if (intent.getBooleanExtra(INIT_DATA_KEY, false)) {
                // The new intent replaces the stored one so later getIntent calls read it, and
                // then the peer and history are reloaded.
                setIntent(intent);
                loadFromIntent(intent);
            } else if (intent.getBooleanExtra(SELECT_PIC_KEY, false)) {
            } else if (intent.getBooleanExtra(GROUP_DEL_KEY, false)) {
                finish();
            } else if (intent.getBooleanExtra(GROUP_UPDATE_KEY, false)) {
                if (isGroup) {
                }
            } else {
                // Resolves the id the same way loadFromIntent does. It reloads only when the id is
                // missing or names another peer, so reopening the current chat keeps its list.
                // Example: with peerId "a", an intent id of "a" does nothing, while "b" or null
                // reloads.
                String id;
                if (intent.getBooleanExtra(GROUP_CHAT_KEY, false)) {
                    id = intent.getStringExtra("cloudconstant_id");
                    if (id == null) {
                        id = intent.getStringExtra("cloudconstant_userid");
                    }
                } else {
                    id = intent.getStringExtra("cloudconstant_userid");
                }


                if (id == null || !id.equals(peerId)) {
                    loadFromIntent(intent);
                }
            }
        }
    }

    /**
     * Reads the peer fields from the intent, then calls refreshChat with no initial list, which
     * makes initSession's flag true, and then restores the draft. peerId keeps its old value when
     * the intent has no id. A team account's name is replaced with a string resource.
     */
    private void loadFromIntent(Intent intent) {
        contactId = intent.getIntExtra("cloudconstant_contactid", 0);
        peerName = intent.getStringExtra("cloudconstant_name");
        isGroup = intent.getBooleanExtra(GROUP_CHAT_KEY, false);
        // Unread count, defaulting to 0, passed through refreshChat to initSession.
        int unreadCount = intent.getIntExtra("UNREADMESSAGECOUNT", 0);
        if (isGroup) {
            String id = intent.getStringExtra("cloudconstant_id");
            if (id == null) {
                id = intent.getStringExtra("cloudconstant_userid");
            }
            if (id != null) {
                peerId = id;
            }
        } else {
            String id = intent.getStringExtra("cloudconstant_userid");
            if (id != null) {
                peerId = id;
            }
            if (ServerConfig.isTeamAccount(this, peerId)) {
                peerName = getString(R.string.zebra_team);
            }
        }

        String fastReplyText = intent.getStringExtra(FAST_REPLY_KEY);
        // refreshChat runs before restoreDraft, and the draft is looked up with the peerId and
        // isGroup that were just set.
        refreshChat(null, null, fastReplyText, unreadCount);
        restoreDraft();
    }

    // 初始化当前会话，或刷新会话数据
    private void refreshChat(List<XMPPMessageWapper> initMessages, List<XMPPMessageWapper> toForwardMessages,
                             String fastReplyText, int unreadCount) {
        // Undoes a previous team-account peer's disabled plus button before this peer's rules are
        // applied.
        plusButton.setBackgroundDrawable(plusBackground);
        plusButton.setEnabled(true);
        if (isGroup) {
            titleBarController.hideLayout();
            titleView.setVisibility(View.GONE);
            groupNameView.setVisibility(View.VISIBLE);
            groupNameView.setText(peerName);
            contactDetailButton.setVisibility(View.GONE);
            groupDetailButton.setVisibility(View.VISIBLE);
        } else {
            titleView.setText(peerName);
            titleBarController.setUserInfo(peerName, peerId);
            titleBarController.hideLayout();
            titleView.setVisibility(View.VISIBLE);
            groupNameView.setVisibility(View.GONE);
            contactDetailButton.setVisibility(View.VISIBLE);
            groupDetailButton.setVisibility(View.GONE);

            // A team-account peer gets a disabled plus button with the send-style background.
            if (ServerConfig.isTeamAccount(this, peerId)) {
                plusButton.setBackgroundResource(R.drawable.btn_issend);
                plusButton.setEnabled(false);
                plusButton.setVisibility(View.VISIBLE);
            } else {
                plusButton.setVisibility(View.VISIBLE);
            }
        }

        // The list is cleared and refilled in place because the adapter and chatController hold
        // this same list.
        messages.clear();
        if (initMessages != null) {
            messages.addAll(initMessages);
        }

        // The first call creates the adapter with adapterListener. Later calls reuse it, update
        // its chat only when the peer id changed, and notify through addMessage(null, false).
        if (messageAdapter != null) {
            if (!messageAdapter.getChatId().equals(peerId)) {
                messageAdapter.updateChat(peerId, contactId, peerName, isGroup);
            }
            addMessage((XMPPMessageWapper) null, false);
        } else {
            messageAdapter = new ChatAdapter(this, account, executor, messages, peerId, contactId,
                    peerName, isGroup, adapterListener);
        }

        // Peer details are loaded for every circle and for every one-to-one peer except team
        // accounts.
        if (isGroup || !ServerConfig.isTeamAccount(this, peerId)) {
            loadPeerInfo(peerId, isGroup);
        }
        messageList.setAdapter(messageAdapter);
        if (isGroup) {
            // A cached circle name is shown at once. LoadDataTask may overwrite it when fresher
            // info arrives.
            CircleInfo circleInfo = UserCache.getCachedCircle(peerId);
            if (circleInfo != null) {
                groupNameView.setText(circleInfo.getName());
            }
        } else {
            /** 通讯录中查询*/
            ContactUser cachedUser = UserCache.getCachedContact(account, peerId);
            if (cachedUser != null) {
                showContactInfo(cachedUser);
            }
        }


        // The last flag is initMessages == null. It is true for intent and forward loads and false
        // when a saved list is restored.
        chatController.initSession(messageAdapter, peerId, contactId, peerName, isGroup, unreadCount,
                initMessages == null, toForwardMessages, fastReplyText);
        messageAdapter.setInputView(messageEdit);
        if (!TextUtils.isEmpty(fastReplyText)) {
            // Focus and the keyboard are requested 100 ms later through a post on the input view,
            // not immediately.
            messageEdit.postDelayed(new Runnable() {
                @Override
                public void run() {
                    messageEdit.requestFocus();
                    ToastUtil.showKeyboard(ChatActivity.this);
                }
            }, 100);
        }

        // Repeats the setting 10 or 11 check, because the right panel may be visible again after a
        // peer change.
        int circleSetting = CircleDao.getCircleSetting(this, currentUser.getUserId(), peerId);
        if (circleSetting == 10 || circleSetting == 11) {
            rightPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Draft is keyed by user, peer and group flag. Numeric expression codes become spans. A
     * missing or empty draft leaves the input unchanged.
     */
    private void restoreDraft() {
        String draft = ChatMessageStore.getDraft(this, currentUser.getUserId(), peerId, isGroup);
        if (draft != null && !TextUtils.isEmpty(draft)) {
            if (ExpressionUtil.containsNumericCode(draft)) {
                SpannableString text = ExpressionUtil.toSpannable(ChatActivity.this, draft);
                messageEdit.setText(text);
            } else {
                messageEdit.setText(draft);
            }
        }
    }

    /**
     * For one-to-one chats, refreshes the title from the display-name cache each time the screen
     * becomes visible. An empty name keeps the current title.
     */
    @Override
    protected void onStart() {
        super.onStart();
        cancelNotification();
        if (!isGroup) {
            String remarkName = UserCache.getDisplayName(this, account, peerId);
            if (!TextUtils.isEmpty(remarkName)) {
                peerName = remarkName;
                titleView.setText(peerName);
            }
        }
        sStartedInstance = this;
    }

    @Override
    protected void onStop() {
        super.onStop();
        sStartedInstance = null;
    }

    /**
     * Any recording in progress is cancelled whenever the screen is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (voiceTouchHandler != null) {
            voiceTouchHandler.cancelRecording();
        }

        StatisticsAgent.onPause(this);
    }

    //音量键控制音量大小
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (audioManager != null) {
                audioManager.adjustSuggestedStreamVolume(AudioManager.ADJUST_LOWER,
                        AudioManager.STREAM_MUSIC, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
            }

        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (audioManager != null) {
                audioManager.adjustSuggestedStreamVolume(AudioManager.ADJUST_RAISE,
                        AudioManager.STREAM_MUSIC, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
            }
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * Returns the peer id as this screen's tag. It is null until a peer has been loaded.
     */
    @Override
    public String getTag() {
        return peerId;
    }


    //结束当前再启动时生成新的
    public static void finishPreviousInstance(Activity activity) {
        if (activity.getIntent().getBooleanExtra(CHAT_ACTIVITY_EXTRA, false)) {
            Intent intent = new Intent(activity, ChatActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra(FINISH_ACTIVITY_KEY, true);
            activity.startActivity(intent);
        }
    }

    /**
     * Stops any voice that is playing, with failures only printed, then pauses playback, releases
     * the recorder, and detaches the static instance, the XMPP listener and the event
     * registration.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (null != messageAdapter && null != messageAdapter.getPlayingMessage()) {
                messageAdapter.stopVoice();
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }

        if (messageAdapter != null) {
            messageAdapter.pauseVoice();
        }
        if (voiceTouchHandler != null)
            voiceTouchHandler.releaseRecorder();

        sActiveInstance = null;
        XmppMessageHandler.clearListener(this);
        EventPoster.getInstance().unregister(this);
        // Idle pool threads end instead of a shutdown, so a send that finishes later still runs.
        ((ThreadPoolExecutor) executor).setKeepAliveTime(1, TimeUnit.SECONDS);
        ((ThreadPoolExecutor) executor).allowCoreThreadTimeOut(true);
    }

    // 监听onTouch事件
    private void setupTouchListeners(View view) {
        if (!(view instanceof EditText) && !(view instanceof TextView)
                && !(view instanceof ImageButton) && !(view instanceof ViewPager)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    ToastUtil.hideKeyboard(ChatActivity.this);
                    if (functionPanel != null) {
                        functionPanel.hidePanel();
                    }
                    if (expressionPanel != null) {
                        expressionPanel.hide();
                    }
                    return false;
                }
            });
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                setupTouchListeners(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Releases voice resources, then saves the draft and clears the unread count on a ThreadPools
     * thread. Store failures are only printed.
     */
    @Override
    public void onBackPressed() {
        if (messageAdapter != null) {
            messageAdapter.pauseVoice();
        }
        if (voiceTouchHandler != null)
            voiceTouchHandler.releaseRecorder();

        ThreadPools.execute(new Runnable() {
            @Override
            public void run() {
                saveDraft();

                try {
                    if (isGroup) {
                        ChatMessageStore.clearGroupUnreadCount(ChatActivity.this, currentUser.getUserId(), peerId);
                    } else {
                        ChatMessageStore.clearUnreadCount(ChatActivity.this, currentUser.getUserId(), peerId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // super.finish() skips this class's finish(), which is why the voice cleanup is repeated
        // just above it. super.onBackPressed() does reach the override.
        if (fromNotification && !ToastUtil.isActivityRunning(this, ZebraActivity.class.getName())) {
            startActivity(new Intent(this, ZebraActivity.class));
            if (messageAdapter != null) {
                messageAdapter.pauseVoice();
            }
            if (voiceTouchHandler != null)
                voiceTouchHandler.releaseRecorder();
            super.finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Releases voice resources and, on KitKat and later, brings this task to the front when a
     * reorder intent arrived and this is not the task root. It opens the main screen first when
     * launched from a notification while the main screen is not running.
     */
    @SuppressLint("NewApi")
    @Override
    public void finish() {
        if (messageAdapter != null) {
            messageAdapter.pauseVoice();
        }
        if (voiceTouchHandler != null)
            voiceTouchHandler.releaseRecorder();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (!isTaskRoot() && bringToFrontOnFinish) {
                // 将当前任务移到前台
                ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                activityManager.moveTaskToFront(getTaskId(), ActivityManager.MOVE_TASK_NO_USER_ACTION);
            }
        }

        if (fromNotification && !ToastUtil.isActivityRunning(this, ZebraActivity.class.getName())) {
            startActivity(new Intent(this, ZebraActivity.class));
            super.finish();
        } else {
            super.finish();
        }
    }

    /**
     * One handler for all buttons. Panels are created lazily from their ViewStubs and hidden
     * against each other, so at most one panel is shown by these cases.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.btn_send:
                // With no text, send toggles the function panel. With text, the trimmed text is
                // sent with type "" and the input is cleared. Whitespace-only text is neither sent
                // nor cleared: "  " trims to "".
                if (!hasInputText) { // 按钮可拍照、摄像、发送位置等等
                    ToastUtil.hideKeyboard(this);
                    if (functionPanel != null) {
                        functionPanel.togglePanel();
                    } else {
                        functionPanel = new ChatMorePanel(this, (ViewStub) findViewById(R.id.viewstub_function), this, isGroup);
                        functionPanel.showPanel();
                    }
                    if (expressionPanel != null) {
                        expressionPanel.hide();
                    }
                } else {
                    if (functionPanel != null) {
                        functionPanel.hidePanel();
                    }
                    String msg = messageEdit.getText().toString().trim();
                    if (!TextUtils.isEmpty(msg)) {
                        sendMessage(msg, "");
                        messageEdit.setText("");
                    }
                }
                break;
            // Switches to voice input: the text box is hidden and the hold-to-talk view is shown.
            case R.id.btn_voice:
                ToastUtil.hideKeyboard(this);
                if (functionPanel != null) {
                    functionPanel.hidePanel();
                }
                voiceButton.setVisibility(View.GONE);
                keyboardButton.setVisibility(View.VISIBLE);
                messageContentLayout.setVisibility(View.GONE);
                voiceView.setVisibility(View.VISIBLE);
                if (expressionPanel != null) {
                    expressionPanel.hide();
                }
                break;
            // Switches back to text input and focuses the edit box.
            case R.id.btn_keyboard:
                voiceButton.setVisibility(View.VISIBLE);
                keyboardButton.setVisibility(View.GONE);
                messageContentLayout.setVisibility(View.VISIBLE);
                voiceView.setVisibility(View.GONE);
                messageEdit.requestFocus();
                if (expressionPanel != null) {
                    expressionPanel.hide();
                }
                break;
            case R.id.tv_smile:
                // 表情面板
                ToastUtil.hideKeyboard(this);

                // Leaves voice mode first so the expression panel has a visible text box to insert
                // into.
                if (voiceView.getVisibility() == View.VISIBLE) {
                    voiceButton.setVisibility(View.VISIBLE);
                    keyboardButton.setVisibility(View.GONE);
                    messageContentLayout.setVisibility(View.VISIBLE);
                    voiceView.setVisibility(View.GONE);
                }
                if (functionPanel != null) {
                    functionPanel.hidePanel();
                }
                // Created once from its ViewStub with the shared chatController and input, then
                // reused.
                if (expressionPanel == null) {
                    expressionPanel = new ExpressionPanel(this, chatController,
                            (ViewStub) findViewById(R.id.viewstub_expression), messageEdit);
                }
                expressionPanel.show();
                break;
            case R.id.btn_plus:
                // 加号按钮
                ToastUtil.hideKeyboard(this);
                if (voiceView.getVisibility() == View.VISIBLE) {
                    voiceButton.setVisibility(View.VISIBLE);
                    keyboardButton.setVisibility(View.GONE);
                    messageContentLayout.setVisibility(View.VISIBLE);
                    voiceView.setVisibility(View.GONE);
                }
                // The first press inflates and shows the panel, and later presses toggle it.
                if (functionPanel != null) {
                    functionPanel.togglePanel();
                } else {
                    functionPanel = new ChatMorePanel(this, (ViewStub) findViewById(R.id.viewstub_function), this, isGroup);
                    functionPanel.showPanel();
                }
                if (expressionPanel != null) {
                    expressionPanel.hide();
                }
                break;
            case R.id.et_messagecontent:
                if (functionPanel != null) {
                    functionPanel.hidePanel();
                }
                if (expressionPanel != null) {
                    expressionPanel.hide();
                }
                break;
            // Unlike the plus button, this always shows the panel and never toggles it off.
            case R.id.tv_blank:
                if (functionPanel == null) {
                    functionPanel = new ChatMorePanel(this, (ViewStub) findViewById(R.id.viewstub_function), this, isGroup);
                }
                functionPanel.showPanel();
                break;
            // Moves the cursor to the end and focuses the input. Then a team account opens the
            // about screen, and any other peer opens the user info screen with the current title
            // text.
            case R.id.btn_chat_contactdetail:
                messageEdit.performClick();
                messageEdit.setSelection(messageEdit.getText().toString().length());
                messageEdit.requestFocus();
                if (ServerConfig.isTeamAccount(this, peerId)) {
                    startActivity(new Intent(this, AboutActivity.class));
                } else {
                    Navigator.startUserInfo(this, peerId, titleView.getText().toString(), true, isGroup);
                }
                break;
            case R.id.btn_group_detail:
                // The circle screen's result returns under DELETE_REQUEST_CODE.
                if (null != peerId && isGroup) {
                    CircleActivity.start(this, peerId, DELETE_REQUEST_CODE);
                }
                break;
            case R.id.tv_cancle:
                setSelectionMode(false);
                break;
            case R.id.tv_forward:
                // An empty selection returns early and stays in selection mode.
                List<XMPPMessageWapper> messages = messageAdapter.getSelectedMessages();
                if (messages.isEmpty()) {
                    return;
                }

                // Puts a multi-selection back into list order by walking messages and keeping the
                // selected items. Example: selection [m5, m2] in list [m1..m5] becomes [m2, m5].
                if (messages.size() > 1) { // multi-messages forward
                    List<XMPPMessageWapper> sortedList = new ArrayList<>(messages.size());
                    for (XMPPMessageWapper msg : this.messages) {
                        if (messages.contains(msg)) {
                            sortedList.add(msg);
                        }
                    }
                    messages = sortedList;
                }

                Intent intent = new Intent(this, ForwardActivity.class);
                intent.putParcelableArrayListExtra("EXTRA_FORWARD_LIST",
                        (ArrayList<? extends Parcelable>) messages);
                startActivityForResult(intent, FORWARD_REQUEST_CODE);
                setSelectionMode(false);
                break;
            default:
                break;
        }
    }

    /**
     * Package-private entry for text sends. It passes 0 as the helper's final argument.
     */
    void sendMessage(String body, String type) {
        chatController.sendText(body, type, 0);
    }

    /**
     * In selection mode, the composer and right panel are hidden and cancel and forward are shown,
     * with the count reset to 0. The adapter's mode follows. The circle setting check runs last
     * because leaving the mode shows the right panel again.
     */
    private void setSelectionMode(boolean enabled) {
        if (enabled) {
            bottomLayout.setVisibility(View.GONE);
            cancelView.setVisibility(View.VISIBLE);
            forwardView.setText(getString(R.string.forward_message, 0));
            forwardView.setVisibility(View.VISIBLE);
            rightPanel.setVisibility(View.GONE);
        } else {
            bottomLayout.setVisibility(View.VISIBLE);
            cancelView.setVisibility(View.GONE);
            forwardView.setVisibility(View.GONE);
            rightPanel.setVisibility(View.VISIBLE);
        }
        messageAdapter.setSelectMode(enabled);

        int circleSetting = CircleDao.getCircleSetting(this, currentUser.getUserId(), peerId);
        if (circleSetting == 10 || circleSetting == 11) {
            rightPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on the main thread, because MessageHandler is built in onCreate with the no-argument
     * Handler constructor. onMessage has already filtered msg.obj for the current peer.
     */
    private void dispatchMessage(Message msg) {
        switch (msg.what) {
            // Only refreshes the rows. A null message leaves the transcript mode unchanged.
            case MessageHandler.MSG_REFRESH:
                addMessage((XMPPMessageWapper) null, true);
                break;
            case MessageHandler.MSG_NEW_MESSAGE:
                // SYSTEM messages reach here only for the current circle, so they are appended
                // with no further check.
                if (((XMPPMessageWapper) msg.obj).getMessage().getType() == MessageType.SYSTEM)  // 联系人系统信息
                {
                    addMessage((XMPPMessageWapper) msg.obj, false);
                } else if (((XMPPMessageWapper) msg.obj).getMessage().getType() == MessageType.GROUPRECV) {  // 圈子消息
                    String groupId = ((XMPPMessageWapper) msg.obj).getMessage().getGroupId();
                    if (!TextUtils.isEmpty(peerId) && peerId.equals(groupId)) {
                        // A circle voice message is downloaded first, and SendVoiceTask appends it
                        // after a successful download. A one-to-one voice message is appended at
                        // once and then downloaded; the later append is skipped because the list
                        // already contains it.
                        if (((XMPPMessageWapper) msg.obj).getMessage().getFileType() == IXMPPMessage.ContentType.VOICE) {
                            playVoice((XMPPMessageWapper) msg.obj);
                        } else {
                            addMessage((XMPPMessageWapper) msg.obj, false);
                        }
                    }
                } else if (((XMPPMessageWapper) msg.obj).getMessage().getSender() != null
                        && ((XMPPMessageWapper) msg.obj).getMessage().getSender().equals(peerId))  // 联系人普通消息
                {
                    addMessage((XMPPMessageWapper) msg.obj, false);
                    if (((XMPPMessageWapper) msg.obj).getMessage().getFileType() == IXMPPMessage.ContentType.VOICE) {
                        playVoice((XMPPMessageWapper) msg.obj);
                    }
                }
                break;
            case MessageHandler.MSG_SEND_RESULT: {
                // Outcome of this user's own verification message. A successful accept hides the
                // title bar layout, deletes the counted verify messages and syncs the phone book.
                // A failed send only shows a toast.
                XMPPMessageWapper verifyMessage = (XMPPMessageWapper) msg.obj;
                String content = verifyMessage.getMessage().getContent();
                if (content == null) {
                    content = "";
                }
                if (verifyMessage.getSendStatus() == XmppMessageHelper.SendStatus.SENDED) {
                    if (content.startsWith("#Request#")) {
                        addMessage(verifyMessage, true);
                    } else if (content.startsWith("#Accept#")) {
                        addMessage(verifyMessage, true);
                        titleBarController.hideLayout();
                        ChatMessageStore.deleteVerifyMessagesCounted(this, currentUser.getUserId(), peerId);
                        ContactSyncer.syncPhoneBook(this, account);
                    } else if (content.startsWith("#Deny#")) {
                        addMessage(verifyMessage, true);
                        ChatMessageStore.deleteVerifyMessagesCounted(this, currentUser.getUserId(), peerId);
                    }
                } else {
                    ToastUtil.showToast(this, R.string.operation_fail);
                }
                break;
            }
            // A verification message from the peer. A request is not added to the list: the text
            // after "#Request#" is shown in the title bar with the display name, or the sender
            // name if that is empty. Example: "#Request#hi" shows "hi".
            case MessageHandler.MSG_REQUEST_RESPONSE: {
                XMPPMessageWapper verifyMessage = (XMPPMessageWapper) msg.obj;
                String content = verifyMessage.getMessage().getContent();
                if (content == null) {
                    content = "";
                }
                if (verifyMessage.getMessage().getSender() != null
                        && verifyMessage.getMessage().getSender().equals(peerId)) {
                    if (content.startsWith("#Request#")) {
                        String request = verifyMessage.getMessage().getContent().substring("#Request#".length());
                        String peerRemark = UserCache.getDisplayName(ChatActivity.this, account, verifyMessage.getMessage().getSender());
                        if (TextUtils.isEmpty(peerRemark)) {
                            peerRemark = verifyMessage.getMessage().getSenderName();
                        }
                        titleBarController.showRequestState(peerRemark, request);
                    } else if (content.startsWith("#Deny#")) {

                        addMessage(verifyMessage, false);
                    } else if (content.startsWith("#Accept#")) {
                        addMessage(verifyMessage, false);
                        titleBarController.hideLayout();
                        ContactSyncer.syncPhoneBook(this, account);
                    }
                }
                break;
            }
            // Same handling as MSG_REQUEST_RESPONSE, except that an accept only hides the title
            // bar layout and syncs contacts, and nothing is appended.
            case MessageHandler.MSG_ACCEPT_UPDATE: {
                XMPPMessageWapper verifyMessage = (XMPPMessageWapper) msg.obj;
                String content = verifyMessage.getMessage().getContent();
                if (content == null) {
                    content = "";
                }
                if (verifyMessage.getMessage().getSender() != null
                        && verifyMessage.getMessage().getSender().equals(peerId)) {
                    if (content.startsWith("#Request#")) {
                        String request = verifyMessage.getMessage().getContent().substring("#Request#".length());
                        String peerRemark = UserCache.getDisplayName(ChatActivity.this, account, verifyMessage.getMessage().getSender());
                        if (TextUtils.isEmpty(peerRemark)) {
                            peerRemark = verifyMessage.getMessage().getSenderName();
                        }
                        titleBarController.showRequestState(peerRemark, request);
                    } else if (content.startsWith("#Accept#")) {
                        titleBarController.hideLayout();
                        ContactSyncer.syncPhoneBook(this, account);
                    }
                }
                break;
            }
            // Appends only messages whose type is VERIFY.
            case MessageHandler.MSG_VERIFY:
                if (((XMPPMessageWapper) msg.obj).getMessage().getType() == MessageType.VERIFY)  // 联系人消息
                {
                    addMessage((XMPPMessageWapper) msg.obj, false);
                }
                break;
            // The height check scheduled by the text watcher, run after the delay.
            case MessageHandler.MSG_UPDATE_HEIGHT:
                // 检测输入法显隐，用于调整滑动到底部。
                if (messageEdit.getHeight() != lastInputHeight) {
                    lastInputHeight = messageEdit.getHeight();
                    messageEdit.setSelection(messageEdit.getText().toString().length());
                }
                break;
        }
    }

    /**
     * A null message only refreshes the rows. A message the list already contains, by equals, is
     * ignored. Smooth scroll pins the list to the bottom. TRANSCRIPT_MODE_NORMAL scrolls only when
     * the last row is already visible. The list stores the value appendMessage returns, not the
     * argument.
     */
    void addMessage(XMPPMessageWapper message, boolean smoothScroll) {
        if (message != null) {
            if (!messages.contains(message)) {
                if (smoothScroll) {
                    messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                } else {
                    messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
                }

                messages.add(messageAdapter.appendMessage(message));
                messageAdapter.notifyDataSetChanged();
            }
        } else {
            messageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Each zapped message is matched by orientation and equals. The match gets the delay and is
     * marked zapped, and a delay of 0 removes it. Example: two zapped messages, one with delay 0,
     * remove that one and refresh the items. With none removed, the rows are only notified.
     */
    void updateMessages(List<XMPPMessageWapper> zappedMessages) {
        if (zappedMessages != null && !zappedMessages.isEmpty()) {
            List<XMPPMessageWapper> removedMessages = new ArrayList<XMPPMessageWapper>();
            for (XMPPMessageWapper zapped : zappedMessages) {
                for (int i = 0, size = messages.size(); i < size; i++) {
                    XMPPMessageWapper msg = messages.get(i);
                    if (msg.getOrientation() == zapped.getOrientation()) {
                        if (msg.equals(zapped)) {
                            msg.setZapDelaySecond(zapped.getZapDelaySecond());
                            msg.setZapped(true);
                            if (zapped.getZapDelaySecond() == 0) {
                                removedMessages.add(msg);
                            }
                        }
                    }
                }
            }
            if (!removedMessages.isEmpty()) {
                messages.removeAll(removedMessages);
                messageAdapter.refreshItems();
            } else {
                messageAdapter.notifyDataSetChanged();
            }
        } else {
            messageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 描述：下载语音文件(AsyncTask)
     *
     * @param message
     */
    @SuppressLint("NewApi")
    private void playVoice(final XMPPMessageWapper message) {
        String contentPath = message.getMessage().getFilePath();
        String filePath = XmppMessageHelper.getVoiceFilePath(this);
        if (null != filePath) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)
                new SendVoiceTask(message, contentPath, filePath).executeOnExecutor(executor);
            else
                new SendVoiceTask(message, contentPath, filePath).execute();
        }
    }

    /**
     * Removes the file created for a failed or empty download. The result of delete is not
     * checked.
     */
    private void deleteLocalFile(String storePath) {
        File file = new File(storePath);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Drops null input. SYSTEM messages count only in a circle chat whose peerId equals the
     * message body. Deleted and removed circles get the notify titles and hide group details.
     * Every such message becomes a text message from peerId and is posted as MSG_NEW_MESSAGE.
     * Other SYSTEM messages are dropped.
     */
    @Override
    public void onMessage(XMPPMessageWapper message) {
        if (message != null) {
            if (message.getMessage().getType() == MessageType.SYSTEM) {
                // 系统信息
                if (isGroup && message.getMessage().getBody().equals(peerId)) {
                    // 当前圈子聊天
                    String id = message.getMessage().getGroupId();
                    if (message.getMessage().getTitle().equals("deletecircledata")) {
                        message.getMessage().setTitle("#NotifyCircle#del");
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                groupDetailButton.setVisibility(View.GONE);
                            }
                        });
                    } else if (message.getMessage().getTitle().equals("removecircledata")) {
                        message.getMessage().setTitle("#NotifyCircle#beRemove");
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                groupDetailButton.setVisibility(View.GONE);
                            }
                        });
                    }
                    message.getMessage().setFileType(IXMPPMessage.ContentType.MESSAGE);
                    message.getMessage().setMessageType("text");
                    message.getMessage().setSender(peerId);
                    Message msg = messageHandler.obtainMessage(MessageHandler.MSG_NEW_MESSAGE);
                    msg.obj = message;
                    msg.sendToTarget();
                }
            } else {
                /**转到文件地址*/
                message.getMessage().setContent(message.getMessage().getBody());

                // The body is copied into content before any check. The default target is
                // MSG_NEW_MESSAGE, and a VERIFY message changes it.
                int what = MessageHandler.MSG_NEW_MESSAGE;
                if (message.getMessage().getType() == MessageType.VERIFY) {
                    // 联系人消息
                    if (message.getMessage().getSender() == null
                            || !message.getMessage().getSender().equals(peerId)) {
                        return;
                    } else if (TextUtils.isEmpty(message.getMessage().getContent())) {
                        return;
                    }
                    String messageBody = message.getMessage().getContent();
                    if (messageBody.startsWith("#Request#") || messageBody.startsWith("#Deny#")
                            || messageBody.startsWith("#Accept#")) {
                        ChatMessageStore.saveMessageInBackground(this, account, currentUser.getUserId(),
                                chatController.getLoadToken(), message, contactId, peerName);
                        what = MessageHandler.MSG_REQUEST_RESPONSE;
                    } else {
                        return;
                    }
                } else if (message.getMessage().getType() == MessageType.GROUPRECV) {
                    // 圈子消息
                    String id = message.getMessage().getGroupId();
                    // Circle messages for any other circle, or with no group id, are dropped.
                    if (id == null || !id.equals(peerId)) {
                        return;
                    }

                    if (message.getMessage().getContent() != null
                            && message.getMessage().getContent().startsWith("#NotifyCircle#Add")) {
                        XmppMessageHelper.MessageInfo messageInfo = XmppMessageHelper.buildMessageInfo(this, account,
                                currentUser.getUserId(), id, message.getMessage().getContent());
                        // A member-added notice shows group details again when its member map
                        // includes the current user.
                        if (messageInfo != null && messageInfo.members != null
                                && messageInfo.members.containsKey(currentUser.getUserId())) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    groupDetailButton.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    }
                } else {
                    // All other types must come from the current peer.
                    if (message.getMessage().getSender() == null
                            || !message.getMessage().getSender().equals(peerId)) {
                        return;
                    }

                }
                Message msg = messageHandler.obtainMessage(what);
                msg.obj = message;
                msg.sendToTarget();

                if (message.getMessage().getZapSecond() > 0) {
                }
            }
        }
    }

    /**
     * A null menu offers delete only. Two entries map to delete and multi-select. Any other array
     * uses buttons one to three for delete, copy and multi-select. onMessageLongPress chooses the
     * array.
     */
    private void showMessageMenu(String[] menus, final XMPPMessageWapper vibeMessage) {
        if (menus == null) {
            ActionSheet actionSheet = new ActionSheet(this);
            actionSheet.setListener(new ActionSheet.ActionSheetListener() {
                @Override
                public void onItemClick(View view) {
                    if (view.getId() == R.id.bt_one) {
                        deleteMessage(vibeMessage);
                    }
                }
            });
            actionSheet.showSingle(getString(R.string.delete_msg));
        } else if (menus.length == 2) {
            ActionSheet actionSheet = new ActionSheet(this);
            actionSheet.setListener(new ActionSheet.ActionSheetListener() {
                @Override
                public void onItemClick(View view) {
                    int id = view.getId();
                    if (id == R.id.bt_one) {//删除
                        deleteMessage(vibeMessage);
                    } else if (id == R.id.bt_two) {//多选
                        setSelectionMode(true);
                    }
                }
            });
            actionSheet.showPair(menus[0], menus[1]);
        } else {
            ActionSheet actionSheet = new ActionSheet(this);
            actionSheet.setListener(new ActionSheet.ActionSheetListener() {
                @Override
                public void onItemClick(View view) {
                    int id = view.getId();
                    if (id == R.id.bt_one) {//删除
                        deleteMessage(vibeMessage);
                    } else if (id == R.id.bt_two) {//复制
                        ToastUtil.copyToClipboard(ChatActivity.this, vibeMessage.getMessage().getContent());
                    } else if (id == R.id.bt_three) {//多选
                        setSelectionMode(true);
                    }
                }
            });
            actionSheet.showMenu(menus, null);
        }
    }

    /**
     * The label turns green for any non-zero count and light gray at zero. The text is the forward
     * string formatted with the count.
     */
    private void updateForwardCount(int count) {
        if (count != 0) {
            forwardView.setTextColor(getResources().getColor(R.color.text_color_green));
        } else {
            forwardView.setTextColor(getResources().getColor(R.color.gray_light));
        }

        forwardView.setText(getString(R.string.forward_message, count));
    }

    /**
     * Removes the row and refreshes at once. Deletion from the store happens on a ThreadPools
     * thread, keyed by message id, group id and group flag.
     */
    private void deleteMessage(final XMPPMessageWapper vibeMessage) {
        messages.remove(vibeMessage);
        messageAdapter.refreshItems();

        ThreadPools.execute(new Runnable() {
            @Override
            public void run() {
                ChatMessageStore.deleteMessage(ChatActivity.this, account, currentUser.getUserId(),
                        peerId, vibeMessage.getId(), vibeMessage.getMessage().getGroupId(), isGroup);
            }
        });
    }

    /**
     * Downloads a received voice file. On success it sets the media path, has the main thread
     * append the message, and then records the file in the chat or circle store. A zero-length
     * download deletes the file. After cancellation it returns false and skips cleanup.
     */
    private class SendVoiceTask extends AsyncTask<Void, Void, Boolean> {
        private final XMPPMessageWapper wapper;
        private final String content;
        private final String filePath;

        public SendVoiceTask(XMPPMessageWapper message, String content, String storePath) {
            this.wapper = message;
            this.content = content;
            this.filePath = storePath;
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            // The file is created before the download. An IOException leaves len at 0, so the file
            // is deleted.
            File file2 = new File(filePath);
            int len = 0;
            try {
                file2.createNewFile();
                len = HttpHelper.downloadFile(content, filePath);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (isCancelled()) {
                return false;
            } else if (len > 0) {
                wapper.setMediaPath(filePath);
                // The row is shown before the store write, so the list does not wait for the
                // database.
                publishProgress();
                if (isGroup) {
                    ChatMessageStore.setGroupMediaFile(ChatActivity.this, currentUser.getUserId(), filePath, wapper, false);
                } else {
                    ChatMessageStore.setChatMediaFile(ChatActivity.this, currentUser.getUserId(), peerId, filePath, wapper, false);
                }
                return true;
            } else {
                deleteLocalFile(filePath);
                return false;
            }
        }

        /**
         * Runs on the main thread and appends the message with smooth scrolling.
         */
        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            addMessage(wapper, true);
        }
    }

    /**
     * Holds the activity only weakly, so queued messages do not keep a destroyed screen alive. A
     * message that arrives after collection is dropped.
     */
    static class MessageHandler extends Handler {
        static final int MSG_NEW_MESSAGE = 1;
        static final int MSG_REFRESH = 11;
        static final int MSG_SEND_RESULT = 1100;
        static final int MSG_REQUEST_RESPONSE = 1200;
        static final int MSG_ACCEPT_UPDATE = 1201;
        static final int MSG_VERIFY = 1300;
        static final int MSG_UPDATE_HEIGHT = 1400;
        static final int MSG_UNUSED = 6;

        private final WeakReference<ChatActivity> activityRef;

        private MessageHandler(ChatActivity context) {
            activityRef = new WeakReference<ChatActivity>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            ChatActivity activity = activityRef.get();
            if (activity != null) {
                activity.dispatchMessage(msg);
            }
        }
    }

    // 开始录音
    @Override
    public void onRecordStart() {
        // Failures are only printed, so the callback always returns normally to the recorder.
        try {
            // 如果正在播放录音，主动停止。
            if (null != messageAdapter && null != messageAdapter.getPlayingMessage()) {
                messageAdapter.stopVoice();
            }

            voiceTalkButton.setBackgroundResource(R.drawable.btn_talk_down);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    @Override
    public void onRecordEnd() {
        // Restores the normal talk button background when recording ends.
        voiceTalkButton.setBackgroundResource(R.drawable.btn_talk);
    }

    @Override
    public void onRecordFinish(String path, int secondLength) {
        // Sends the recorded file with its length in seconds through chatController, passing 0 as
        // the final argument.
        voiceTalkButton.setBackgroundResource(R.drawable.btn_im_red);
        chatController.sendVoice(path, secondLength, 0);
    }

    /**
     * For circles, hides the function panel. It also clears the list when the store has no
     * messages for this user and peer.
     */
    @Override
    protected void onResume() {
        super.onResume();
        StatisticsAgent.onResume(this);

        if (isGroup) {
            if (functionPanel != null) {
                functionPanel.hidePanel();
            }
            if (!ChatMessageStore.hasMessages(this, currentUser.getUserId(),
                    peerId)) {
                messages.clear();
                messageAdapter.refreshItems();
            }
        }
    }

    /**
     * The tag must be the XMPPMessageWapper being transferred. Only messages that currently hold a
     * progress bar are updated, and the update is posted to the main thread.
     */
    @Override
    public void onProgress(Object tag, final long total, final long progress) {
        final XMPPMessageWapper message = (XMPPMessageWapper) tag;
        final ProgressBar pb = message.getProgressBar();
        if (pb != null) {
            // 通过Handler来更新UI
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    message.setFileProgress(progress);
                    pb.setMax((int) total);
                    pb.setProgress((int) progress);
                }
            });
        }
    }

    /**
     * Receives the adapter's row actions: resend, long press and selection changes.
     */
    final private ChatAdapter.ChatActionListener adapterListener = new ChatAdapter.ChatActionListener() {
        @Override
        public void onResendMessage(XMPPMessageWapper message) {
            // Status goes back to sending with fresh dates. The message is removed first so
            // addMessage's contains check passes and it moves to the end of the list.
            message.setSendStatus(XmppMessageHelper.SendStatus.SENDING);
            message.getMessage().setDate(new Date());
            message.getMessage().setServerDate(new Date());
            messages.remove(message);

            addMessage(message, true);
            chatController.sendMessage(message);
        }

        @Override
        public void onMessageLongPress(XMPPMessageWapper vibeMessage) {
            // Dynamic and voice messages get no menu array, which means delete only. An empty
            // type, or a text message, gets text_msg_menu. Everything else gets text_msg_menu_2.
            String[] menuStrings = getResources().getStringArray(R.array.text_msg_menu_2);
            if ("dynamic".equals(vibeMessage.getMessage().getMessageType())
                    || vibeMessage.getMessage().getFileType() == IXMPPMessage.ContentType.VOICE) {
                menuStrings = null;
            } else if (TextUtils.isEmpty(vibeMessage.getMessage().getMessageType())
                    || (vibeMessage.getMessage().getFileType() == IXMPPMessage.ContentType.MESSAGE
                    && "text".equals(vibeMessage.getMessage().getMessageType()))) {
                menuStrings = getResources().getStringArray(R.array.text_msg_menu);
            }
            showMessageMenu(menuStrings, vibeMessage);
        }

        @Override
        public void onSelectionChanged(List<XMPPMessageWapper> selectedItems) {
            updateForwardCount(selectedItems.size());
        }
    };

    /**
     * Called from a background thread in onBackPressed. It is skipped without a peer or when
     * logged out. The trimmed text is saved, including an empty string.
     */
    private void saveDraft() {
        if (!TextUtils.isEmpty(peerId) && Session.isLoggedIn(account)) {
            ChatMessageStore.saveDraft(this, currentUser.getUserId(), peerId, isGroup,
                    messageEdit.getText().toString().trim());
        }
    }

    /**
     * The title prefers the remark, then the alias, then the user name. Only the remark and alias
     * replace peerName. A relation of 0 hides the title bar layout.
     */
    private void showContactInfo(final ContactUser user) {
        if (!TextUtils.isEmpty(user.getUser().getRemark())) {
            peerName = user.getUser().getRemark();
            titleView.setText(peerName);
        } else if (!TextUtils.isEmpty(user.getUserAlias())) {
            peerName = user.getUserAlias();
            titleView.setText(peerName);
        } else {
            titleView.setText(user.getUserName());
        }

        if (user.getRelation() == 0) {
            titleBarController.hideLayout();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (functionPanel == null ||
                !functionPanel.handlePermissionResult(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Package-private accessors for values that loadPeerInfo resets and LoadDataTask fills. Each
     * is null until that data arrives.
     */
    UserInfo getUserInfo() {
        return peerUserInfo;
    }

    CircleInfo getCircleInfo() {
        return circleInfo;
    }

    Map<String, CircleMember> getCircleMembers() {
        return circleMembers;
    }

    /**
     * Set by the text watcher and read by onClick's btn_send case.
     */
    private boolean hasInputText = false;

    /**
     * Clears the peer details, fills peerUserInfo from the contact cache for one-to-one chats, and
     * starts LoadDataTask. The cache lookup and the task read the peerId and isGroup fields.
     */
    public void loadPeerInfo(String id, boolean isGroup) {
        // 设置为空
        peerUserInfo = null;
        circleInfo = null;
        circleMembers = null;

        // 缓存查找，用于快速显示信息
        if (!isGroup) {
            ContactUser cachedUser = UserCache.getCachedContact(account, peerId);
            if (cachedUser != null && cachedUser.getUser() instanceof UserInfo) {
                peerUserInfo = (UserInfo) cachedUser.getUser();
                messageAdapter.notifyDataSetChanged();
            }
        }

        new LoadDataTask().execute();
    }

    //异步加载数据
    private class LoadDataTask extends AsyncTask<Void, Object, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            // Circle path: local circle, then local members, then synced circle info, then the
            // server member page, and finally a contact merge.
            if (isGroup) {
                final String accountId = Session.getUserId(account);
                CircleInfo circleInfo = CircleDao.findCircleById(ChatActivity.this, accountId, peerId);
                if (circleInfo != null) {
                    publishProgress(circleInfo);
                }
                List<CircleMember> circleMembers = CircleMemberDao.queryMembers(
                        ChatActivity.this, accountId, peerId);
                if (circleMembers != null) {
                    Map<String, CircleMember> circleMemberMap = new HashMap<String, CircleMember>();
                    for (CircleMember circleMember : circleMembers) {
                        circleMemberMap.put(circleMember.getMemberId(), circleMember);
                    }
                    publishProgress(circleMemberMap);
                }

                final CircleInfo syncedInfo = CircleActions.getCircleInfo(ChatActivity.this, accountId, peerId);
                if (syncedInfo != null) {
                    publishProgress(syncedInfo);
                }
                // 查询圈子成员
                int pageSize = 20;
                if (syncedInfo != null) {
                    pageSize = syncedInfo.getMemberCount() > 50 ? syncedInfo.getMemberCount() : 50;
                }

                //同步圈子成员
                ApiResult result = CircleApi.getCircleMembers(ChatActivity.this, peerId, 1, pageSize);
                if (result != null && result.isSuccess()) {
                    CircleMemberPageListEntry entry = (CircleMemberPageListEntry) result.getData();
                    Map<String, CircleMember> members = new HashMap<String, CircleMember>();
                    final List<CircleMember> memberList = entry.getMembers();
                    if (memberList != null) {
                        for (CircleMember circleMember : entry.getMembers()) {
                            members.put(circleMember.getMemberId(), circleMember);
                        }
                        publishProgress(members);
                        // Fetched members are written to the database only when the current
                        // account is a member of the circle.
                        if (syncedInfo != null && CircleMemberUtils.isCircleMember(accountId, syncedInfo, entry.getMembers())) {
                            ThreadPools.execute(new Runnable() {
                                @Override
                                public void run() {
                                    CircleMemberDao.syncMembers(ChatActivity.this, accountId, peerId, memberList);
                                }
                            });
                        }
                    }
                } else if (syncedInfo != null && syncedInfo.getMembers() != null) {
                    Map<String, CircleMember> members = new HashMap<String, CircleMember>();
                    for (CircleMember circleMember : syncedInfo.getMembers()) {
                        members.put(circleMember.getMemberId(), circleMember);
                    }
                    publishProgress(members);
                }

                ContactSyncer.mergeContacts(ChatActivity.this, account, null);//同步联系人
            } else {
                // One-to-one path: cache first, then the database, then the server.
                ContactUser contactUser = UserCache.getContact(ChatActivity.this, account, peerId);
                if (contactUser != null) {
                    /**已经缓存*/
                    publishProgress(contactUser);
                }
                if (contactUser == null) {
                    // 从本地数据库查询
                    contactUser = UserContactDao
                            .findUserById(ChatActivity.this, currentUser.getUserId(), peerId);
                    if (contactUser != null) {
                        publishProgress(contactUser);
                    }
                }

                ApiResult result = AccountApi.getUserInfo(ChatActivity.this, currentUser.getUserId(), peerId);//这里还是要取
                if (result != null && result.isSuccess()) {
                    final UserInfo userInfo = (UserInfo) result.getData();
                    // The server copy keeps the known relation, or gets relation 1 when no contact
                    // was found. It is stored, cached and published.
                    ContactUser syncedUser = new ContactUser(userInfo);
                    if (contactUser != null) {
                        syncedUser.setRelation(contactUser.getRelation());
                    } else {
                        syncedUser.setRelation(1);
                    }
                    UserContactDao.upsertUser(ChatActivity.this, currentUser.getUserId(), syncedUser);
                    UserCache.cacheContact(ChatActivity.this, account, syncedUser);
                    contactUser = syncedUser;
                    publishProgress(contactUser);
                }


                // A pending request is published as "SETUP" with its array: index 0 is the request
                // text, and index 1 is the name, replaced by the remark or alias. Without one,
                // relation 1 publishes "SETUP" alone, which shows the layout.
                String[] verifyInfos = ChatMessageStore.getPendingRequest(ChatActivity.this, currentUser.getUserId(), peerId);
                if (verifyInfos != null) {
                    if (contactUser != null) {
                        if (!TextUtils.isEmpty(contactUser.getUser().getRemark())) {
                            verifyInfos[1] = contactUser.getUser().getRemark();
                        } else if (!TextUtils.isEmpty(contactUser.getUserAlias())) {
                            verifyInfos[1] = contactUser.getUserAlias();
                        }
                    }
                    publishProgress("SETUP", verifyInfos);
                } else {
                    if (contactUser != null
                            && contactUser.getRelation() == 1) {
                        publishProgress("SETUP");
                    }
                }
            }
            return null;
        }

        /**
         * Runs on the main thread and reads isGroup as it is at delivery time. String markers are
         * matched after the list refresh. Notify failures are only printed.
         */
        @Override
        protected void onProgressUpdate(Object... values) {
            Object firstV = values[0];
            if (isGroup) {
                if (firstV instanceof CircleInfo) {
                    CircleInfo info = (CircleInfo) firstV;
                    circleInfo = info;
                    groupNameView.setText(info.getName());
                } else if (firstV instanceof Map) {
                    circleMembers = (Map<String, CircleMember>) firstV;
                }
                try {
                    messageAdapter.notifyDataSetChanged();
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            } else {
                if (firstV instanceof ContactUser) {
                    ContactUser contactUser = (ContactUser) firstV;
                    showContactInfo(contactUser);
                    if (contactUser.getUser() instanceof UserInfo) {
                        peerUserInfo = (UserInfo) contactUser.getUser();
                    }
                } else if (firstV instanceof UserInfo) {
                    peerUserInfo = (UserInfo) firstV;
                }
                try {
                    messageAdapter.notifyDataSetChanged();
                } catch (Throwable e) {
                    e.printStackTrace();

                }
                if ("HIDE".equals(firstV)) {
                    titleBarController.hideLayout();
                } else if ("SETUP".equals(firstV)) {
                    if (values.length > 1) {
                        String[] verificationInfos = (String[]) values[1];
                        titleBarController.showRequestState(verificationInfos[1], verificationInfos[0]);
                    } else {
                        titleBarController.showLayout();
                    }
                }
            }
        }
    }

    /**
     * A CircleLeaveEvent for this circle updates the name only if circle info was already loaded
     * and the event carries info (a deletion posts none), then reloads. A StringPairEvent whose
     * first value is this peer refreshes the title; in a group it refreshes the list when that id
     * is a known member.
     */
    @Override
    public void onEventMainThread(AppEvent event) {
        if (event instanceof AppEvent.CircleLeaveEvent) {
            AppEvent.CircleLeaveEvent circleEvent = (AppEvent.CircleLeaveEvent) event;
            if (isGroup && circleEvent.getCircleId().equals(peerId)) {
                if (circleInfo != null && circleEvent.getCircleInfo() != null) {
                    circleInfo = circleEvent.getCircleInfo();
                    groupNameView.setText(circleEvent.getCircleInfo().getName());
                }
                new LoadDataTask().execute();  //刷新圈子数据
            }
        } else if (event instanceof AppEvent.StringPairEvent) {
            AppEvent.StringPairEvent stringEvent = (AppEvent.StringPairEvent) event;
            if (!isGroup) {
                if (stringEvent.getFirst().equals(peerId)) {
                    // The title changes only when the cache returns a non-empty display name.
                    String remarkName = UserCache.getDisplayName(ChatActivity.this, account,
                            peerId);
                    if (!TextUtils.isEmpty(remarkName)) {
                        peerName = remarkName;
                        titleView.setText(peerName);
                    }
                }
            } else {
                Map<String, CircleMember> members = getCircleMembers();
                if (members != null && members.containsKey(stringEvent.getFirst())) {
                    CircleMember member = members.get(stringEvent.getFirst());
                    messageAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
