/*
 * Runs the IM layer end to end under Robolectric. ApiServer handles sign-up, XmppServer the
 * persistent connection and ImHttpServer sending, and all three are started for each test. Users
 * are registered over raw HTTP, ConnectorService is started for the receiver, and the test waits
 * until XmppServer sees that user online. Messages go out through MessageRequestUtils, and their
 * arrival shows as the IMMESSAGE broadcast that carries the parsed IXMPPMessage. waitFor polls
 * each condition while idling the main looper, so the service's posted work runs in between.
 */
package cc.velroro.im.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import cc.velroro.im.xmpp.DeliveryChannel;
import cc.velroro.im.xmpp.IXMPPMessage;
import cc.velroro.im.xmpp.MessageRequestUtils;
import cc.velroro.im.xmpp.ServerResponse;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import standin.api.ApiServer;
import standin.api.ImHttpServer;
import standin.im.XmppServer;

/**
 * I5: the IM connection logs in to the XMPP stand-in through the app's framing, and a message
 * sent over the IM HTTP stand-in reaches the receiver's connection and is handed to the app.
 */
@RunWith(RobolectricTestRunner.class)
public class ImConnectionTest {
    private Application app;
    private String imUrl;
    /**
     * Each started service, keyed by user id plus the map's size at that moment, so connecting one
     * user twice keeps both controllers for tearDown.
     */
    private final Map<String, ServiceController<ConnectorService>> services = new HashMap<String, ServiceController<ConnectorService>>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ApiServer.start();
        XmppServer.start();
        imUrl = ImHttpServer.start();
    }

    @After
    public void tearDown() {
        // Services are destroyed first, while the servers they are connected to are still up.
        for (ServiceController<ConnectorService> service : services.values()) {
            service.destroy();
        }
        ImHttpServer.stop();
        XmppServer.stop();
        ApiServer.stop();
    }

    @Test
    public void textSentByAReachesBsConnectionAndIsReadOnce() throws Exception {
        // register returns {userId, token}; only the receiver connects.
        String[] a = register("13800000001", "Alice");
        final String[] b = register("13800000002", "Bob");
        connect(b[0]);

        // Sent with the sender's token; the expression code inside the text has to arrive
        // unchanged.
        ServerResponse sent = MessageRequestUtils.sendMessage(app, imUrl, headers(a[1]), true, text(a[0], b[0], "hello [f002]"));
        assertEquals(200, sent.getReturnCode());

        final IXMPPMessage received = waitForBroadcast();
        assertEquals("hello [f002]", received.getContent());
        assertEquals(a[0], received.getSender());
        assertEquals(IXMPPMessage.MessageType.NORMAL, received.getType());
        // The receiver reports the message under the id the server gave the sent message, and
        // markMessageRead takes that id.
        assertEquals(sent.getMessageId(), received.getServerMessageId());

        // Still unread on the server until B reports it read; then the offline pull is empty.
        assertEquals(1, unreadFor(b));
        assertEquals(200, MessageRequestUtils.markMessageRead(app, imUrl, headers(b[1]), received.getServerMessageId(), DeliveryChannel.IM).getReturnCode());
        assertEquals(0, unreadFor(b));
    }

    @Test
    public void photoMessageReachesBWithItsFile() throws Exception {
        String[] a = register("13800000007", "Gina");
        String[] b = register("13800000008", "Hugo");
        connect(b[0]);
        // A five-byte temp file; the received file path has to be a URL that serves exactly these
        // bytes.
        java.io.File photo = java.io.File.createTempFile("photo", ".jpg");
        java.nio.file.Files.write(photo.toPath(), new byte[] {1, 2, 3, 4, 5});
        IXMPPMessage message = text(a[0], b[0], null);
        message.setFileType(IXMPPMessage.ContentType.PHOTO);
        message.setFilePath(photo.getPath());
        assertEquals(200, MessageRequestUtils.sendMessage(app, imUrl, headers(a[1]), true, message).getReturnCode());

        IXMPPMessage received = waitForBroadcast();
        assertEquals(IXMPPMessage.ContentType.PHOTO, received.getFileType());
        // One read into a 16-byte buffer returning 5 shows that the whole file came back and
        // nothing more.
        java.io.InputStream in = new URL(received.getFilePath()).openStream();
        assertEquals(5, in.read(new byte[16]));
        in.close();
    }

    @Test
    public void circleMessageReachesTheCirclesOtherMembersAsCircleReceipt() throws Exception {
        String[] a = register("13800000005", "Erin");
        String[] b = register("13800000006", "Finn");
        connect(b[0]);
        // B opens the circle's chat (fetching its history), A writes to the circle.
        assertEquals(200, MessageRequestUtils.getThreadMessages(app, imUrl, headers(b[1]), b[0], "77", true, null, false, true, 20, null).getReturnCode());
        IXMPPMessage message = text(a[0], "77", "hello circle");
        // A group send carries the circle id as both receiver and group id, and the receiving side
        // sees the type as GROUPRECV.
        message.setGroupId("77");
        message.setType(IXMPPMessage.MessageType.GROUPSEND);
        assertEquals(200, MessageRequestUtils.sendMessage(app, imUrl, headers(a[1]), true, message).getReturnCode());

        IXMPPMessage received = waitForBroadcast();
        assertEquals("hello circle", received.getContent());
        assertEquals("77", received.getGroupId());
        assertEquals(IXMPPMessage.MessageType.GROUPRECV, received.getType());
    }

    @Test
    public void sendRefusedWithoutLoginAndWrongImPasswordNeverLogsIn() throws Exception {
        String[] a = register("13800000003", "Carol");
        // With an unknown token the reply code is neither 200 nor 401.
        ServerResponse refused = MessageRequestUtils.sendMessage(app, imUrl, headers("no-such-token"), true, text(a[0], "1", "hi"));
        assertFalse(refused.getReturnCode() == 200 || refused.getReturnCode() == 401);

        // A wrong IM password gives nothing to wait for, so after a fixed 1.5 s the user must
        // still be offline.
        ServiceController<ConnectorService> service = start(new IConnectParameter(a[0], "wrong", "127.0.0.1", "127.0.0.1", port()));
        Thread.sleep(1500);
        assertFalse(XmppServer.isOnline(a[0]));
        service.destroy();
    }

    @Test
    public void exclusiveLoginFromAnotherDeviceLogsTheConnectionOut() throws Exception {
        String[] a = register("13800000004", "Dave");
        connect(a[0]);
        // ConnectionStore has to list a connection once the user is online.
        assertTrue(new ConnectionStore(app).hasConnections());
        // The same account logs in elsewhere: the server tells the old session "exclusivelogin".
        connect(a[0] + "");
        // Passes once ConnectionStore reports no connections, within waitFor's 15 s.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !new ConnectionStore(app).hasConnections();
            }
        });
    }

    // ---- helpers ----

    private void connect(final String userId) throws Exception {
        // Adding the map's size to the key means a second connect of the same user doesn't replace
        // the first controller. Returns only after XmppServer lists the user online, or fails
        // after 15 s.
        services.put(userId + services.size(), start(new IConnectParameter(userId, "1234", "127.0.0.1", "127.0.0.1", port())));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return XmppServer.isOnline(userId);
            }
        });
    }

    /**
     * Builds the start intent (IConnector action, app package) with both parameters as parcelable
     * extras.
     */
    private ServiceController<ConnectorService> start(IConnectParameter connect) {
        IUserParameter user = new IUserParameter();
        user.setEncryptEnabled(true);
        user.setDecryptEnabled(true);
        user.setResource("Android");
        // setPackage makes the action intent explicit to this app.
        Intent intent = new Intent("cc.velroro.im.core.IConnector").setPackage(app.getPackageName());
        Bundle extras = new Bundle();
        extras.putParcelable("IM_CONNECT_PARAMETER", connect);
        extras.putParcelable("IM_USER_PARAMETER", user);
        intent.putExtras(extras);
        // create and startCommand run onCreate and onStartCommand right away; callers then wait
        // for the connection itself.
        return Robolectric.buildService(ConnectorService.class, intent).create().startCommand(0, 1);
    }

    private static int port() {
        // XmppServer publishes its port as a system property. getInteger returns null if it isn't
        // set, and unboxing that to int throws.
        return Integer.getInteger(XmppServer.PORT_PROPERTY);
    }

    private IXMPPMessage waitForBroadcast() throws Exception {
        // Scans every broadcast sent so far and keeps the last IMMESSAGE one, polling until one is
        // found.
        final String action = app.getPackageName() + ".action.IMMESSAGE";
        final IXMPPMessage[] found = new IXMPPMessage[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                    if (action.equals(intent.getAction())) {
                        // Without this class loader the extra could not be read back as an
                        // IXMPPMessage.
                        intent.setExtrasClassLoader(IXMPPMessage.class.getClassLoader());
                        found[0] = intent.getParcelableExtra("XMPP_DATA");
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    private int unreadFor(String[] user) throws Exception {
        // Pulls up to 100 of the user's offline messages; the payload size is the unread count the
        // test compares.
        ServerResponse list = MessageRequestUtils.getThreadMessageList(app, imUrl, headers(user[1]), user[0], null, 100);
        assertEquals(200, list.getReturnCode());
        return ((List<?>) list.getPayload()).size();
    }

    private static IXMPPMessage text(String from, String to, String content) {
        IXMPPMessage message = new IXMPPMessage(IXMPPMessage.Direction.OUT, new Date());
        message.setSender(from);
        message.setReceiver(to);
        message.setContent(content);
        message.setTitle("");
        message.setFileType(IXMPPMessage.ContentType.MESSAGE);
        message.setType(IXMPPMessage.MessageType.NORMAL);
        message.setMessageType("text");
        return message;
    }

    private static Map<String, String> headers(String token) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("authtoken", token);
        return headers;
    }

    /** Registers a phone number with the API stand-in as the app's sign-up does; returns {userId, token}. */
    private static String[] register(String phone, String name) throws Exception {
        // The same three calls as the app's sign-up: request an SMS code, log in with the code
        // ApiServer recorded, then add the profile.
        post("/Auth/banMaAccount/getAuthCode.do", new JSONObject().put("areaCode", "86").put("telnumber", phone));
        JSONObject login = post("/Auth/banMaAccount/getLogin.do", new JSONObject().put("areaCode", "86").put("telnumber", phone)
                .put("code", ApiServer.state().lastSmsCode(phone)));
        JSONObject added = post("/Auth/banMaAccount/getAddUserInfo.do", new JSONObject().put("areaCode", "86").put("telnumber", phone)
                .put("userName", name));
        // The id comes from the profile reply and the token from the login reply.
        String userId = added.getString("userId");
        assertNotNull(userId);
        return new String[] {userId, login.getString("token")};
    }

    private static JSONObject post(String path, JSONObject body) throws Exception {
        // Posts the JSON body and reads back the whole reply.
        HttpURLConnection connection = (HttpURLConnection) new URL(ApiServer.baseUrl() + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        OutputStream out = connection.getOutputStream();
        out.write(body.toString().getBytes("UTF-8"));
        out.close();
        // With the \A delimiter, Scanner returns the whole body as one token. An empty body
        // becomes {}, which then fails at getInt because it has no errno.
        java.util.Scanner scanner = new java.util.Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
        JSONObject reply = new JSONObject(scanner.hasNext() ? scanner.next() : "{}");
        // errno 0 means success; on failure the reply text is the assertion message.
        assertEquals(reply.toString(), 0, reply.getInt("errno"));
        return reply;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 15 s, idling the main looper each turn so that broadcasts
        // and handler posts from the service run. A timeout fails the test through the assertion
        // instead of returning.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
