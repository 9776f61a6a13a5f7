package com.zebra.android.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cc.velroro.im.xmpp.IXMPPMessage;
import cc.velroro.im.xmpp.MessageRequestUtils;

import app.api.CircleApi;
import app.util.StorageUtil;

import com.baidu.location.LocationClient;
import com.zebra.android.bo.CircleInfo;
import com.zebra.android.bo.CircleMember;
import com.zebra.android.bo.UserLoginInfo;
import com.zebra.android.circle.CircleActivity;
import com.zebra.android.data.user.ChatMessageStore;
import com.zebra.android.ui.LocationActivity;
import com.zebra.android.ui.ShowLocationActivity;
import com.zebra.android.user.TestAccounts;
import com.zebra.paoyou.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.api.ImHttpServer;
import standin.camera.CameraStandInActivity;

/**
 * I2: an expression picked in the chat's expression panel and a photo taken through the chat's
 * camera path go from A's chat screen to the IM stand-ins; B, offline meanwhile, gets both when
 * its IM connection logs in, and B's chat shows the expression as a picture and the photo loaded
 * from the stand-in. A voice clip held on the talk button is recorded with the system recorder
 * and sent with its file; B's tap on it fetches the file and plays it. A circle member's text in
 * the circle's chat, opened from the circle page, reaches another member's circle chat. A place
 * picked in the chat's location picker reaches B's chat, where a tap opens it on the map.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaTest {
    private final ChatRig rig = new ChatRig();

    @Before
    public void setUp() throws Exception {
        rig.start();
    }

    @After
    public void tearDown() throws Exception {
        // The fix is a system property, which outlives the test, so it is cleared here to keep
        // later tests off the location test's position.
        System.clearProperty(LocationClient.FIX_PROPERTY);
        rig.stop();
    }

    @Test
    public void expressionAndPhotoSentFromAsChatShowInBsChat() throws Exception {
        // B logs in first only to get its id. A logs in last, so A is the current user when the
        // chat with B opens.
        final String idB = TestAccounts.login(rig.app, "13900000012", "Bob").getUserInfo().getUserId();
        final String idA = TestAccounts.login(rig.app, "13900000011", "Alice").getUserInfo().getUserId();
        ChatActivity chat = openChat(idB, "Bob");

        // The expression panel's third group sends the tapped picture at once, as its code.
        chat.findViewById(R.id.tv_smile).performClick();
        chat.findViewById(R.id.btn_new_expression).performClick();
        // Runs the work the panel posted, so the pager holds its first page's grid before it is
        // read.
        ShadowLooper.idleMainLooper();
        GridView grid = (GridView) ((ViewPager) chat.findViewById(R.id.viewpager)).getChildAt(0);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, grid.getAdapter().getItemId(0));

        // "+" then "take a photo": the camera writes the picture the chat then sends with its file.
        shadowOf(rig.app).grantPermissions(Manifest.permission.CAMERA);
        chat.findViewById(R.id.btn_plus).performClick();
        chat.findViewById(R.id.tv_takephoto).performClick();
        ShadowActivity.IntentForResult toCamera = shadowOf(chat).getNextStartedActivityForResult();
        CameraStandInActivity camera = rig.open(CameraStandInActivity.class, new Intent(toCamera.intent));
        shadowOf(chat).receiveResult(toCamera.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        TestAccounts.waitFor(() -> ImHttpServer.messages().size() == 2);
        List<Map<String, String>> sent = ImHttpServer.messages();
        // Index 0 is the expression and index 1 the photo, the order they were sent in.
        assertEquals("[201]", sent.get(0).get("message"));
        assertEquals("expression", sent.get(0).get("messageType"));
        assertEquals(String.valueOf(IXMPPMessage.ContentType.PHOTO.getValue()), sent.get(1).get("fileType"));
        final String photoUrl = sent.get(1).get("file");

        // B's phone comes online: the two arrive together and are stored.
        comeOnline("13900000012", "Bob", idB, () -> ChatMessageStore.getRecentMessages(rig.app, idB, idA, null, 10).size() == 2);
        // B is the current user now, so the chat is opened with A as the peer.
        final ListView list = (ListView) openChat(idA, "Alice").findViewById(R.id.listview);
        // The list can fill after the screen opens, so its count is waited for rather than read at
        // once.
        TestAccounts.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        TextView expression = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_content);
        ImageSpan[] pictures = ((Spanned) expression.getText()).getSpans(0, expression.length(), ImageSpan.class);
        assertEquals(1, pictures.length);
        // Building row 1 makes the chat load the photo. The wait passes once the loader has cached
        // a bitmap for that URL.
        list.getAdapter().getView(1, null, list);
        TestAccounts.waitFor(() -> cachedBitmap(photoUrl) != null);
    }

    /** The bitmap the image loader holds for the URL (it was loaded to be shown), or null. */
    private static android.graphics.Bitmap cachedBitmap(String url) {
        // The loader's memory-cache keys carry the image size after the URI, so the lookup goes by
        // URI. An empty list means nothing was loaded.
        List<android.graphics.Bitmap> bitmaps = com.nostra13.universalimageloader.utils.MemoryCacheUtils.findCachedBitmapsForImageUri(
                url, com.nostra13.universalimageloader.core.ImageLoader.getInstance().getMemoryCache());
        return bitmaps.isEmpty() ? null : bitmaps.get(0);
    }

    @Test
    public void voiceHeldOnTheTalkButtonIsSentWithItsFileAndPlaysForB() throws Exception {
        final String idB = TestAccounts.login(rig.app, "13900000016", "Bea").getUserInfo().getUserId();
        final String idA = TestAccounts.login(rig.app, "13900000015", "Abe").getUserInfo().getUserId();
        ChatActivity chat = openChat(idB, "Bea");
        shadowOf(rig.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        chat.findViewById(R.id.btn_voice).performClick();
        View talk = chat.findViewById(R.id.btn_yuyin);
        long down = SystemClock.uptimeMillis();
        // Pressing starts a recording, so exactly one file is in the voice directory before the
        // finger lifts.
        talk.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The microphone: Robolectric's recorder writes nothing, so the sound goes into the file it records to.
        File[] recording = new File(StorageUtil.getVoiceDir(rig.app)).listFiles();
        assertEquals(1, recording.length);
        byte[] sound = "#!AMR\n voice".getBytes("UTF-8");
        // The bytes are written while the button is still pressed, so the file sent on release
        // holds them. B's fetched copy is compared with them below.
        Files.write(recording[0].toPath(), sound);
        // Released 1500 ms after the press, so the clip is sent with duration 1, in whole seconds.
        talk.dispatchTouchEvent(MotionEvent.obtain(down, down + 1500, MotionEvent.ACTION_UP, 10, 10, 0));
        TestAccounts.waitFor(() -> ImHttpServer.messages().size() == 1);
        assertEquals(String.valueOf(IXMPPMessage.ContentType.VOICE.getValue()), ImHttpServer.messages().get(0).get("fileType"));
        assertEquals("1", ImHttpServer.messages().get(0).get("duration"));

        comeOnline("13900000016", "Bea", idB, () -> ChatMessageStore.getRecentMessages(rig.app, idB, idA, null, 10).size() == 1);
        final ListView list = (ListView) openChat(idA, "Abe").findViewById(R.id.listview);
        TestAccounts.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        final XMPPMessageWapper voice = (XMPPMessageWapper) list.getAdapter().getItem(0);
        TextView clip = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_content);
        assertEquals(rig.app.getString(R.string.chat_voice_length, 1), clip.getText().toString());

        // A tap fetches the clip from the IM stand-in and plays it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The provider set above is needed because Robolectric's player rejects a data source it
        // has no media info for. Here every source is a 1000 ms clip with no preparation delay.
        clip.performClick();
        TestAccounts.waitFor(() -> voice.getMediaPath() != null);
        assertTrue(Arrays.equals(sound, Files.readAllBytes(new File(voice.getMediaPath()).toPath())));
        assertEquals(voice, ((ChatAdapter) list.getAdapter()).getPlayingMessage());
    }

    @Test
    public void locationPickedFromThePlusPanelShowsInBsChatAndOpensOnTheMap() throws Exception {
        final String idB = TestAccounts.login(rig.app, "13900000018", "Bill").getUserInfo().getUserId();
        final String idA = TestAccounts.login(rig.app, "13900000017", "Amy").getUserInfo().getUserId();
        ChatActivity chat = openChat(idB, "Bill");
        // A stands near Tiananmen Square; "+" then "location" opens the picker, whose first place she taps.
        System.setProperty(LocationClient.FIX_PROPERTY, "39.9060,116.3970");
        chat.findViewById(R.id.btn_plus).performClick();
        chat.findViewById(R.id.tv_send_location).performClick();
        ShadowActivity.IntentForResult toPicker = shadowOf(chat).getNextStartedActivityForResult();
        LocationActivity picker = rig.open(LocationActivity.class, new Intent(toPicker.intent));
        // Lets the picker fill its list of places before the first is tapped.
        ShadowLooper.idleMainLooper();
        picker.<ListView>findViewById(R.id.listview).performItemClick(null, 0, 0);
        shadowOf(chat).receiveResult(toPicker.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        TestAccounts.waitFor(() -> ImHttpServer.messages().size() == 1);
        assertEquals("location", ImHttpServer.messages().get(0).get("messageType"));

        comeOnline("13900000018", "Bill", idB, () -> ChatMessageStore.getRecentMessages(rig.app, idB, idA, null, 10).size() == 1);
        ChatActivity chatB = openChat(idA, "Amy");
        final ListView list = (ListView) chatB.findViewById(R.id.listview);
        TestAccounts.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        TextView row = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_content);
        // Only a prefix is compared, so whatever the string shows after this part of the address
        // is not checked.
        assertTrue(row.getText().toString().startsWith(rig.app.getString(R.string.chat_location, "Tiananmen Square(Dongchang'an Street")));

        // B's tap opens the map on that place (the screens started before are no longer of interest).
        while (shadowOf(chatB).getNextStartedActivity() != null) {
        }
        // The loop above drains the started screens one per call, so the next one read after this
        // tap is the map.
        row.performClick();
        Intent toMap = shadowOf(chatB).getNextStartedActivity();
        assertEquals(ShowLocationActivity.class.getName(), toMap.getComponent().getClassName());
        // The map opens on the picked place (39.9055, 116.3976), not on A's fix (39.9060,
        // 116.3970). The 1e-9 tolerance needs the values to arrive unchanged.
        assertEquals(39.9055, toMap.getDoubleExtra(ShowLocationActivity.LATITUDE_KEY, 0), 1e-9);
        assertEquals(116.3976, toMap.getDoubleExtra(ShowLocationActivity.LONGITUDE_KEY, 0), 1e-9);
    }

    @Test
    public void textInACirclesChatReachesAnotherMembersCircleChat() throws Exception {
        final String idB = TestAccounts.login(rig.app, "13900000014", "Ben").getUserInfo().getUserId();
        // A logs in last, so A creates the circle and is the current user when its chat opens.
        UserLoginInfo a = TestAccounts.login(rig.app, "13900000013", "Ann");
        final String idA = a.getUserInfo().getUserId();
        CircleInfo info = new CircleInfo();
        info.setName("Hill walkers");
        info.setCircleType(2);
        final String circleId = ((CircleInfo) CircleApi.createCircle(rig.app, idA, info).getData()).getCircleId();
        CircleMember member = new CircleMember();
        member.setMemberId(idB);
        member.setMemberName("Ben");
        assertTrue(CircleApi.addGroupMembers(rig.app, idA, "Ann", circleId, null, Arrays.asList(member), true).isSuccess());

        ChatActivity chat = openCircleChat(circleId);
        ((EditText) chat.findViewById(R.id.et_messagecontent)).setText("walk on Sunday?");
        chat.findViewById(R.id.btn_send).performClick();
        TestAccounts.waitFor(() -> ImHttpServer.messages().size() == 1);
        assertEquals(circleId, ImHttpServer.messages().get(0).get("groupid"));

        // B comes online, gets it as a circle message, and finds it in the circle's chat.
        comeOnline("13900000014", "Ben", idB, () -> ChatMessageStore.getRecentGroupMessages(rig.app, idB, circleId, null, 10).size() == 1);
        final ListView list = (ListView) openCircleChat(circleId).findViewById(R.id.listview);
        TestAccounts.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("walk on Sunday?", ((TextView) row.findViewById(R.id.tv_content)).getText().toString());
        assertEquals("Ann", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());

        // A's next line (from A's phone) shows at once in B's open circle chat.
        IXMPPMessage next = new IXMPPMessage(IXMPPMessage.Direction.OUT, new Date());
        next.setSender(idA);
        next.setSenderName("Ann");
        next.setReceiver(circleId);
        next.setGroupId(circleId);
        next.setContent("9 am at the gate");
        next.setTitle("");
        next.setFileType(IXMPPMessage.ContentType.MESSAGE);
        next.setType(IXMPPMessage.MessageType.GROUPSEND);
        next.setMessageType("text");
        assertEquals(200, MessageRequestUtils.sendMessage(rig.app, rig.imUrl, Collections.singletonMap("authtoken", a.getToken()), true, next).getReturnCode());
        // No screen is reopened, so the running services must deliver the line to the list already
        // shown.
        rig.waitWithServices(() -> list.getAdapter().getCount() == 2);
        assertEquals("9 am at the gate", ((XMPPMessageWapper) list.getAdapter().getItem(1)).getMessage().getContent());
    }

    private ChatActivity openChat(String peerId, String peerName) {
        return rig.open(ChatActivity.class, new Intent(rig.app, ChatActivity.class)
                .putExtra("cloudconstant_userid", peerId).putExtra("cloudconstant_name", peerName));
    }

    /** The sender's screens close and the receiver's phone logs in: what was sent meanwhile arrives and is stored. */
    private void comeOnline(String phone, String name, String userId, final Callable<Boolean> stored) throws Exception {
        rig.closeScreens();
        TestAccounts.login(rig.app, phone, name);
        rig.connectIm(userId);
        rig.waitWithServices(() -> {
            // Each poll moves the clock past the batch delay, so a batch that began meanwhile is
            // saved.
            ChatRig.letBatchSave();
            return stored.call();
        });
    }

    /** The circle's page, then its "send message" button, as a member opens the circle's chat. */
    private ChatActivity openCircleChat(String circleId) throws Exception {
        final CircleActivity page = rig.open(CircleActivity.class, new Intent(rig.app, CircleActivity.class).putExtra("cloudconstant_circleId", circleId));
        final TextView button = (TextView) page.findViewById(R.id.btnAdd);
        // The button's label comes after the page opens, so the tap waits until it reads "send
        // message".
        TestAccounts.waitFor(() -> page.getString(R.string.user_info_send_mes).equals(button.getText().toString()));
        button.performClick();
        return rig.open(ChatActivity.class, shadowOf(page).getNextStartedActivity());
    }
}
