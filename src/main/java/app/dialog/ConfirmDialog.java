/*
 * Inflates the helper_dialog2 layout, keeps its title, message and two button views, and routes
 * both button clicks through one onClick. Text setters hide an empty title or message and put
 * default labels on empty buttons, while listener setters store one callback per button, with
 * several alias names for each. Every listener receives the dialog itself, so data and tag stored
 * earlier can be read back inside it.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zebra.paoyou.R;

/**
 * The app's confirm dialog: an optional title, a message, a cancel and a confirm button. A button
 * press dismisses the dialog (unless setAutoDismiss(false)) and then calls its listener. Usually
 * built through {@link AlertDialogBuilder}.
 */
public class ConfirmDialog extends Dialog implements View.OnClickListener {

    public interface ConfirmListener {
        void onConfirm(ConfirmDialog dialog);
    }

    private final TextView titleView;
    private final TextView messageView;
    private final Button cancelButton;
    private final Button confirmButton;
    private ConfirmListener confirmListener;
    private ConfirmListener negativeListener;
    private boolean autoDismiss = true;
    /**
     * The dialog itself never reads data or tag; they are kept only for callers.
     */
    private Object data;
    private Object tag;

    public ConfirmDialog(Context context) {
        super(context);
        // requestWindowFeature must come before setContentView; Android throws if a window feature
        // is requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.helper_dialog2);
        titleView = (TextView) findViewById(R.id.helper_dialog2_title);
        messageView = (TextView) findViewById(R.id.helper_dialog2_message);
        cancelButton = (Button) findViewById(R.id.helper_dialog2_cancel);
        confirmButton = (Button) findViewById(R.id.helper_dialog2_confirm);
        // Both buttons share this dialog as their click listener; onClick tells them apart by
        // identity.
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    /** An empty title hides the title line. */
    @Override
    public void setTitle(CharSequence title) {
        setText(titleView, title);
    }

    /** An empty message hides the message line. */
    public void setMessage(CharSequence message) {
        setText(messageView, message);
    }

    private static void setText(TextView view, CharSequence text) {
        view.setText(text);
        // GONE rather than INVISIBLE, so an empty title or message takes no space in the layout.
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /** An empty text keeps the default label. */
    public void setPositiveText(CharSequence text) {
        // The default is fetched with getText each time, so an empty text also restores the
        // default after a custom label was set.
        confirmButton.setText(TextUtils.isEmpty(text) ? getContext().getText(R.string.helper_dialog_ok) : text);
    }

    /** An empty text keeps the default label. */
    public void setNegativeText(CharSequence text) {
        cancelButton.setText(TextUtils.isEmpty(text) ? getContext().getText(R.string.helper_dialog_cancel) : text);
    }

    public void setConfirmListener(ConfirmListener listener) {
        this.confirmListener = listener;
    }

    public void setOnConfirmListener(ConfirmListener listener) {
        setConfirmListener(listener);
    }

    public void setPositiveListener(ConfirmListener listener) {
        setConfirmListener(listener);
    }

    public void setOnPositiveListener(ConfirmListener listener) {
        setConfirmListener(listener);
    }

    /** Called when the cancel button is pressed. */
    public void setNegativeListener(ConfirmListener listener) {
        this.negativeListener = listener;
    }

    public void setOnNegativeListener(ConfirmListener listener) {
        setNegativeListener(listener);
    }

    public void setCancelVisible(boolean visible) {
        cancelButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setCancelButtonVisible(boolean visible) {
        setCancelVisible(visible);
    }

    public void setShowCancel(boolean visible) {
        setCancelVisible(visible);
    }

    /** Whether the back key and a touch outside may close the dialog. */
    public void setCancelEnabled(boolean enabled) {
        setCancelable(enabled);
    }

    public void setAutoDismiss(boolean autoDismiss) {
        this.autoDismiss = autoDismiss;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    @Override
    public void onClick(View v) {
        // Dismissing first means the listener runs after the dialog is closed; with autoDismiss
        // off, the listener is responsible for dismissing it.
        if (autoDismiss) {
            dismiss();
        }
        // Any view other than the confirm button counts as cancel; only the two buttons have this
        // listener.
        ConfirmListener listener = v == confirmButton ? confirmListener : negativeListener;
        if (listener != null) {
            listener.onConfirm(this);
        }
    }
}
