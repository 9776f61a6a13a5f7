package com.zebra.android.article.colorpicker;

/**
 * Told of the colour chosen in a {@link ColorPickerDialog} and of the dialog closing.
 */
public interface ColorPickerListener {

    /**
     * dialogId is the one given to the builder; color is the full ARGB value of the swatch.
     */
    void onColorSelected(int dialogId, int color);

    /**
     * Follows every close, including one right after onColorSelected.
     */
    void onColorPickerDismiss(int dialogId);
}
