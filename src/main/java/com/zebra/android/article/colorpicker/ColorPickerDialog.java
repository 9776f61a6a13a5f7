/*
 * A DialogFragment created through its Builder, which copies the id and colour into both the
 * fields and the arguments bundle. onCreateDialog reads them back from the arguments, builds the
 * swatch grid and picks the listener. A tap reports through onColorSelected, and every close, a
 * tap included, ends in onColorPickerDismiss with the same id.
 */
package com.zebra.android.article.colorpicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.GridLayout;

/**
 * Text colour picker: a grid of colour swatches; a tap reports the colour to the listener and
 * closes the dialog. The swatch of the current colour is drawn larger. Only the preset swatches
 * are offered, so the alpha-slider and presets settings are kept but change nothing.
 */
public class ColorPickerDialog extends DialogFragment {

    /**
     * Listed in grid order, four per row, so these eight fill two rows. The current colour matches
     * a swatch only when it equals one of these values exactly, alpha included.
     */
    private static final int[] COLORS = {0xff000000, 0xff666666, 0xffe53935, 0xfffb8c00,
            0xfffdd835, 0xff43a047, 0xff1e88e5, 0xff8e24aa};

    private int dialogId;
    private int color = 0xff000000;
    private ColorPickerListener listener;

    public static Builder builder() {
        return new Builder();
    }

    public void setListener(ColorPickerListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            dialogId = args.getInt("dialogId");
            // The field's value is the fallback when the key is absent.
            color = args.getInt("color", color);
        }
        // A listener set explicitly wins; otherwise the host activity is used if it implements the
        // interface. A listener set on an earlier instance does not carry over to a re-created
        // fragment.
        if (listener == null && getActivity() instanceof ColorPickerListener) {
            listener = (ColorPickerListener) getActivity();
        }
        GridLayout grid = new GridLayout(getActivity());
        grid.setColumnCount(4);
        // 48 dp converted to pixels; for example, 144 px at density 3.
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        for (final int c : COLORS) {
            View swatch = new View(getActivity());
            swatch.setBackgroundColor(c);
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = size;
            lp.height = size;
            // The swatch of the current colour gets half the margin: at 144 px that is 12 px on
            // each side instead of 24 px.
            int margin = c == color ? size / 12 : size / 6;
            lp.setMargins(margin, margin, margin, margin);
            swatch.setLayoutParams(lp);
            // Describes the swatch by its RGB hex value, with the alpha byte masked off.
            swatch.setContentDescription(String.format("#%06X", c & 0xffffff));
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    color = c;
                    if (listener != null) {
                        listener.onColorSelected(dialogId, c);
                    }
                    // dismiss() leads to onDismiss, so every selection is followed by the dismiss
                    // callback.
                    dismiss();
                }
            });
            grid.addView(swatch);
        }
        return new AlertDialog.Builder(getActivity()).setView(grid).create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onColorPickerDismiss(dialogId);
        }
    }

    public static class Builder {
        private int dialogId;
        private int color = Color.BLACK;
        private boolean showAlphaSlider;
        private boolean showPresets = true;

        public Builder setDialogId(int dialogId) {
            this.dialogId = dialogId;
            return this;
        }

        public Builder setColor(int color) {
            this.color = color;
            return this;
        }

        public Builder setShowAlphaSlider(boolean showAlphaSlider) {
            this.showAlphaSlider = showAlphaSlider;
            return this;
        }

        public Builder setShowPresets(boolean showPresets) {
            this.showPresets = showPresets;
            return this;
        }

        /**
         * The values go into the arguments as well as the fields, because onCreateDialog reads the
         * arguments, and a re-created fragment keeps only those.
         */
        public ColorPickerDialog build() {
            ColorPickerDialog dialog = new ColorPickerDialog();
            dialog.dialogId = dialogId;
            dialog.color = color;
            Bundle args = new Bundle();
            args.putInt("dialogId", dialogId);
            args.putInt("color", color);
            dialog.setArguments(args);
            return dialog;
        }
    }
}
