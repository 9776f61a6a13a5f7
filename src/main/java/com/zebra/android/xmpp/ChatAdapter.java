/*
 * Adapts the activity's message list to a ListView of chat rows. refreshItems copies the shared
 * messages list into a private items list and drops ticks on lines that are gone, and every
 * notifyDataSetChanged goes through it, so rows change only when the adapter is told. getView
 * fills one recycled chat_item row per message. Direction sets the alignment, the content type
 * picks photo, voice, location, card or expression text, and send status drives the progress and
 * failure marks. Voice taps go to one AudioAdapterHelper, which tracks the playing message; long
 * presses, resend taps and box changes are passed to the ChatActionListener.
 */
package com.zebra.android.xmpp;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.settings.SettingsApi;

import cc.velroro.im.xmpp.IXMPPMessage;

import com.zebra.android.bo.Movement;
import com.zebra.android.ui.ShowLocationActivity;
import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.android.view.ClipboardEditTtext;
import com.zebra.paoyou.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * The lines of a chat, oldest first: text with its expressions as pictures, photos, voice (played
 * through AudioAdapterHelper), locations and shared movements/articles as cards. A failed outgoing
 * line is sent again on a tap of its mark; in select mode each line has a box for forwarding.
 */
public class ChatAdapter extends BaseAdapter {

    /**
     * Callbacks the host gets from row gestures. Each one receives the wrapper from the items
     * list, and onSelectionChanged gets a fresh copy of the selection, so the receiver can keep it
     * without seeing later ticks.
     */
    public interface ChatActionListener {
        void onResendMessage(XMPPMessageWapper message);

        void onMessageLongPress(XMPPMessageWapper message);

        void onSelectionChanged(List<XMPPMessageWapper> selectedItems);
    }

    private final ChatActivity activity;
    private final SettingsApi account;
    private final Executor executor;
    /**
     * The activity's own list, read only in refreshItems. Adding to it shows nothing until
     * refreshItems or notifyDataSetChanged runs.
     */
    private final List<XMPPMessageWapper> messages;
    /**
     * The list the rows are drawn from; getCount, getItem and getView all read this one, not
     * messages.
     */
    private final List<XMPPMessageWapper> items = new ArrayList<XMPPMessageWapper>();
    /**
     * Ticked messages in tick order, compared with equals. refreshItems keeps it a subset of
     * items, and it is emptied on a change of chat or of select mode.
     */
    private final List<XMPPMessageWapper> selected = new ArrayList<XMPPMessageWapper>();
    private final ChatActionListener listener;
    private final AudioAdapterHelper audioHelper;
    private String chatId;
    private int contactId;
    private String peerName;
    private boolean group;
    private boolean selectMode;
    private ClipboardEditTtext inputView;

    public ChatAdapter(ChatActivity activity, SettingsApi account, Executor executor, List<XMPPMessageWapper> messages,
            String chatId, int contactId, String peerName, boolean group, ChatActionListener listener) {
        this.activity = activity;
        this.account = account;
        this.executor = executor;
        this.messages = messages;
        this.chatId = chatId;
        this.contactId = contactId;
        this.peerName = peerName;
        this.group = group;
        this.listener = listener;
        // One helper per adapter, built with the first chatId; each voice tap passes the current
        // chatId to play() as well.
        this.audioHelper = new AudioAdapterHelper(activity, this, chatId, true);
        // Fills items before the list first asks for getCount.
        refreshItems();
    }

    public String getChatId() {
        return chatId;
    }

    /**
     * Stops playback first so no voice from the old chat keeps going, and drops the old chat's
     * ticks. items is copied again from messages, so the caller refills that list before this call
     * for the new chat's rows to show.
     */
    public void updateChat(String chatId, int contactId, String peerName, boolean group) {
        audioHelper.stop();
        this.chatId = chatId;
        this.contactId = contactId;
        this.peerName = peerName;
        this.group = group;
        selected.clear();
        refreshItems();
    }

    public void setInputView(ClipboardEditTtext inputView) {
        this.inputView = inputView;
    }

    /** The message as the list keeps it. */
    public XMPPMessageWapper appendMessage(XMPPMessageWapper message) {
        return message;
    }

    /** Copies the activity's list again, after lines were removed or reordered. */
    public void refreshItems() {
        // retainAll drops ticks on messages no longer listed, so getSelectedMessages never returns
        // a removed line. The super call is needed because the overridden notifyDataSetChanged
        // calls back into this method and would never end.
        items.clear();
        items.addAll(messages);
        selected.retainAll(items);
        super.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        // Any outside notification copies the list again first, so a caller that edits messages
        // and calls the usual notify gets the new rows.
        refreshItems();
    }

    public XMPPMessageWapper getPlayingMessage() {
        return audioHelper.getCurrentMessage();
    }

    public void stopVoice() {
        audioHelper.stop();
    }

    public void pauseVoice() {
        audioHelper.stop();
    }

