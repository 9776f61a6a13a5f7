/*
 * Turns incoming XMPP messages into one merged status-bar notification for the core service, plus
 * separate sound and vibration alerts. onMessage filters group messages by their circle's
 * notification flags, looking the circle up on a pool thread when it is not cached. enqueue then
 * folds the message into the single shared NotificationState under its lock and posts a show
 * message to the Handler. That handler snapshots the state and calls showNotification, which posts
 * one notification whose tap opens the screen for the merged type. scheduleAlert coalesces sound
 * and vibration, and cancelNotification or an exit event clears the state and any queued show.
 */
package com.zebra.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import cc.velroro.im.xmpp.IXMPPMessage;

import com.zebra.android.bo.CircleInfo;
import com.zebra.android.bo.CircleMember;
import com.zebra.android.bo.ContactUser;
import com.zebra.android.circle.CircleNotificationActivity;
import com.zebra.android.data.ContactRepository;
import com.zebra.android.data.user.CircleDao;
import com.zebra.android.data.user.CircleMemberDao;
import com.zebra.android.integral.UserCouponActivity;
import com.zebra.android.match.MatchNotificationActivity;
import com.zebra.android.movement.MovementNotificationActivity;
import com.zebra.android.ui.ZebraActivity;
import com.zebra.android.util.SystemAccountUtils;
import com.zebra.android.xmpp.ChatActivity;
import com.zebra.android.xmpp.ExpressionUtil;
import com.zebra.android.xmpp.NotificationActivityBase;
import com.zebra.android.xmpp.XmppMessageHelper;
import com.zebra.paoyou.R;

import app.data.session.AppEvent;
import app.data.session.CircleActions;
import app.data.session.EventPoster;
import app.data.session.EventSubscriber;
import app.data.session.Session;
import app.settings.SettingsApi;

import app.concurrent.ThreadPools;

import hk.taldazo.common.log.LogUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The notification facility of ZebraCoreService.
 */
public class NotificationHelper implements EventSubscriber {
  
  /**
   * Log tag used by the handler when it traces each message it handles.
   */
  private static final String TAG = "ZebraNotificationHelper";

  /**
   * Owning service, used as the Context for system services, strings, intents and the pending
   * intent.
   */
  private final ZebraCoreService service;
  /**
   * Supplies the logged-in user id (no id means no notification) and the sound and vibrate
   * preferences.
   */
  private final SettingsApi settings;
  /**
   * The one merged notification shared by caller threads, the pool thread and the handler; every
   * read and write of it synchronizes on this object.
   */
  private final NotificationState state = new NotificationState();
  private NotificationManager notificationManager;
  /**
   * Created in the constructor with no Looper argument, so its messages run on the looper of the
   * thread that built this helper.
   */
  private NotificationHandler handler;
  private AudioManager audioManager;
  /**
   * Created lazily on the first sound, then reused for every later one.
   */
  private MediaPlayer player;
  private Vibrator vibrator;

  /**
   * Registers with EventPoster so exit events reach onEventMainThread; unregister() must be called
   * to remove this subscription.
   */
  public NotificationHelper(ZebraCoreService service, SettingsApi account) {
    this.service = service;
    this.settings = account;
    handler = new NotificationHandler(this.service, this);
    notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    EventPoster.getInstance().register(this);
  }
  
  public void unregister() {
    EventPoster.getInstance().unregister(this);
  }
  
