/*
 * Robolectric tests drive the friend and profile screens as a user would, checking each result on
 * screen and in the API server's State. They cover searching, requesting, answering, listing,
 * deleting and blocking friends, editing name, pictures and remarks, privacy, nearby users,
 * invites and phone contacts. The per-test rule starts the server logged out, and setUp logs in
 * BOB first and ALICE last, so the session is ALICE's unless a test logs in again. Screens started
 * by other screens are taken from the shadow's started intents and built by hand through next,
 * pickFromAlbum and deliver. Background results are awaited with waitFor, which runs the main
 * looper until a condition holds.
 */
package com.zebra.android.user;

import static com.zebra.android.user.TestAccounts.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zebra.android.bo.ContactUser;
import com.zebra.paoyou.R;

import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import app.api.FriendApi;
import app.http.ApiResult;
import standin.api.ApiServer;
import standin.api.State;

/** H1/H2 (find a user, friend request, answer, list, delete, blacklist) and J1/J2 (profiles). */
@RunWith(RobolectricTestRunner.class)
public class FriendsAndProfileTest {
    /**
     * Phone numbers used to log in; login registers a number first when the server does not know
     * it.
     */
    private static final String ALICE = "13800000011";
    private static final String BOB = "13800000012";
    private Context context;
    /**
     * The server's live state, read to check what the screens saved, such as user fields and
     * stored files.
     */
    private State server;
    /**
     * User ids the server assigned, taken from login; the friend APIs and the intent extras take
     * these ids, not the phone numbers.
     */
    private String alice;
    private String bob;

    @Rule public final ExternalResource standIn = TestAccounts.standIn();

    @Before
    public void setUp() {
        // Read after the rule has started the server, so it holds this test's state.
        server = ApiServer.state();
        context = RuntimeEnvironment.getApplication();
        // BOB logs in only so that his account exists; ALICE logs in last and stays the session.
        bob = TestAccounts.login(context, BOB, "Bob").getUserInfo().getUserId();
        alice = TestAccounts.login(context, ALICE, "Alice").getUserInfo().getUserId();
    }