    /**
     * Entering or leaving select mode always starts with nothing ticked. super is used because
     * items needs no new copy.
     */
    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        selected.clear();
        super.notifyDataSetChanged();
    }

    public List<XMPPMessageWapper> getSelectedMessages() {
        // A copy, so callers and listeners can keep or change it without touching the adapter's
        // selection.
        return new ArrayList<XMPPMessageWapper>(selected);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public XMPPMessageWapper getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when earlier lines are removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so each branch below resets what an earlier message may have set on
        // this row: visibility, text and listeners.
        View view = convertView != null ? convertView : View.inflate(activity, R.layout.chat_item, null);
        final XMPPMessageWapper wapper = items.get(position);
        final IXMPPMessage msg = wapper.getMessage();
        boolean out = wapper.getOrientation() == IXMPPMessage.Direction.OUT;
        ((LinearLayout) view.findViewById(R.id.ll_chat_item)).setGravity(out ? Gravity.RIGHT : Gravity.LEFT);

        TextView timeView = (TextView) view.findViewById(R.id.tv_time);
        timeView.setText(DateUtil.formatRelativeDate(wapper.getDisplayTime()));
        TextView nameView = (TextView) view.findViewById(R.id.tv_name);
        // Sender names show only for incoming lines in a group chat.
        nameView.setVisibility(group && !out ? View.VISIBLE : View.GONE);
        nameView.setText(msg.getSenderName());
        ImageView iconView = (ImageView) view.findViewById(R.id.iv_icon);
        ImageDisplayHelper.displayPortrait(activity, iconView, msg.getSenderIconUrl());

        TextView contentView = (TextView) view.findViewById(R.id.tv_content);
        final ImageView imageView = (ImageView) view.findViewById(R.id.iv_image);
        // Resets the row to the text layout with no click handler; only voice lines and complete
        // locations set one again below.
        contentView.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.GONE);
        contentView.setOnClickListener(null);
        if (msg.getFileType() == IXMPPMessage.ContentType.PHOTO) {
            contentView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            String path = !TextUtils.isEmpty(wapper.getMediaPath()) ? wapper.getMediaPath() : msg.getFilePath();
            if (path != null && new File(path).exists()) {
                path = "file://" + path;
            }
            ImageDisplayHelper.displayDefault(activity, imageView, path);
        } else if (msg.getFileType() == IXMPPMessage.ContentType.VOICE) {
            contentView.setText(activity.getString(R.string.chat_voice_length, msg.getDuration()));
            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the line that is playing stops it. A tap on any other line starts
                    // that one, with this row's image view handed to the helper.
                    if (audioHelper.getCurrentMessage() == wapper) {
                        audioHelper.stop();
                    } else {
                        audioHelper.play(wapper, chatId, imageView);
                    }
                }
            });
        } else if ("location".equals(msg.getMessageType())) {
            String content = msg.getContent() == null ? "" : msg.getContent();
            // The limit of 3 keeps any further bars inside the address. For example,
            // "31.2|121.4|Main St|Gate 2" gives ["31.2", "121.4", "Main St|Gate 2"]. With fewer
            // than three parts the whole content is shown and no tap handler is set.
            final String[] parts = content.split("\\|", 3);
            contentView.setText(activity.getString(R.string.chat_location, parts.length == 3 ? parts[2] : content));
            if (parts.length == 3) {
                // A tap opens the place (content latitude|longitude|address) on the map.
                contentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ShowLocationActivity.start(activity, Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
                    }
                });
            }
        } else if ("activityShare".equals(msg.getMessageType())) {
            Movement movement = wapper.getMovement();
            contentView.setText(activity.getString(R.string.chat_movement_card, movement.getActivityName()));
        } else if ("articleShare".equals(msg.getMessageType())) {
            contentView.setText(activity.getString(R.string.chat_article_card, wapper.getArticle().getActivityTitle()));
        } else {
            contentView.setText(ExpressionUtil.toSpannable(activity, msg.getContent() == null ? "" : msg.getContent()));
        }
        contentView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onMessageLongPress(wapper);
                return true;
            }
        });

        ProgressBar progress = (ProgressBar) view.findViewById(R.id.pb_sending);
        // The progress and failure marks are shown only on outgoing lines, chosen by send status;
        // incoming lines never show either.
        progress.setVisibility(out && wapper.getSendStatus() == XmppMessageHelper.SendStatus.SENDING ? View.VISIBLE : View.GONE);
        View failView = view.findViewById(R.id.iv_fail);
        failView.setVisibility(out && wapper.getSendStatus() == XmppMessageHelper.SendStatus.FAILED ? View.VISIBLE : View.GONE);
        // Set on every row, but a GONE view takes no clicks, so resending is only offered on
        // failed outgoing lines.
        failView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onResendMessage(wapper);
            }
        });

        CheckBox box = (CheckBox) view.findViewById(R.id.cb_select);
        box.setVisibility(selectMode ? View.VISIBLE : View.GONE);
        // The old listener is removed before setChecked. Otherwise, restoring a recycled box's
        // state would fire the previous row's listener and change that row's selection.
        box.setOnCheckedChangeListener(null);
        box.setChecked(selected.contains(wapper));
        box.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(android.widget.CompoundButton button, boolean checked) {
                if (checked) {
                    // The contains check keeps one message from being added twice.
                    if (!selected.contains(wapper)) {
                        selected.add(wapper);
                    }
                } else {
                    selected.remove(wapper);
                }
                // Reports a copy after every change, unticks included.
                listener.onSelectionChanged(getSelectedMessages());
            }
        });
        return view;
    }
}
