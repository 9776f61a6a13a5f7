/*
 * Runs the settings screen's update, feedback, help and agreement actions against local API and IM
 * servers. The update tests publish a release on the API server and tap the check row. Then they
 * either follow the update dialog into DownloadService until the installer view intent appears and
 * compare the stored file byte for byte, or expect the is_newest toast and no dialog. The feedback
 * test sends a chat message and reads the receiver from what the IM server recorded. The page
 * tests check only the URL that WebActivity loads, and work finishing off the main thread is
 * awaited with TestAccounts.waitFor polls.
 */
package com.zebra.android.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.zebra.android.service.DownloadService;
import com.zebra.android.user.TestAccounts;
import com.zebra.android.util.ServerConfig;
import com.zebra.android.xmpp.ChatActivity;
import com.zebra.paoyou.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import app.util.StorageUtil;
import standin.api.ApiServer;
import standin.api.ImHttpServer;
import standin.api.SettingEndpoints;
import update.UpdateDialog;

/**
 * O1: the update check (a newer release opens the update dialog, whose download stores the file;
 * the same version is "the newest"), feedback (the settings' row opens the chat with the team)
 * and the help and agreement pages.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateAndFeedbackTest {
    /**
     * Application context used by the assertions; set before each test.
     */
    private Application app;

    /**
     * Rule supplied by TestAccounts and applied around every test in the class.
     */
    @Rule public final ExternalResource standIn = TestAccounts.standIn();

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void aNewerVersionIsOfferedAndItsDownloadStoresTheFile() throws Exception {
        // A 20000-byte payload filled with i * 31 cut to a byte (0, 31, 62, 93, ...), so
        // neighbouring bytes differ and a truncated or shifted download fails the array
        // comparison.
        byte[] apk = new byte[20000];
        for (int i = 0; i < apk.length; i++) {
            apk[i] = (byte) (i * 31);
        }
        // Publishes version 1.1 with its notes and file; the dialog title assertion below expects
        // that version number.
        SettingEndpoints.publish(ApiServer.state(), "1.1", "Faster start", apk);
        final SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.it_iv_check_for_updates).performClick();
        // The check runs asynchronously, so the test polls until the latest dialog is an
        // UpdateDialog.
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() instanceof UpdateDialog;
            }
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.views_update_title, "1.1"), shadowOf(dialog).getTitle().toString());
        // The positive button starts the download; idling the main looper lets posted work run
        // before the started service is read.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent download = shadowOf(settings).getNextStartedService();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());

        final File file = new File(StorageUtil.getDir(app), "zebra.apk");
        // Removes any file left by an earlier run, so the byte comparison sees only this download.
        file.delete();
        // The service is driven by hand with the captured intent; startCommand passes flags 0 and
        // start id 1.
        Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peek leaves the intent queued, so the getNextStartedActivity call below still
                // finds it and checks its MIME type.
                Intent next = shadowOf(app).peekNextStartedActivity();
                return next != null && Intent.ACTION_VIEW.equals(next.getAction());
            }
        });
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        assertEquals("application/vnd.android.package-archive", shadowOf(app).getNextStartedActivity().getType());
    }

    @Test
    public void theSameVersionIsTheNewest() throws Exception {
        // Publishes version 1.0, which the test expects not to count as newer than the running
        // build.
        SettingEndpoints.publish(ApiServer.state(), "1.0", "This build", new byte[] {1});
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.it_iv_check_for_updates).performClick();
        waitForToast(app.getString(R.string.is_newest));
        // No UpdateDialog may have been shown for that version.
        assertTrue(!(ShadowAlertDialog.getLatestAlertDialog() instanceof UpdateDialog));
    }

    @Test
    public void theFeedbackRowOpensTheChatWithTheTeam() throws Exception {
        TestAccounts.login(app, "13700000025", "Fay");
        // The IM server is started only for this test and is stopped in finally, even when an
        // assertion fails.
        ImHttpServer.start();
        try {
            SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
            settings.findViewById(R.id.it_iv_feedback).performClick();
            ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
            ((EditText) chat.findViewById(R.id.et_messagecontent)).setText("The map opens slowly");
            chat.findViewById(R.id.btn_send).performClick();
            TestAccounts.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // Polls until exactly one message has reached the IM server; both reads below
                    // use that entry.
                    return ImHttpServer.messages().size() == 1;
                }
            });
            // Feedback must be addressed to the account given by ServerConfig.getFeedbackUserId.
            assertEquals(ServerConfig.getFeedbackUserId(app), ImHttpServer.messages().get(0).get("receiver"));
            assertEquals("The map opens slowly", ImHttpServer.messages().get(0).get("message"));
        } finally {
            ImHttpServer.stop();
        }
    }

    @Test
    public void helpAndAgreementPagesOpenInTheWebScreen() throws Exception {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.it_iv_help).performClick();
        // help_url is a path; assertPageOpened appends it to the site base URL.
        assertPageOpened(shadowOf(settings).getNextStartedActivity(), app.getString(R.string.help_url));

        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        about.findViewById(R.id.tv_protocol).performClick();
        assertPageOpened(shadowOf(about).getNextStartedActivity(), app.getString(R.string.zebra_agreement_url));
    }

    /** The WebActivity opened loads the page at this path of the app's website. */
    private void assertPageOpened(Intent intent, String path) throws Exception {
        // Replays the intent built by the tapped screen into a real WebActivity. The loaded URL
        // must equal the about_official_website_content string followed by the path.
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        assertEquals(app.getString(R.string.about_official_website_content) + path,
                shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    /**
     * Polls until the latest toast has exactly this text; an earlier toast with other text does
     * not end the wait.
     */
    private static void waitForToast(final String text) throws Exception {
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }
}
