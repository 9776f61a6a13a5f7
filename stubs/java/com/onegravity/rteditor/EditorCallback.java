/* Stand-in for the RTEditor rich-text editor (com.onegravity.rteditor, obfuscated; the app also imported its classes under the renamed packages editorcore./editorformat./editorstyle./editorutil., now pointed here), which is not served. It does the editor's real work on spans: font colour and size on the selection, and HTML in and out. */
package com.onegravity.rteditor;

import android.content.Context;

/** Where the editor would store inserted media (external storage or not); the app inserts none. */
public class EditorCallback {
    final Context context;
    final boolean externalStorage;

    public EditorCallback(Context context, boolean externalStorage) {
        this.context = context;
        this.externalStorage = externalStorage;
    }
}
