/*
 * Checks two QR code paths against a local API server. The user's card screen must draw a QR image
 * whose decoded text equals the share link built from the server base URL and the logged-in user
 * id, and its save action must write a non-empty picture and broadcast a media scan for it. The
 * scan screen is fed pictures through its album button. A blank image must produce the failure
 * toast, and an image encoding a circle's share link must finish the screen and open that circle.
 * setUp starts the server and a bare host activity that is the context for logins, API calls and
 * the cache directory.
 */
package com.zebra.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zebra.android.bo.CircleInfo;
import com.zebra.android.circle.CircleActivity;
import com.zebra.android.ui.photo.PhotoAlbumActivity;
import com.zebra.android.user.TestAccounts;
import com.zebra.android.util.ServerConfig;
import com.zebra.paoyou.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import app.api.CircleApi;
import app.data.session.Navigator;
import app.data.session.Session;
import standin.api.ApiServer;

/** M1 my QR card carries my share link; M2 a QR picture picked from the album opens its circle. */
@RunWith(RobolectricTestRunner.class)
public class QrCodeTest {
    /**
     * Plain activity used only as a Context; no screen of the app runs in it.
     */
    private Activity host;

    @Before
    public void setUp() {
        // The server must be up before any login or API call in a test.
        ApiServer.start();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        // settle is called before logging out and stopping the server, so it runs while the server
        // still answers.
        TestAccounts.settle();
        TestAccounts.loggedOut(host);
        ApiServer.stop();
    }

    @Test
    public void myCardEncodesMyShareLink() throws Exception {
        String userId = TestAccounts.login(host, "13800000231", "Card Owner").getUserInfo().getUserId();
        BarCodeCardActivity card = Robolectric.buildActivity(BarCodeCardActivity.class).setup().get();
        // The image view's drawable must be a BitmapDrawable, or the cast fails.
        Bitmap qr = ((BitmapDrawable) ((ImageView) card.findViewById(R.id.iv_qr_code)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // Decodes the drawn pixels with ZXing, so the check covers what the screen actually
        // rendered rather than the string given to the encoder.
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        assertEquals(ServerConfig.getBaseUrl(host) + "/Application/ShareUserManager/shareUser.do?userId=" + userId, text);

        // "Save" writes the card as drawn, under its title bar, to a picture for the gallery.
        card.findViewById(R.id.tv_titlebar_right).performClick();
        assertEquals(card.getString(R.string.save_to_album), ShadowToast.getTextOfLatestToast());
        // The first broadcast sent by the application is taken as the scan request; its data URI
        // points at the saved picture.
        Intent scan = shadowOf(card.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertTrue(new File(scan.getData().getPath()).length() > 0);
    }

    @Test
    public void albumPictureOfACircleCodeOpensTheCircle() throws Exception {
        TestAccounts.login(host, "13800000232", "Scanner");
        CircleInfo circle = new CircleInfo();
        circle.setName("QR club");
        circle.setCircleType(2);
        // The API returns the created circle, which replaces the local object so its
        // server-assigned id is available for the link and the final check.
        circle = (CircleInfo) CircleApi.createCircle(host, Session.getUserId(Navigator.getSession(host)), circle).getData();
        // Built from getHost rather than getBaseUrl, with the circle id and an appkey parameter,
        // in the form the scan screen must recognise.
        String link = ServerConfig.getHost(host) + "/Application/shareCircleManager/shareCircle.do?circleId="
                + circle.getCircleId() + "&appkey=k";

        TestAccounts.settle();
        final BarCodeCheckActivity scan = Robolectric.buildActivity(BarCodeCheckActivity.class).setup().get();
        // The blank picture comes first; the screen must stay open after the failure toast so the
        // second pick reaches the same activity.
        pickPicture(scan, picture(null, "blank.png"));
        assertEquals(scan.getString(R.string.scan_image_failed), ShadowToast.getTextOfLatestToast());

        pickPicture(scan, picture(link, "circle.png"));
        // Decoding and the circle lookup finish asynchronously, so the test polls until the screen
        // finishes before reading the activity it started.
        TestAccounts.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return scan.isFinishing();
            }
        });
        Intent opened = shadowOf(scan).getNextStartedActivity();
        assertEquals(CircleActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(circle.getCircleId(), opened.getStringExtra("cloudconstant_circleId"));
    }

    /** Taps the album button and answers the album's single pick with the file's path. */
    private static void pickPicture(Activity scan, File file) {
        scan.findViewById(R.id.tv_titlebar_right).performClick();
        ShadowActivity shadow = shadowOf(scan);
        // The album is started for a result; the reply below carries the picture path under
        // constant_picture.
        Intent album = shadow.getNextStartedActivityForResult().intent;
        assertEquals(PhotoAlbumActivity.class.getName(), album.getComponent().getClassName());
        shadow.receiveResult(album, Activity.RESULT_OK, new Intent().putExtra("constant_picture", file.getPath()));
    }

    /** A PNG holding the text as a QR code, or a blank one when the text is null. */
    private File picture(String text, String name) throws Exception {
        BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        // new BitMatrix(300) is a 300 by 300 matrix with no bits set, which paints an all-white
        // image; otherwise the encoder returns a 300 by 300 matrix for the text.
        BitMatrix m = text == null ? new BitMatrix(300) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 300; y++) {
                // Set bits become black pixels and unset bits white, so ZXing can read the PNG
                // back.
                image.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xffffff);
            }
        }
        File file = new File(host.getCacheDir(), name);
        // ImageIO.write returns false when no writer exists for the format; asserting it stops the
        // test before a missing file is picked.
        assertTrue(ImageIO.write(image, "png", file));
        return file;
    }
}