  /**
   * Returns without posting anything when no user is logged in. Main, battle, activity, circle and
   * level types each open their own screen; every other type (chat, group chat, verify) falls
   * through to ChatActivity, keyed by state.userId.
   */
  private void showNotification(NotificationState state) {
    if (Session.getUserId(settings) != null) {
      Intent intent = null;
      // TYPE_MAIN is the type updateState sets once messages of different kinds have been merged,
      // so the tap goes to the main screen.
      if (state.type == NotificationState.TYPE_MAIN) {
        intent = new Intent(service, ZebraActivity.class);
        intent.putExtra("cloudconstant_data", true);
      } else if (state.type == NotificationState.TYPE_BATTLE) {
        intent = new Intent(service, MatchNotificationActivity.class);
      } else if (state.type == NotificationState.TYPE_ACTIVITY) {
        intent = new Intent(service, MovementNotificationActivity.class);
      } else if (state.type == NotificationState.TYPE_CIRCLE) {
        intent = new Intent(service, CircleNotificationActivity.class);
      } else if (state.type == NotificationState.TYPE_LEVEL) {
        intent = new Intent(service, UserCouponActivity.class);
      } else {
        intent = new Intent(service, ChatActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("cloudconstant_name", state.userName);
        if (state.type == NotificationState.TYPE_GROUP_CHAT) {
          intent.putExtra("group_chat", true);
          intent.putExtra("initData", true);
          // For group chat, userId holds the group id stored by updateState, so both the number
          // and id extras carry the circle's id.
          intent.putExtra("cloudconstant_number", state.userId);
          intent.putExtra("cloudconstant_id", state.userId);
        } else {
          intent.putExtra("cloudconstant_name", state.userName);
          intent.putExtra("cloudconstant_number", state.userId);
          intent.putExtra("cloudconstant_id", state.userId);
          intent.putExtra("cloudconstant_userid", state.userId);
          
          // chat
          intent.putExtra("initData", true);
          intent.putExtra("group_chat", false);
        }
      }
      intent.putExtra("cloudconstant_from_notification", true);

      // NEW_TASK is needed because the activity is started from a Service context rather than from
      // an Activity.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      
      
      NotificationCompat.Builder builder = new NotificationCompat.Builder(service);
      // The request code is fixed, and FLAG_CANCEL_CURRENT cancels the previous pending intent for
      // it, so only the newest intent and extras stay live.
      PendingIntent pendingIntent = PendingIntent.getActivity(
          service, 10055556, intent, PendingIntent.FLAG_CANCEL_CURRENT);
      builder
          .setContentTitle(state.title)
          .setContentIntent(pendingIntent)
          .setContentText(state.text)
          .setWhen(System.currentTimeMillis())
          .setAutoCancel(true);
      // Lollipop and later get a separate small icon plus a tint color; older releases use the
      // original icon.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        builder.setSmallIcon(R.drawable.icon_logo_notify2);
        builder.setColor(service.getResources().getColor(R.color.notification_green));
      } else {
        builder.setSmallIcon(R.drawable.icon_logo_notify);
      }
      // Lights are always requested. Sound needs the setting and a normal ringer. Vibration needs
      // the setting and a vibrate or normal ringer. Example: both settings on with the ringer in
      // vibrate mode gives LIGHTS|VIBRATE, and silent mode gives lights only.
      int defaultFlag = Notification.DEFAULT_LIGHTS;
      if (settings.isSoundAlert() && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
        defaultFlag |= Notification.DEFAULT_SOUND;
      }
      if (settings.isVibrateAlert() && (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE 
          || audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)) {
        defaultFlag |= Notification.DEFAULT_VIBRATE;
      }
      builder.setDefaults(defaultFlag);
      Notification n = builder.build();
      // The fixed id makes each call replace the single notification instead of stacking new ones.
      this.notificationManager.notify(1001, n);
    }
  }

  
  /**
   * Resets the merged state so the next message starts again at a count of one, and drops any
   * queued show so stale content is not posted.
   */
  public void cancelNotification() {
    synchronized(state) {
      state.reset();
    }
    this.handler.removeMessages(NotificationHandler.WHAT_SHOW);
  }
  
  /**
   * At most one alert is queued at a time, so alert requests arriving within the 500 ms window
   * collapse into a single sound and vibration.
   */
  public void scheduleAlert() {
    if (!handler.hasMessages(NotificationHandler.WHAT_ALERT)) {
      handler.sendEmptyMessageDelayed(NotificationHandler.WHAT_ALERT, 500);
    }
  }
  
