/*
 * The clipboard's text and whether the clipboard held an item at all.
 */
package clipboard;

import app.bridge.BinaryMessageWriter;

public final class ClipboardText {
    public String text = "";
    public boolean found;

    public final void writeTo(BinaryMessageWriter writer) {
        writer.writeString(text);
        writer.writeBoolean(found);
    }
}
