/*
 * Forwards each setter to the one ConfirmDialog it creates and returns itself for chaining, with
 * several names as aliases for the same call. The methods that return ConfirmDialog split in two:
 * build and its aliases, such as setup and addCancelButton, make the cancel button visible without
 * showing anything, while show, create and setButtons display the dialog.
 */
package app.dialog;

import android.content.Context;

/**
 * Sets up a {@link ConfirmDialog}. The dialog exists from the constructor on, so the setters also work
 * after show(). It has a cancel and a confirm button unless setSingleButton() is called.
 */
public class AlertDialogBuilder {

    /**
     * The builder never replaces this instance, so getDialog, build and show all return the same
     * dialog.
     */
    private final ConfirmDialog dialog;

    public AlertDialogBuilder(Context context) {
        dialog = new ConfirmDialog(context);
    }

    public ConfirmDialog getDialog() {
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

    /**
     * setContent and setSpannableMessage pass the text through unchanged, so styled spans in the
     * CharSequence reach the TextView.
     */
    public AlertDialogBuilder setContent(CharSequence message) {
        return setMessage(message);
    }

    public AlertDialogBuilder setSpannableMessage(CharSequence message) {
        return setMessage(message);
    }

    /**
     * An empty or null text gives the confirm button its default label rather than a blank one.
     */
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
        dialog.setCancelVisible(false);
        return this;
    }

    /** The default buttons: cancel and confirm. */
    public ConfirmDialog build() {
        // build() forces the cancel button visible, so calling it after setSingleButton() brings
        // the cancel button back; build does not show the dialog.
        dialog.setCancelVisible(true);
        return dialog;
    }

    public ConfirmDialog setup() {
        return build();
    }

    public ConfirmDialog prepare() {
        return build();
    }

    public ConfirmDialog setDefaults() {
        return build();
    }

    public ConfirmDialog useDefaultButtons() {
        return build();
    }

    public ConfirmDialog withDefaultButtons() {
        return build();
    }

    public ConfirmDialog showButtons() {
        return build();
    }

    public ConfirmDialog showCancelButton() {
        return build();
    }

    /**
     * The cancel-named variants only make the button visible; its text and listener are unchanged.
     */
    public ConfirmDialog addCancelButton() {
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
    public ConfirmDialog setButtons(String title, String positive, String negative, ConfirmDialog.ConfirmListener listener) {
        // A null or empty title keeps whatever title was set before; null button texts fall back
        // to the default labels.
        if (title != null && title.length() > 0) dialog.setTitle(title);
        dialog.setPositiveText(positive);
        dialog.setNegativeText(negative);
        dialog.setConfirmListener(listener);
        // Only the confirm listener is set here, so the cancel button calls no listener unless
        // setNegativeListener is used on the returned dialog.
        return show();
    }

    public ConfirmDialog show() {
        dialog.show();
        return dialog;
    }

    /** Shows the dialog and returns it (callers attach the listeners to the returned dialog). */
    public ConfirmDialog create() {
        return show();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