  /**
   * Only group messages that carry a group id are checked against their circle. If the circle is
   * not found locally, the message is resolved asynchronously and this call ends. A circle whose
   * notification flag is not 1 suppresses the message, and so does a dynamic message when the
   * dynamic flag is not 1. All other messages go on with a null circle.
   */
  public void onMessage(IXMPPMessage message) {
    CircleInfo circle = null;
    if ((message.getType() == IXMPPMessage.MessageType.GROUPRECV) && message.getGroupId() != null) {
      circle = ContactRepository.getCircle(service, settings, message.getGroupId());
      if (circle == null) {
        // 找不到圈子时，异步查询圈子后再处理该条消息
        resolveCircleThenNotify(message);
        return;
      } else {
        if (circle.getNotificationFlag() != 1 ||
            ("dynamic".equals(message.getMessageType()) && circle.getDynamicFlag() != 1)) {
          // 该条消息不显示通知
          return;
        }
      }
    }
    
    enqueue(message, circle);
  }

  /**
   * With no show queued, the show runs at once. With one already pending, a second is added 1000
   * ms later, so anything merged after the first snapshot is still posted.
   */
  private void enqueue(IXMPPMessage message, CircleInfo circle) {
    // updateState returns false only for a group chat whose circle is null; such messages queue
    // nothing.
    if (updateState(Session.getUserId(settings), message, circle)) {
      if (handler.hasMessages(NotificationHandler.WHAT_SHOW)) {
        handler.sendEmptyMessageDelayed(NotificationHandler.WHAT_SHOW, 1000);
      } else {
        handler.sendEmptyMessage(NotificationHandler.WHAT_SHOW);
      }
    }
  }

