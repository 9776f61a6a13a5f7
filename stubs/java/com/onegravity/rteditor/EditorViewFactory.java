/* Stand-in for the RTEditor rich-text editor (com.onegravity.rteditor, obfuscated; the app also imported its classes under the renamed packages editorcore./editorformat./editorstyle./editorutil., now pointed here), which is not served. It does the editor's real work on spans: font colour and size on the selection, and HTML in and out. */
package com.onegravity.rteditor;

import android.app.Activity;

/** The editor's link to its activity (for the dialogs and pickers of media effects, which the app does not use). */
public class EditorViewFactory {
    final Activity activity;

    public EditorViewFactory(Activity activity) {
        this.activity = activity;
    }
}
