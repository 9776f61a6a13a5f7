// Stand-in for the device camera app (the camera is a device): it answers the app's
// MediaStore.ACTION_IMAGE_CAPTURE request by writing a plain grey picture to the EXTRA_OUTPUT uri
// the request names, and returns RESULT_OK, so the "take a photo" path of the code runs.
package standin.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.OutputStream;

public class CameraStandInActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri output = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        int result = RESULT_CANCELED;
        OutputStream out = null;
        try {
            if (output != null) {
                Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
                picture.eraseColor(Color.GRAY);
                out = getContentResolver().openOutputStream(output);
                if (picture.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                    result = RESULT_OK;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) out.close();
            } catch (Exception ignored) {
            }
        }
        setResult(result);
        finish();
    }
}