  private synchronized void playSound() {
    try {
      if (player == null) {
        String soundPath = Settings.System.DEFAULT_NOTIFICATION_URI.toString();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_RING);
        try {
          if (soundPath.startsWith("content://")) {
            player.setDataSource(service, Uri.parse(soundPath));
          } else {
            FileInputStream fis = new FileInputStream(soundPath);
            player.setDataSource(fis.getFD());
            // MediaPlayer keeps its own reference to the data, so the stream can be closed as soon
            // as setDataSource returns.
            fis.close();
          }
        } catch (IOException e) {
          e.printStackTrace();
        }
        player.prepare();
        player.setLooping(false);
      }
      
      player.start();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  private synchronized void vibrate() {
    if (vibrator == null) {
      vibrator = (Vibrator) service.getSystemService(Context.VIBRATOR_SERVICE);
    }
    // Pattern: no delay, vibrate 500 ms, then pause 500 ms; a repeat index of -1 plays it once.
    long[] pattern = { 0, 500, 500 };
    vibrator.vibrate(pattern, -1);
  }

  /**
   * An exit event clears the pending notification state and any queued show.
   */
  @Override
  public void onEventMainThread(AppEvent event) {
    if (event instanceof AppEvent.ExitEvent) {
      cancelNotification();
    }
  }
  
  /**
   * Returns false when the message belongs to what the user is already looking at. For chat, group
   * chat and verify, that means the open ChatActivity. For circle, activity and battle, it means
   * the matching notification list screen. Level messages always return true.
   */
  public boolean shouldNotify(IXMPPMessage message) {
    // 是否会和正在显示的聊天信息重复？
    // 是否是聊天界面的聊天信息？是则不显示"通知"
    // 是否是活动消息？是否显示了活动消息列表？是则不显示"通知"
    // 是否是擂台消息？是否显示了擂台消息列表？是则不显示"通知"
    int messageType = this.messageKind(message);

    // 是否是聊天界面的聊天信息？
    if (messageType == NotificationState.TYPE_CHAT ||
        messageType == NotificationState.TYPE_GROUP_CHAT ||
        messageType == NotificationState.TYPE_VERIFY) { // 是否和正在显示的聊天重复？
      // Both the active and the started ChatActivity must exist. The active one's tag is compared
      // with the group id when present, otherwise with the sender id.
      if (ChatActivity.getActiveInstance() != null && ChatActivity.getStartedInstance() != null) {
        String currentUserId = message.getGroupId();
        String messageFromId = ChatActivity.getActiveInstance().getTag();
        if (currentUserId != null) {
          if (currentUserId.equals(messageFromId)) {
            return false;
          }
        } else {
          String senderId = message.getSender();
          if (senderId.equals(messageFromId)) {
            return false;
          }
        }
      }
    } else if (messageType == NotificationState.TYPE_CIRCLE || 
        messageType == NotificationState.TYPE_ACTIVITY ||
        messageType == NotificationState.TYPE_BATTLE) { // 圈子信息 / 活动信息 和 擂台信息
      NotificationActivityBase activity = NotificationActivityBase.getCurrent();
      if (activity != null) {
        if (messageType == NotificationState.TYPE_CIRCLE) {
          if ((activity instanceof CircleNotificationActivity)) {
            return false;
          }
        } else if (messageType == NotificationState.TYPE_ACTIVITY) {
          if ((activity instanceof MovementNotificationActivity)) {
            return false;
          }
        } else if (messageType == NotificationState.TYPE_BATTLE) {
          if (activity instanceof MatchNotificationActivity) {
            return false;
          }
        }
      }
    }
    return true;
  }

  /**
   * Accumulated content of the single notification: its type, title, text and message count, plus
   * the distinct senders or circles merged so far.
   */
  static final class NotificationState {
    
    // 消息的类型
    public static final int TYPE_MAIN = 1;
    public static final int TYPE_CHAT = 2;
    public static final int TYPE_GROUP_CHAT = 3;
    public static final int TYPE_CIRCLE = 4;
    public static final int TYPE_ACTIVITY = 5;
    public static final int TYPE_BATTLE = 6;
    public static final int TYPE_VERIFY = 7;
    public static final int TYPE_LEVEL = 8;

    /**
     * A value of 0 after reset marks an empty state; the TYPE_ constants above are the only values
     * updateState assigns.
     */
    private int type;
    String title;
    String text;
    /**
     * Number of messages merged; 0 means nothing is pending, and snapshotState then returns null.
     */
    int count;

    /**
     * Sender id for chat, verify and level; group id for group chat; null once mixed types
     * collapse to TYPE_MAIN.
     */
    String userId;
    String userName;
    IXMPPMessage lastMessage;

    // senders or circles counted in this notification
    final List<String> senders = new ArrayList<String>();
    
    /**
     * Copies the fields showNotification reads. The copy shares the same lastMessage reference and
     * starts with an empty senders list.
     */
    public NotificationState copy() {
      NotificationState ins = new NotificationState();
      ins.type = this.type;
      ins.title = this.title;
      ins.text = this.text;
      ins.count = this.count;
      ins.userId = this.userId;
      ins.userName = this.userName;
      ins.lastMessage = this.lastMessage;
      return ins;
    }
    
    /**
     * Setting count back to 0 makes the next updateState call take its first-message branch.
     */
    void reset() {
      type = 0;
      title = null;
      count = 0;
      text = null;
      userId = null;
      userName = null;
      senders.clear();
    }
  }
  
  /**
   * Copies under the lock so the handler works with consistent values while other threads keep
   * merging. Returns null when nothing has been merged.
   */
  private NotificationState snapshotState() {
    synchronized(state) {
      NotificationState copy = null;
      if (state.count > 0) {
        copy = state.copy();
      }
      return copy;
    }
  }
  
  /**
   * System accounts show the team name. Otherwise the contact's display name is used if the
   * contact is known, falling back to the name carried by the message.
   */
  private String resolveSenderName(String senderId, String senderName) {
    String name = senderName;
    if (SystemAccountUtils.isSystemAccount(service, senderId)) {
      name = service.getString(R.string.zebra_team);
    } else {
      ContactUser contact = ContactRepository.getContact(service, settings, senderId);
      if (contact != null) {
        name = contact.getDisplayName();
      }
    }
    return name;
  }

  /**
   * Order of preference: team name for system accounts, then the member's non-empty circle
   * nickname, then the contact's user name, then the contact's display name, then the member name,
   * and finally the message's own sender name.
   */
  private String resolveMemberName(String userId, String circleId, String senderId, String senderName) {
    String name = senderName;
    if (SystemAccountUtils.isSystemAccount(this.service, senderId)) {
      name = this.service.getString(R.string.zebra_team);
    } else {
      CircleMember member = CircleMemberDao.queryMember(this.service, userId, circleId, senderId);
      if (member != null && !TextUtils.isEmpty(member.getMemberNickname())) {
        name = member.getMemberNickname();
      } else {
        ContactUser contact = ContactRepository.getContact(this.service, this.settings, senderId);
        if (contact != null) {
          if (!TextUtils.isEmpty(contact.getUser().getUserName())) {
            name = contact.getUser().getUserName();
          } else {
            name = contact.getDisplayName();
          }
        } else if (member != null) {
          name = member.getMemberName();
        }
      }
    }
    return name;
  }
  
  /**
   * File type is checked first (voice, then photo), then the message-type strings; plain bodies
   * that contain a numeric emoji code are replaced by the expression label.
   */
  private String messagePreview(IXMPPMessage message) {
    if (message.getFileType() == IXMPPMessage.ContentType.VOICE) {
      return service.getString(R.string.im_voice);
    } else if (message.getFileType() == IXMPPMessage.ContentType.PHOTO) {
      return service.getString(R.string.im_image);
    } else if ("location".equals(message.getMessageType())) {
      return service.getString(R.string.im_location);
    } else if ("level".equals(message.getMessageType())) {
      return XmppMessageHelper.buildMovementTicketTip(
          service, message.getBody());
    } else if ("activityShare".equals(message.getMessageType())) {
      return service.getString(R.string.im_movement);
    } else if ("articleShare".equals(message.getMessageType())) {
      return service.getString(R.string.im_paper);
    } else {
      boolean emoji = ExpressionUtil.containsNumericCode(message.getBody());
      if (emoji) {
        return service.getString(R.string.im_expression);
      } else {
        return message.getBody();
      }
    }
  }
  
  /**
   * Verify messages whose content starts with "#Circle" count as circle notifications. For other
   * messages, the activity, battle and level type strings are checked before the group check, so a
   * group message of type "level" is classed as level.
   */
  private int messageKind(IXMPPMessage message) {
    if (message.getType() == IXMPPMessage.MessageType.VERIFY) {
      if (message.getContent() != null &&
          message.getContent().startsWith("#Circle")) {
        return NotificationState.TYPE_CIRCLE;
      } else {
        return NotificationState.TYPE_VERIFY;
      }
    } else {
      if ("activity".equals(message.getMessageType())) {
        return NotificationState.TYPE_ACTIVITY;
      } else if ("battle".equals(message.getMessageType())) {
        return NotificationState.TYPE_BATTLE;
      } else if ("level".equals(message.getMessageType())) {
        return NotificationState.TYPE_LEVEL;
      } else if (message.getType() == IXMPPMessage.MessageType.GROUPRECV) {
        return NotificationState.TYPE_GROUP_CHAT;
      } else {
        return NotificationState.TYPE_CHAT;
      }
    }
  }
  
  /**
   * Merges one message into the shared state. The first message (count 0) sets the type, title and
   * text. A later message of the same type bumps the count and rewrites the texts, and a different
   * type collapses everything into TYPE_MAIN. Returns true unless a group chat arrives without its
   * circle.
   */
  private boolean updateState(String userId, IXMPPMessage message, CircleInfo circle) {
    synchronized(state) {
      int type = this.messageKind(message);
      // 无法识别过滤消息所属的圈子
      if (type == NotificationState.TYPE_GROUP_CHAT) {
        if (circle == null) {
          return false;
        }
      }
      state.lastMessage = message;
      if (state.count == 0) {
        state.type = type;
        if (type == NotificationState.TYPE_ACTIVITY) {
          JSONObject json = null;
          try {
            // A parse failure is logged, json stays null, and the generic activity text below is
            // used.
            json = new JSONObject(message.getContent());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          state.title = service.getString(R.string.activity_message);
          state.count = 1;
          if (json != null && json.has("tips")) {
            state.text = json.optString("tips");
          } else {
            state.text = service.getString(R.string.im_activity_message_received);
          }
        } else if (type == NotificationState.TYPE_BATTLE) {
          state.title = service.getString(R.string.match_message);
          state.count = 1;
          String tipText = XmppMessageHelper.buildTipMessage(
              service, message.getTitle(), message.getContent());
          if (tipText != null) {
            state.text = tipText;
          } else {
            state.text = service.getString(R.string.im_battle_message_received);
          }
        } else if (type == NotificationState.TYPE_LEVEL) {
          String senderName = resolveSenderName(message.getSender(), message.getSenderName());

          state.title = service.getString(
              R.string.im_message_notify, senderName, 1);
          state.text = messagePreview(message);
          state.userId = message.getSender();
          state.userName = senderName;
          state.senders.add(message.getSender());
        } else if (type == NotificationState.TYPE_CIRCLE) {
          state.title = service.getString(R.string.circle_message_notify);
          String content = message.getContent();
          String senderName = message.getSenderName();
          // content cannot be null here, because messageKind returns TYPE_CIRCLE only for content
          // starting with "#Circle".
          if (content.startsWith("#CircleRequest#")) {
            state.text = senderName + " " + service.getString(R.string.circle_notify_request_tip);
          } else if (content.startsWith("#CircleAccepted#")) {
            // When the parsed notice has more than five fields, its fifth field replaces the
            // sender name shown.
            String a[] = XmppMessageHelper.parseCircleNotify(content);
            if (a != null && a.length > 5) {
              senderName = a[4];
            }
            state.text = senderName + " " + service.getString(R.string.already_agree);
          }
        } else if (type == NotificationState.TYPE_CHAT || type == NotificationState.TYPE_VERIFY) {
          String senderName = resolveSenderName(message.getSender(), message.getSenderName());
          
          state.title = service.getString(R.string.im_message_notify, senderName, 1);
          if (type == NotificationState.TYPE_VERIFY) {
            // The verify text uses the raw name from the message, while the title uses the
            // resolved name.
            state.text = service.getString(
                R.string.im_verify, message.getSenderName());
          } else {
            state.text = messagePreview(message);
          }
          state.userId = message.getSender();
          state.userName = senderName;
          state.senders.add(message.getSender());
        } else if (type == NotificationState.TYPE_GROUP_CHAT) {
          state.title = message.getReceiverName();
          if (message.getContent() != null
              && message.getContent().startsWith("#NotifyCircle")) {
            state.text = service.getString(R.string.circle_message_notify);
          } else if ("dynamic".equals(message.getMessageType())) {
            state.text = service.getString(R.string.im_dynamic);
          } else {
            String senderName = 
                resolveMemberName(userId, message.getGroupId(), message.getSender(), message.getSenderName());
            state.text = senderName + ":" + messagePreview(message);
          }
          // The group id is stored as userId and recorded in senders, so merging and the tap
          // intent work per circle.
          state.userId = message.getGroupId();
          state.userName = message.getReceiverName();
          state.senders.add(message.getGroupId());
        }
        state.count = 1;
      } else {
        // messageKind never returns TYPE_MAIN, so once this branch runs, every later message lands
        // here and only increments the count. Example: a chat then a battle message gives type
        // MAIN with count 2, and a third message of any kind gives count 3.
        if (state.type != type) {
          // multiple type
          state.type = NotificationState.TYPE_MAIN;
          state.count ++;
          state.title = service.getString(R.string.app_name);
          state.text = service.getString(R.string.im_message_notify4, state.count);
          state.senders.clear();
          state.userId = null;
          state.userName = null;
        } else if (type == NotificationState.TYPE_VERIFY) {
          state.count ++;

          // The sender's name stays in the title only while one sender has been seen; a second
          // sender switches the title to the count-only form.
          if (state.senders.size() == 1 && state.senders.contains(message.getSender())) {
            state.title = service.getString(R.string.im_message_notify, state.userName, state.count);
          } else {
            state.title = service.getString(R.string.im_message_notify2, state.count);
            if (!state.senders.contains(message.getSender())) {
              state.senders.add(message.getSender());
            }
          }
        } else if (type == NotificationState.TYPE_ACTIVITY) {
          state.count ++;
          state.text = service.getString(R.string.im_activity_message_received2, 
              state.count);
        } else if (type == NotificationState.TYPE_BATTLE) {
          state.count ++;
          state.text = service.getString(R.string.im_battle_message_received2, 
              state.count);
        } else if (type == NotificationState.TYPE_LEVEL) {
          state.count ++;
          String senderName = resolveSenderName(message.getSender(), message.getSenderName());
          state.title = service.getString(R.string.im_message_notify, senderName, state.count);
          state.text = messagePreview(message);
        } else if (type == NotificationState.TYPE_CIRCLE) {
          state.count ++;
          state.text = service.getString(R.string.im_circle_message_received, 
              state.count);
        } else if (type == NotificationState.TYPE_CHAT) {
          state.count ++;

          // Example: messages from A, A, then B. The second A gives a title with A's name, count
          // 2, and A's preview. Then B makes the title the app name, sets senders to [A, B], and
          // the text reports 2 senders and 3 messages. Later messages from A keep that
          // multi-sender form.
          if (state.senders.size() == 1 && state.senders.contains(message.getSender())) {
            state.title = service.getString(R.string.im_message_notify, state.userName, state.count);
            state.text = messagePreview(message);
          } else {
            state.title = service.getString(R.string.app_name);
            if (!state.senders.contains(message.getSender())) {
              state.senders.add(message.getSender());
            }
            state.text = service.getString(R.string.im_message_notify3, 
                    state.senders.size(), state.count);
          }
        } else if (type == NotificationState.TYPE_GROUP_CHAT) {
          // The text always becomes a message count. The title stays the circle's name while only
          // one group has been seen, and becomes the app name once a second group appears.
          state.count ++;
          state.text = service.getString(R.string.circle_message_notify2, state.count);
          
          if (state.senders.size() == 1 && state.senders.contains(message.getGroupId())) {
          } else {
            state.title = service.getString(R.string.app_name);
            if (!state.senders.contains(message.getGroupId())) {
              state.senders.add(message.getGroupId());
            }
          }
        }
      }

      // 可以显示通知栏消息
      return true;
    }
  }

  /**
   * Checks the local circle table first, and fetches through CircleActions if the circle is
   * missing or not flagged. It applies the same notification and dynamic flag checks as onMessage
   * before enqueueing from the pool thread; nothing is shown if the circle is still not found.
   */
  private void resolveCircleThenNotify(final IXMPPMessage message) {
    ThreadPools.execute(new Runnable() {
      @Override
      public void run() {
        String userId = Session.getUserId(settings);
        CircleInfo circle = CircleDao.findCircleById(
            service, userId, message.getGroupId());
        if (circle == null || !circle.isFlagged()) {
          circle = CircleActions.getCircleInfo(service,
              userId, message.getGroupId());
        }
        if (circle != null) {
          if (circle.getNotificationFlag() == 1 && 
              (circle.getDynamicFlag() == 1 || !"dynamic".equals(message.getMessageType()))) {
            enqueue(message, circle);
          }
        }
      }
    });
  }
  
  
  /**
   * Holds the service weakly, so once the service is collected, every queued message is ignored.
   */
  private static class NotificationHandler extends Handler {
    private static final int WHAT_SHOW = 4;
    private static final int WHAT_ALERT = 3;

    private final WeakReference<ZebraCoreService> serviceRef;
    private final NotificationHelper owner;

    private NotificationHandler(ZebraCoreService service, NotificationHelper owner) {
      this.serviceRef = new WeakReference<ZebraCoreService>(service);
      this.owner = owner;
    }

    public void cancelShow() {
      this.removeMessages(WHAT_SHOW);
    }

    /**
     * Returns without action when the service is gone or no user is logged in. A show message
     * posts the current snapshot. An alert message applies the same ringer and preference rules as
     * the notification defaults, read here from service.account.
     */
    @Override
    public void handleMessage(Message msg) {
      ZebraCoreService service = this.serviceRef.get();
      LogUtil.d(TAG, "XMPPTimerHandler#handleMessage#service=" + service + ";what=" + msg.what 
          + ";service=" + service);
      if (service != null) {
        if (Session.getUserId(service.account) == null) {
          // 没有登录，直接返回
          return;
        }
      } else {
        // 服务 Destroy 了，直接返回
        return;
      }

      if (msg.what == WHAT_SHOW) {
        NotificationState state = this.owner.snapshotState();
        if (state != null) {
          this.owner.showNotification(state);
        }
      } else if (msg.what == WHAT_ALERT) {
        if (service.account.isSoundAlert() && 
            this.owner.audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
          this.owner.playSound();
        }
        if (service.account.isVibrateAlert() && 
            (this.owner.audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE ||
             this.owner.audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)) {
          this.owner.vibrate();
        }
      }
    }
  }
}
