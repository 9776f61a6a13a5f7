/* Stand-in for the RTEditor rich-text editor (com.onegravity.rteditor, obfuscated; the app also imported its classes under the renamed packages editorcore./editorformat./editorstyle./editorutil., now pointed here), which is not served. It does the editor's real work on spans: font colour and size on the selection, and HTML in and out. */
package com.onegravity.rteditor;

import android.content.Context;

/** The editor's API object: its context, activity link and media storage. */
public class EditorController {
    final Context context;
    final EditorViewFactory viewFactory;
    final EditorCallback callback;

    public EditorController(Context context, EditorViewFactory viewFactory, EditorCallback callback) {
        this.context = context;
        this.viewFactory = viewFactory;
        this.callback = callback;
    }
}
