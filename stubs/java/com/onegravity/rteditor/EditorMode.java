/* Stand-in for the RTEditor rich-text editor (com.onegravity.rteditor, obfuscated; the app also imported its classes under the renamed packages editorcore./editorformat./editorstyle./editorutil., now pointed here), which is not served. It does the editor's real work on spans: font colour and size on the selection, and HTML in and out. */
package com.onegravity.rteditor;

/** The format the editor's text is read out in. */
public enum EditorMode {
    HTML
}
