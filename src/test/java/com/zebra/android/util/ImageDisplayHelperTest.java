/*
 * Checks that ImageDisplayHelper.displayDefault, given an empty address, replaces a picture an
 * ImageView already shows. The test waits until the view's drawable becomes a ColorDrawable.
 */
package com.zebra.android.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;

import com.zebra.android.user.TestAccounts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageDisplayHelperTest {

    /** A row reused for an item without a picture no longer shows the earlier item's picture. */
    @Test
    public void emptyAddressReplacesTheEarlierPictureWithThePlaceholder() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final ImageView view = new ImageView(activity);
        // A 4×4 bitmap plays the picture that an earlier item left in a reused row.
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
        ImageDisplayHelper.displayDefault(activity, view, "");
        TestAccounts.settle();
        TestAccounts.waitFor(() -> view.getDrawable() instanceof ColorDrawable);
    }
}
