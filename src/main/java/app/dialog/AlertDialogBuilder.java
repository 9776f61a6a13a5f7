package app.dialog;

import android.content.Context;

/**
 * Sets up a {@link Dialog2}. The dialog exists from the constructor on, so the setters also work
 * after show(). It has a cancel and a confirm button unless setSingleButton() is called.
 */
public class AlertDialogBuilder {

    private final Dialog2 dialog;

    public AlertDialogBuilder(Context context) {
        dialog = new Dialog2(context);
    }

    public Dialog2 getDialog() {
        return dialog;
    }

    public AlertDialogBuilder setTitle(CharSequence title) {
        dialog.setTitle(title);
        return this;
    }

    public AlertDialogBuilder setMessage(CharSequence message) {
        dialog.setMessage(message);
        return this;
    }

    public AlertDialogBuilder setContent(CharSequence message) {
        return setMessage(message);
    }

    public AlertDialogBuilder setSpannableMessage(CharSequence message) {
        return setMessage(message);
    }

    public AlertDialogBuilder setPositiveText(String text) {
        dialog.setPositiveText(text);
        return this;
    }

    public AlertDialogBuilder setConfirmText(String text) {
        return setPositiveText(text);
    }

    public AlertDialogBuilder setButtonText(String text) {
        return setPositiveText(text);
    }

    public AlertDialogBuilder setPositiveButton(String text) {
        return setPositiveText(text);
    }

    public AlertDialogBuilder setNegativeText(String text) {
        dialog.setNegativeText(text);
        return this;
    }

    public AlertDialogBuilder setCancelText(String text) {
        return setNegativeText(text);
    }

    public AlertDialogBuilder setNegativeButton(String text) {
        return setNegativeText(text);
    }

    /** Only the confirm button. */
    public AlertDialogBuilder setSingleButton() {
        // This lasts only until build() or one of its aliases is called.
        dialog.setCancelVisible(false);
        return this;
    }

    /** The default buttons: cancel and confirm. */
    public Dialog2 build() {
        // This always makes cancel visible again, so calling it or any alias after setSingleButton
        // undoes that choice.
        dialog.setCancelVisible(true);
        return dialog;
    }

    public Dialog2 setup() {
        return build();
    }

    public Dialog2 prepare() {
        return build();
    }

    public Dialog2 setDefaults() {
        return build();
    }

    public Dialog2 useDefaultButtons() {
        return build();
    }

    public Dialog2 withDefaultButtons() {
        return build();
    }

    public Dialog2 showButtons() {
        return build();
    }

    public Dialog2 showCancelButton() {
        return build();
    }

    public Dialog2 addCancelButton() {
        return build();
    }

    /** The back key and a touch outside may close the dialog. */
    public AlertDialogBuilder setCancelable() {
        return setCancelable(true);
    }

    public AlertDialogBuilder setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    /** Only the buttons close the dialog. */
    public AlertDialogBuilder setNoCancel() {
        return setCancelable(false);
    }

    public AlertDialogBuilder disableCancel() {
        return setCancelable(false);
    }

    public AlertDialogBuilder setData(Object data) {
        dialog.setData(data);
        return this;
    }

    public AlertDialogBuilder setTag(Object tag) {
        dialog.setTag(tag);
        return this;
    }

    /** Sets the title (none when empty), the two button texts and the confirm listener, then shows the dialog. */
    public Dialog2 setButtons(String title, String positive, String negative, Dialog2.ConfirmListener listener) {
        // A null or empty title leaves any title set earlier.
        if (title != null && title.length() > 0) dialog.setTitle(title);
        // Null or empty button texts fall back to the dialog's default labels.
        dialog.setPositiveText(positive);
        dialog.setNegativeText(negative);
        // Replaces any earlier confirm listener; the cancel listener is left as it was.
        dialog.setConfirmListener(listener);
        // The dialog is shown at once, not merely configured.
        return show();
    }

    public Dialog2 show() {
        dialog.show();
        return dialog;
    }

    /** Shows the dialog and returns it (callers attach the listeners to the returned dialog). */
    public Dialog2 create() {
        // Unlike build() and its aliases, this puts the dialog on screen.
        return show();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
