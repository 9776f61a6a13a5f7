/*
 * Builds an AlertDialog offering a new version, with the title and text taken from UpdateInfo. The
 * positive button starts DownloadService with the info and its download URL as extras, and the
 * dialog closes after any button.
 */
package update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.zebra.android.bo.UpdateInfo;
import com.zebra.android.service.DownloadService;
import com.zebra.paoyou.R;

/**
 * Offers the newest version; "Update" starts DownloadService on its download URL. A forced update
 * has no "Later" and can't be dismissed.
 */
public class UpdateDialog extends AlertDialog {

    public UpdateDialog(final Activity activity, final UpdateInfo info, boolean force) {
        super(activity);
        setTitle(activity.getString(R.string.views_update_title, info.getVersionName()));
        setMessage(info.getDescription());
        setButton(BUTTON_POSITIVE, activity.getString(R.string.views_update_now), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(activity, DownloadService.class);
                // These two extra keys have to match the keys DownloadService reads.
                intent.putExtra("constant_data", info);
                intent.putExtra("contant_url", info.getDownloadUrl());
                activity.startService(intent);
            }
        });
        // A forced update has only the Update button, and back or outside taps can't close it.
        // Otherwise Later just dismisses, since its listener is null.
        if (!force) {
            setButton(BUTTON_NEGATIVE, activity.getString(R.string.views_update_later), (OnClickListener) null);
        }
        setCancelable(!force);
    }
}
