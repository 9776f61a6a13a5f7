/* Stand-in for the RTEditor rich-text editor (com.onegravity.rteditor, obfuscated; the app also imported its classes under the renamed packages editorcore./editorformat./editorstyle./editorutil., now pointed here), which is not served. It does the editor's real work on spans: font colour and size on the selection, and HTML in and out. */
package com.onegravity.rteditor;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/** The editor manager: registers the editors of a screen and lets them go when the screen ends. */
public class EditorManager {
    private final EditorController controller;
    private final List<RTEditText> editors = new ArrayList<>();

    public EditorManager(EditorController controller, Bundle savedInstanceState) {
        this.controller = controller;
    }

    /** Registers an editor, with rich-text editing on or off. */
    public void c(RTEditText editor, boolean richText) {
        editor.richText = richText;
        editors.add(editor);
    }

    /** Called from the screen's onDestroy: lets the editors go. */
    public void a(boolean isSaved) {
        editors.clear();
    }

    /** Called from the screen's onSaveInstanceState: the editors' text is saved by the views themselves, so nothing is added. */
    public void a(Bundle outState) {
    }
}
