package com.zebra.android.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.zebra.android.service.DownloadService;
import com.zebra.android.user.TestAccounts;
import com.zebra.paoyou.R;

import org.json.JSONObject;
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
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import app.util.StorageUtil;
import standin.api.ApiServer;
import standin.api.SettingEndpoints;
import update.UpdateDialog;

/**
 * O1: the update check (a newer release opens the update dialog, whose download stores the file;
 * the same version is "the newest"), product feedback (kept by the server; an empty text is
 * refused) and the help and agreement pages.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateAndFeedbackTest {
    private Application app;

    @Rule public final ExternalResource standIn = TestAccounts.standIn();

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void aNewerVersionIsOfferedAndItsDownloadStoresTheFile() throws Exception {
        byte[] apk = new byte[20000];
        for (int i = 0; i < apk.length; i++) {
            apk[i] = (byte) (i * 31);
        }
        SettingEndpoints.publish(ApiServer.state(), "1.1", "Faster start", apk);
        final SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.it_iv_check_for_updates).performClick();
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() instanceof UpdateDialog;
            }
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.views_update_title, "1.1"), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent download = shadowOf(settings).getNextStartedService();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());

        final File file = new File(StorageUtil.getDir(app), "zebra.apk");
        file.delete();
        Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent next = shadowOf(app).peekNextStartedActivity();
                return next != null && Intent.ACTION_VIEW.equals(next.getAction());
            }
        });
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        assertEquals("application/vnd.android.package-archive", shadowOf(app).getNextStartedActivity().getType());
    }

    @Test
    public void theSameVersionIsTheNewest() throws Exception {
        SettingEndpoints.publish(ApiServer.state(), "1.0", "This build", new byte[] {1});
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.it_iv_check_for_updates).performClick();
        waitForToast(app.getString(R.string.is_newest));
        assertTrue(!(ShadowAlertDialog.getLatestAlertDialog() instanceof UpdateDialog));
    }

    @Test
    public void feedbackIsKeptByTheServerAndAnEmptyOneIsRefused() throws Exception {
        String userId = TestAccounts.login(app, "13700000025", "Fay").getUserId();
        FeedbackActivity page = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        page.findViewById(R.id.tv_titlebar_right).performClick();
        assertEquals(app.getString(R.string.feedback_content_null), ShadowToast.getTextOfLatestToast());

        ((EditText) page.findViewById(R.id.et_text)).setText("The map opens slowly");
        page.findViewById(R.id.tv_titlebar_right).performClick();
        waitForToast(app.getString(R.string.feedback_success));
        List<JSONObject> kept = SettingEndpoints.feedback(ApiServer.state());
        assertEquals(1, kept.size());
        assertEquals("The map opens slowly", kept.get(0).getString("content"));
        assertEquals(userId, kept.get(0).getString("userId"));
    }

    @Test
    public void helpAndAgreementPagesAreServed() throws Exception {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.it_iv_help).performClick();
        assertPageServed(shadowOf(settings).getNextStartedActivity(), app.getString(R.string.help_url));

        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        about.findViewById(R.id.tv_protocol).performClick();
        assertPageServed(shadowOf(about).getNextStartedActivity(), app.getString(R.string.zebra_agreement_url));
    }

    /** The WebActivity opened loads the page at this path, and the stand-in serves that path as HTML. */
    private void assertPageServed(Intent intent, String path) throws Exception {
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        String loaded = shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl();
        assertNotNull(loaded);
        assertTrue(loaded, loaded.endsWith(path));
        HttpURLConnection conn = (HttpURLConnection) new URL(ApiServer.baseUrl() + path).openConnection();
        assertEquals(200, conn.getResponseCode());
        assertTrue(conn.getContentType().startsWith("text/html"));
        InputStream in = conn.getInputStream();
        assertTrue(new String(readAll(in), "UTF-8").contains("<h1>"));
        in.close();
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void waitForToast(final String text) throws Exception {
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }
}
