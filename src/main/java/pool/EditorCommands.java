/*
 * Encoders of the edits the input method makes to a page group's text field, each a message for
 * the host's id: commit text (50), set the composing text (51), set the selection (54) and a named
 * action such as "cut" or "newline" (55). Offsets are absolute UTF-16 offsets in the field.
 */
package pool;

import app.bridge.BinaryMessageWriter;
import messaging.MessageDispatcher;

public final class EditorCommands {
    private EditorCommands() {
    }

    /** Replaces the selection with text; with replaceAll set, the whole text of field fieldId. */
    public static byte[] commitText(long viewId, boolean replaceAll, long fieldId, String text) {
        BinaryMessageWriter writer = MessageDispatcher.newMessage(50L, viewId);
        writer.writeBoolean(replaceAll);
        writer.writeLong(fieldId);
        writer.writeString(text);
        return writer.toByteArray();
    }

    /**
     * Sets the composing text, over start..end when hasRange is set (else over the current
     * composing region or selection), with the cursor range relative to the text.
     */
    public static byte[] setComposingText(long viewId, boolean hasRange, long start, long end, String text,
                                          long cursorStart, long cursorEnd) {
        BinaryMessageWriter writer = MessageDispatcher.newMessage(51L, viewId);
        writer.writeBoolean(hasRange);
        writer.writeLong(start);
        writer.writeLong(end);
        writer.writeString(text);
        writer.writeLong(cursorStart);
        writer.writeLong(cursorEnd);
        return writer.toByteArray();
    }

    public static byte[] setSelection(long viewId, long start, long end) {
        BinaryMessageWriter writer = MessageDispatcher.newMessage(54L, viewId);
        writer.writeLong(start);
        writer.writeLong(end);
        return writer.toByteArray();
    }

    public static byte[] performAction(long viewId, String action) {
        BinaryMessageWriter writer = MessageDispatcher.newMessage(55L, viewId);
        writer.writeString(action);
        return writer.toByteArray();
    }
}
