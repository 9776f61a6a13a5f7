package app.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Window;
import android.widget.TextView;

import com.zebra.paoyou.R;

/**
 * A small progress dialog with a message, shown while a request or task runs.
 */
public class LoadingDialog extends Dialog {

    private final TextView messageView;

    public LoadingDialog(Context context) {
        super(context);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.helper_loading_dialog);
        messageView = (TextView) findViewById(R.id.helper_loading_message);
        // Touches outside do not close the dialog. Back still does, since it stays cancelable.
        setCanceledOnTouchOutside(false);
    }

    /** Creates and shows a loading dialog. */
    public static LoadingDialog show(Activity activity, String message) {
        // Takes an Activity, because a dialog window needs one to show.
        LoadingDialog dialog = new LoadingDialog(activity);
        dialog.setMessage(message);
        dialog.show();
        return dialog;
    }

    /** An empty message keeps the default text. */
    public void setMessage(String message) {
        messageView.setText(TextUtils.isEmpty(message) ? getContext().getText(R.string.helper_loading) : message);
    }

    public void close() {
        // Checking isShowing makes repeated close calls do nothing.
        if (isShowing()) {
            dismiss();
        }
    }
}