    /** Opens the next screen the given one started. */
    private static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        // getNextStartedActivity hands out each started intent once, so this waits for the first
        // screen started after those already taken.
        final ShadowActivity shadow = shadowOf(from);
        final Intent[] intent = new Intent[1];
        // The one-slot array lets the lambda pass the intent out; waitFor runs the main looper
        // between polls, so a click whose result arrives in the background can still start the
        // screen.
        waitFor(() -> (intent[0] = shadow.getNextStartedActivity()) != null);
        // Fails at once if a different screen was started, instead of building the wrong activity.
        assertEquals(type.getName(), intent[0].getComponent().getClassName());
        // Built from the started intent itself so its extras reach onCreate.
        return Robolectric.buildActivity(type, intent[0]).setup().get();
    }

    /** As Alice: search Bob by name on the add-friend screen, open his profile, send a request. */
    private FriendRequestActivity requestBob() throws Exception {
        // Needs ALICE logged in: searching the name must lead straight to a profile, and that
        // profile's id extra must be bob's.
        AddFriendActivity search = Robolectric.buildActivity(AddFriendActivity.class).setup().get();
        ((EditText) search.findViewById(R.id.et_text)).setText("Bob");
        search.findViewById(R.id.tv_search).performClick();
        UserInfoActivity profile = next(search, UserInfoActivity.class);
        assertEquals(bob, profile.getIntent().getStringExtra("cloudconstant_userid"));
        profile.findViewById(R.id.ll_user_info_add_friends).performClick();
        FriendRequestActivity request = next(profile, FriendRequestActivity.class);
        ((EditText) request.findViewById(R.id.et_text)).setText("Hi, it's Alice");
        // The title bar's right button sends the request; callers then wait either for the screen
        // to finish or for a toast.
        request.findViewById(R.id.tv_titlebar_right).performClick();
        return request;
    }

    /**
     * getData() must be a List of ContactUser, otherwise the casts throw; entries are matched by
     * user id, not by name.
     */
    private static boolean hasFriend(ApiResult list, String userId) {
        for (Object o : (List<?>) list.getData()) {
            if (((ContactUser) o).getUser().getUserId().equals(userId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each row is built afresh from the adapter rather than read from laid-out children, so rows
     * off screen count too; rows without linkman_text are skipped.
     */
    private static boolean shows(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView text = (TextView) row.findViewById(R.id.linkman_text);
            if (text != null && name.equals(text.getText().toString())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void acceptedRequestPutsEachInTheOthersListUntilDeleted() throws Exception {
        // A successful request both finishes the screen and shows the friend_request_send toast.
        final FriendRequestActivity request = requestBob();
        waitFor(request::isFinishing);
        assertEquals(context.getString(R.string.friend_request_send), ShadowToast.getTextOfLatestToast());

        // Accepting goes through the API under BOB's session, so he must be logged in for the
        // call.
        TestAccounts.login(context, BOB, "Bob");
        assertTrue(FriendApi.acceptBuddyRequest(context, bob, alice).isSuccess());
        assertTrue(hasFriend(FriendApi.getFriendList(context, bob), alice));
        // Back to ALICE so the friend list screen loads her side of the friendship.
        TestAccounts.login(context, ALICE, "Alice");
        MyFriendActivity friends = Robolectric.buildActivity(MyFriendActivity.class).setup().get();
        final ListView list = (ListView) friends.findViewById(R.id.listview);
        waitFor(() -> shows(list, "Bob"));

        // A bare Activity only hosts the delete task, which runs on the current session, ALICE's.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        new app.data.session.FriendActions.DeleteFriendTask(screen, app.data.session.Navigator.getSession(context), bob, null).execute();
        // showedToast matches any toast shown, not only the latest one.
        waitFor(() -> ShadowToast.showedToast(context.getString(R.string.del_friend_success)));
        // Deletion must show on both sides: ALICE's list here, BOB's after switching the session.
        assertFalse(hasFriend(FriendApi.getFriendList(context, alice), bob));
        TestAccounts.login(context, BOB, "Bob");
        assertFalse(hasFriend(FriendApi.getFriendList(context, bob), alice));
    }

    @Test
    public void requestAfterRefusalShowsAlreadyRefusedAndBlockedUserIsNotFound() throws Exception {
        // The first request must be confirmed by the screen finishing before BOB refuses it.
        waitFor(requestBob()::isFinishing);
        TestAccounts.login(context, BOB, "Bob");
        assertTrue(FriendApi.rejectBuddyRequest(context, bob, alice).isSuccess());
        TestAccounts.login(context, ALICE, "Alice");

        // A second request after the refusal shows friend_msg_sentandreject and leaves the screen
        // open, unlike the success path.
        final FriendRequestActivity again = requestBob();
        waitFor(() -> ShadowToast.showedToast(context.getString(R.string.friend_msg_sentandreject)));
        assertFalse(again.isFinishing());

        // Once ALICE blacklists BOB, the same name search must show cannot_search_friend and start
        // no profile.
        assertTrue(FriendApi.updateBlacklist(context, alice, bob, true).isSuccess());
        AddFriendActivity search = Robolectric.buildActivity(AddFriendActivity.class).setup().get();
        ((EditText) search.findViewById(R.id.et_text)).setText("Bob");
        search.findViewById(R.id.tv_search).performClick();
        waitFor(() -> ShadowToast.showedToast(context.getString(R.string.cannot_search_friend)));
        // Checked after the toast, so the search result has already landed when no started screen
        // is found.
        assertTrue(shadowOf(search).getNextStartedActivity() == null);
    }

    @Test
    public void editedNameIsSavedAndShownToAnotherUserAndEmptyNameIsRefused() throws Exception {
        PersonalInfoSetActivity mine = Robolectric.buildActivity(PersonalInfoSetActivity.class).setup().get();
        // The nickname row is clicked only once it is enabled.
        waitFor(() -> mine.findViewById(R.id.it_iv_nickname).isEnabled());
        mine.findViewById(R.id.it_iv_nickname).performClick();
        // The edit screen is opened for a result; the request is kept so the result can be handed
        // back against the same intent.
        ShadowActivity.IntentForResult open = shadowOf(mine).getNextStartedActivityForResult();
        EditNameOrIntroduceActivity edit = Robolectric.buildActivity(EditNameOrIntroduceActivity.class, open.intent).setup().get();

        ((EditText) edit.findViewById(R.id.et_text)).setText("  ");
        edit.findViewById(R.id.tv_titlebar_right).performClick();
        assertFalse(edit.isFinishing());

        ((EditText) edit.findViewById(R.id.et_text)).setText("Alicia");
        edit.findViewById(R.id.tv_titlebar_right).performClick();
        assertTrue(edit.isFinishing());
        // Robolectric does not pass results between activities built by hand, so the edit screen's
        // result intent is delivered to the profile screen here; the save is then checked on the
        // server's user record.
        shadowOf(mine).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        waitFor(() -> "Alicia".equals(server.user(alice).optString("userName")));

        // As BOB, ALICE's profile title must show the new name.
        TestAccounts.login(context, BOB, "Bob");
        Intent intent = new Intent(context, UserInfoActivity.class).putExtra("cloudconstant_userid", alice);
        final UserInfoActivity theirs = Robolectric.buildActivity(UserInfoActivity.class, intent).setup().get();
        final TextView title = (TextView) theirs.findViewById(R.id.tv_titlebar_title);
        waitFor(() -> "Alicia".equals(title.getText().toString()));
    }

    /**
     * Shared by pickFromAlbum and deliver: the chooser and its two for-result requests, so deliver
     * can answer the same intents. Only the latest pick is kept, so each pickFromAlbum needs its
     * deliver before the next one.
     */
    private Activity chooser;
    private ShadowActivity.IntentForResult toChooser;
    private ShadowActivity.IntentForResult toScreen;

    /** On my profile: tap the view, pick the album's picture in the chooser; the chooser's next screen. */
    private Activity pickFromAlbum(PersonalInfoSetActivity mine, int view, String picture, Class<? extends Activity> next) {
        // In the chooser bt_two is taken as the album; the album's answer is simulated with the
        // picture's path in constant_picture.
        mine.findViewById(view).performClick();
        toChooser = shadowOf(mine).getNextStartedActivityForResult();
        chooser = Robolectric.buildActivity(com.zebra.android.ui.photo.SelectPictureActivity.class, toChooser.intent).setup().get();
        chooser.findViewById(R.id.bt_two).performClick();
        ShadowActivity.IntentForResult toAlbum = shadowOf(chooser).getNextStartedActivityForResult();
        shadowOf(chooser).receiveResult(toAlbum.intent, Activity.RESULT_OK, new Intent().putExtra("constant_picture", picture));
        // After the album result the chooser starts the next screen for a result, and its class
        // must be the one expected.
        toScreen = shadowOf(chooser).getNextStartedActivityForResult();
        assertEquals(next.getName(), toScreen.intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(next, toScreen.intent).setup().get();
        // Runs the posted main-looper work before the screen is returned.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        return screen;
    }

    /** Hands the finished screen's result back through the chooser to my profile; the picture's path. */
    private String deliver(PersonalInfoSetActivity mine, Activity screen) {
        // The result takes two hops: the screen answers the chooser, and the chooser must then
        // finish and answer the profile screen.
        assertTrue(screen.isFinishing());
        shadowOf(chooser).receiveResult(toScreen.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertTrue(chooser.isFinishing());
        Intent picked = shadowOf(chooser).getResultIntent();
        shadowOf(mine).receiveResult(toChooser.intent, shadowOf(chooser).getResultCode(), picked);
        // The chooser's result intent carries the final picture path, which is returned.
        return picked.getStringExtra("constant_picture");
    }

    /** The bitmap the image loader holds for the URL (it was loaded to be shown), or null. */
    private static android.graphics.Bitmap cachedBitmap(String url) {
        // A bitmap is found only after the image loader has decoded and cached the URL; when
        // several are cached, the first is taken.
        List<android.graphics.Bitmap> bitmaps = com.nostra13.universalimageloader.utils.MemoryCacheUtils.findCachedBitmapsForImageUri(
                url, com.nostra13.universalimageloader.core.ImageLoader.getInstance().getMemoryCache());
        return bitmaps.isEmpty() ? null : bitmaps.get(0);
    }

    @Test
    public void portraitAndCoverPickedFromTheAlbumAreUploadedAndShown() throws Exception {
        // A real 400×300 JPEG on external storage; since it is wider than tall, a square icon
        // later shows that the portrait path cropped it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        java.io.File picture = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "DCIM/me.jpg");
        picture.getParentFile().mkdirs();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(400, 300, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", picture);
        final PersonalInfoSetActivity mine = Robolectric.buildActivity(PersonalInfoSetActivity.class).setup().get();
        // Picking starts only once the profile screen has loaded, the same wait as in the name
        // test.
        waitFor(() -> mine.findViewById(R.id.it_iv_nickname).isEnabled());

        Activity portrait = pickFromAlbum(mine, R.id.iv_portrait, picture.getPath(), SetPortraitActivity.class);
        // The portrait screen's right button confirms the picture.
        portrait.findViewById(R.id.tv_titlebar_right).performClick();
        deliver(mine, portrait);
        // Waits for both the server's userIconUrl and the loader's cached bitmap for it; then
        // width must equal height.
        waitFor(() -> server.user(alice).has("userIconUrl") && cachedBitmap(server.user(alice).getString("userIconUrl")) != null);
        android.graphics.Bitmap icon = cachedBitmap(server.user(alice).getString("userIconUrl"));
        assertEquals(icon.getWidth(), icon.getHeight());

        Activity crop = pickFromAlbum(mine, R.id.fl_background, picture.getPath(), com.zebra.android.ui.crop.CropImageActivity.class);
        // The crop screen's confirm button is reached by position: the second child of the second
        // child of the layout root, so any change to that layout's order breaks this.
        android.view.ViewGroup root = (android.view.ViewGroup) ((android.view.ViewGroup) crop.findViewById(android.R.id.content)).getChildAt(0);
        ((android.view.ViewGroup) root.getChildAt(1)).getChildAt(1).performClick();
        final String cropped = deliver(mine, crop);
        // The background is shown from the local cropped file through its FileProvider URI, not
        // from the server's URL.
        waitFor(() -> server.user(alice).has("userBgUrl")
                && cachedBitmap(com.zebra.android.util.FileProviderHelper.getUriForFile(context, new java.io.File(cropped)).toString()) != null);
        String name = server.user(alice).getString("userBgUrl");
        // The server stores files under the last path segment of userBgUrl, e.g. ".../bg1.jpg"
        // gives "bg1.jpg", and the stored bytes must equal the cropped file.
        assertTrue(java.util.Arrays.equals(java.nio.file.Files.readAllBytes(new java.io.File(cropped).toPath()),
                server.file(name.substring(name.lastIndexOf('/') + 1))));
    }

    @Test
    public void remarkOnAFriendShowsInPlaceOfTheNameOnTheirProfile() throws Exception {
        // Friendship is set up through the API alone; merging contacts then loads it into ALICE's
        // session before the remark screen opens.
        assertTrue(FriendApi.sendBuddyRequest(context, alice, bob, "Alice", "hi").isSuccess());
        TestAccounts.login(context, BOB, "Bob");
        assertTrue(FriendApi.acceptBuddyRequest(context, bob, alice).isSuccess());
        TestAccounts.login(context, ALICE, "Alice");
        app.data.session.ContactSyncer.mergeContacts(context, app.data.session.Navigator.getSession(context), null);

        Intent intent = new Intent(context, UserRemarkActivity.class)
                .putExtra("cloudconstant_data", (android.os.Parcelable) app.api.AccountApi.getUserInfo(context, alice, bob).getData());
        final UserRemarkActivity remark = Robolectric.buildActivity(UserRemarkActivity.class, intent).setup().get();
        ((EditText) remark.findViewById(R.id.et_groupName)).setText("Bobby");
        remark.findViewById(R.id.tv_titlebar_right).performClick();
        waitFor(() -> ShadowToast.showedToast(context.getString(R.string.remark_success)));
        // Index 0 works because BOB is ALICE's only friend.
        assertEquals("Bobby", ((ContactUser) ((List<?>) FriendApi.getFriendList(context, alice).getData()).get(0)).getUser().getRemark());

        Intent profile = new Intent(context, UserInfoActivity.class).putExtra("cloudconstant_userid", bob);
        final UserInfoActivity theirs = Robolectric.buildActivity(UserInfoActivity.class, profile).setup().get();
        final TextView title = (TextView) theirs.findViewById(R.id.tv_titlebar_title);
        // The remark replaces the user's name in the profile title.
        waitFor(() -> "Bobby".equals(title.getText().toString()));
    }

    @Test
    public void userWhoHidesTheirNumberIsFoundByNameOnly() throws Exception {
        TestAccounts.login(context, BOB, "Bob");
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        final android.widget.CheckBox byNumber = (android.widget.CheckBox) privacy.findViewById(R.id.tb_number_toggle);
        TestAccounts.settle(); // the screen's load lands before the switch is touched, not after it
        // The toggle starts checked; one click turns it off, confirmed when the server reports
        // numvisible 0.
        waitFor(byNumber::isChecked);
        byNumber.performClick();
        waitFor(() -> ((org.json.JSONObject) app.api.VisibilityApi.getVisible(context, bob).getData()).optInt("numvisible") == 0);

        TestAccounts.login(context, ALICE, "Alice");
        AddFriendActivity search = Robolectric.buildActivity(AddFriendActivity.class).setup().get();
        ((EditText) search.findViewById(R.id.et_text)).setText(BOB);
        // As ALICE, searching BOB's number must now find nobody.
        search.findViewById(R.id.tv_search).performClick();
        // any toast, not the latest: the screen's daily sign-in toast may come after it
        waitFor(() -> ShadowToast.showedToast(context.getString(R.string.cannot_search_friend)));
        ((EditText) search.findViewById(R.id.et_text)).setText("Bob");
        // Searching his name still opens his profile.
        search.findViewById(R.id.tv_search).performClick();
        assertEquals(bob, next(search, UserInfoActivity.class).getIntent().getStringExtra("cloudconstant_userid"));
    }

    @Test
    public void nearbyUsersListOthers() throws Exception {
        // Bob looked for people near him before, from the same (default) city.
        TestAccounts.login(context, BOB, "Bob");
        // Only set up, with no wait: the login that follows settles his background work first.
        Robolectric.buildActivity(NearybyUserActivity.class).setup();
        TestAccounts.login(context, ALICE, "Alice");
        NearybyUserActivity nearby = Robolectric.buildActivity(NearybyUserActivity.class).setup().get();
        final ListView list = (ListView) nearby.findViewById(R.id.listview);
        // Exactly one row, BOB's; ALICE, the viewer, is not listed.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Bob", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.tv_unblock).getVisibility()); // a stranger, not a blocked user
    }

    @Test
    public void numberLeftOnTheInviteLinksPageThatRegistersIsListedAsInvited() throws Exception {
        final InviteFriendActivity invite = Robolectric.buildActivity(InviteFriendActivity.class).setup().get();
        final Intent[] share = new Intent[1];
        waitFor(() -> {
            // The button is clicked again on each poll until a share screen starts, since an early
            // click may start nothing.
            invite.findViewById(R.id.btn_invite).performClick();
            return (share[0] = shadowOf(invite).getNextStartedActivity()) != null;
        });
        String url = share[0].getStringExtra("share_url");
        // The invite code is read back from the shared URL's query.
        String code = android.net.Uri.parse(url).getQueryParameter("inviteCode");
        // The invitee opens the link and leaves a number on its page (a web page, not the app).
        java.net.HttpURLConnection page = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        // Posts JSON to the link's URL; the reply must contain errno 0.
        page.setDoOutput(true);
        page.getOutputStream().write(new org.json.JSONObject().put("inviteCode", code)
                .put("areaCode", "86").put("telnumber", "13800000013").toString().getBytes("UTF-8"));
        assertTrue(new java.util.Scanner(page.getInputStream(), "UTF-8").useDelimiter("\\A").next().contains("\"errno\":0"));

        // Logging in the number that was left registers it as a user, Carol; ALICE then logs back
        // in.
        TestAccounts.login(context, "13800000013", "Carol");
        TestAccounts.login(context, ALICE, "Alice");
        InviteFriendActivity again = Robolectric.buildActivity(InviteFriendActivity.class).setup().get();
        final ListView list = (ListView) again.findViewById(R.id.listview);
        waitFor(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Carol", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        // tv_exp must read +20 once one invited number has registered.
        assertEquals("+20", ((TextView) again.findViewById(R.id.tv_exp)).getText().toString());
    }

    /** The phone's contacts as ContactsContract serves them (the app reads them through it). */
    public static class PhoneContacts extends android.content.ContentProvider {
        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            // The URI, projection and selection are ignored: every query gets the same two rows,
            // with ContactsContract's raw column names (data1 holds the number). The first number,
            // written with +86 and spaces, is BOB's account number; the second matches no account.
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(
                    new String[] {"_id", "display_name", "data1", "lookup", "contact_id", "sort_key"});
            cursor.addRow(new Object[] {1, "Bobby", "+86 138 0000 0012", "l1", 1, "Bobby"});
            cursor.addRow(new Object[] {2, "Dan", "139 0000 0099", "l2", 2, "Dan"});
            return cursor;
        }

        /**
         * Only reads are served; the other operations do nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(android.net.Uri uri) { return null; }
        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(android.net.Uri uri, String s, String[] a) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void phoneContactWhoIsAUserIsListedAsOneAndOthersCanBeInvited() throws Exception {
        // Registered under ContactsContract's authority so the app's contact queries reach
        // PhoneContacts.
        Robolectric.setupContentProvider(PhoneContacts.class, android.provider.ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        ContactFriendActivity screen = Robolectric.buildActivity(ContactFriendActivity.class).setup().get();
        final ListView list = (ListView) screen.findViewById(R.id.listview);
        // BOB's row shows his account name in parentheses in username; Dan's row shows the contact
        // name in name.
        waitFor(() -> row(list, "(Bob)", R.id.username) != null && row(list, "Dan", R.id.name) != null);
        // A contact who is not a user gets an invite button, and a user gets an add button.
        assertEquals(View.VISIBLE, row(list, "Dan", R.id.name).findViewById(R.id.tv_invite).getVisibility());
        assertEquals(View.VISIBLE, row(list, "(Bob)", R.id.username).findViewById(R.id.bt_add).getVisibility());
    }

    private static View row(ListView list, String text, int id) {
        // A null adapter gives null, so the list can be polled before it has data.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            View view = row.findViewById(id);
            // The given view must be a visible TextView whose text matches exactly; the first such
            // row is returned.
            if (view instanceof TextView && view.getVisibility() == View.VISIBLE && text.equals(((TextView) view).getText().toString())) {
                return row;
            }
        }
        return null;
    }
}
