/*
 * Bridges Android's input-method calls to an editor whose text is kept elsewhere. Every edit is
 * encoded with EditorCommands or MessageDispatcher into a byte message for the host's view id and
 * sent through AccessibilityHost.dispatch. Reads are answered from the host's cached
 * EditorSelection and its textBetween method, so selection, length and text all come from that
 * cache. Apart from performContextMenuAction with an unknown id, every method reports the call as
 * handled.
 */
package app.bridge;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;

import messaging.MessageDispatcher;
import pool.EditorCommands;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public final class EditorInputConnection extends BaseInputConnection {
    /**
     * The only state held; every read and every outgoing message goes through this host.
     */
    public final AccessibilityHost editor;

    public EditorInputConnection(AccessibilityHost accessibilityHost, InputView targetView) {
        super(targetView, false);
        this.editor = accessibilityHost;
    }

    @Override
    public final boolean commitCompletion(CompletionInfo completionInfo) {
        Intrinsics.checkNotNullParameter(completionInfo, "c");
        CharSequence text = completionInfo.getText();
        if (text != null) {
            AccessibilityHost accessibilityHost = this.editor;
            AccessibilityHost.dispatch(accessibilityHost, EditorCommands.commitText(accessibilityHost.hostId, false, 0L, text.toString()));
        }
        return true;
    }

    @Override
    public final boolean commitCorrection(CorrectionInfo correctionInfo) {
        // Only checked for null; the correction itself is not forwarded anywhere.
        Intrinsics.checkNotNullParameter(correctionInfo, "c");
        return true;
    }

    /**
     * Commits the text. Unless newCursorPosition is 1, it then sends a second message that moves a
     * collapsed cursor to a position computed from the cached selection end.
     */
    @Override
    public final boolean commitText(CharSequence text, int newCursorPosition) {
        Intrinsics.checkNotNullParameter(text, "t");
        AccessibilityHost accessibilityHost = this.editor;
        AccessibilityHost.dispatch(accessibilityHost, EditorCommands.commitText(accessibilityHost.hostId, false, 0L, text.toString()));
        int length = text.length();
        if (newCursorPosition == 1) {
            return true;
        }
        EditorSelection editorSelection = accessibilityHost.selection;
        int selectionEnd = (int) editorSelection.selectionEnd;
        // Positive positions count from the selection end: n = 2 with end 10 gives 11. Zero or
        // negative ones count back past the committed text: "abc" with end 10 and n = 0 gives 10 -
        // 3 + 0 = 7. The result is clamped to 0..length, so 11 with length 8 becomes 8.
        long cursor = RangesKt.coerceIn(newCursorPosition > 0 ? (selectionEnd + newCursorPosition) - 1 : (selectionEnd - length) + newCursorPosition, 0, (int) editorSelection.textLength);
        AccessibilityHost.dispatch(accessibilityHost, EditorCommands.setSelection(accessibilityHost.hostId, cursor, cursor));
        return true;
    }

    /**
     * Sends message 53 for this view with both counts as longs, unchanged and unclamped, as UTF-16
     * unit counts exactly as the IME gives them.
     */
    @Override
    public final boolean deleteSurroundingText(int beforeLength, int afterLength) {
        AccessibilityHost accessibilityHost = this.editor;
        BinaryMessageWriter writer = MessageDispatcher.createMessage(53L, accessibilityHost.hostId);
        writer.writeLong((long) beforeLength);
        writer.writeLong((long) afterLength);
        AccessibilityHost.dispatch(accessibilityHost, writer.toByteArray());
        return true;
    }

    /**
     * Converts code-point counts into UTF-16 unit counts using the cached text, then sends the
     * same message 53 as deleteSurroundingText.
     */
    @Override
    public final boolean deleteSurroundingTextInCodePoints(int beforeLength, int afterLength) {
        AccessibilityHost accessibilityHost = this.editor;
        EditorSelection editorSelection = accessibilityHost.selection;
        long selectionStart = editorSelection.selectionStart;
        long selectionEnd = editorSelection.selectionEnd;
        int min = (int) Math.min(selectionStart, selectionEnd);
        int max = (int) Math.max(selectionStart, selectionEnd);
        // A code point spans at most two UTF-16 units, so a window of twice the requested count
        // always holds enough text. Both windows are clamped to 0 and to the cached length.
        CharSequence before = accessibilityHost.textBetween(Math.max(0, min - beforeLength * 2), min);
        CharSequence after = accessibilityHost.textBetween(max, Math.min((int) accessibilityHost.selection.textLength, max + (afterLength * 2)));
        String beforeText = before.toString();
        int length = beforeText.length();
        String afterText = after.toString();
        // Walks back from the window's end by up to beforeLength code points. With "a" plus a
        // two-unit emoji before a cursor at 3 and beforeLength 1, the window is the emoji alone,
        // offsetByCodePoints(2, -1) is 0, so 2 units are deleted.
        int deleteBefore = beforeText.length() - beforeText.offsetByCodePoints(length, -Math.min(beforeLength, beforeText.codePointCount(0, beforeText.length())));
        // Counting forward from 0, the offset equals the unit length of the first afterLength code
        // points, capped at the code points actually present.
        int deleteAfter = afterText.offsetByCodePoints(0, Math.min(afterLength, afterText.codePointCount(0, afterText.length())));
        BinaryMessageWriter writer = MessageDispatcher.createMessage(53L, accessibilityHost.hostId);
        writer.writeLong((long) deleteBefore);
        writer.writeLong((long) deleteAfter);
        AccessibilityHost.dispatch(accessibilityHost, writer.toByteArray());
        return true;
    }

    /**
     * Built by hand rather than through a helper: tag 52 followed by the view id, with no other
     * fields.
     */
    @Override
    public final boolean finishComposingText() {
        AccessibilityHost accessibilityHost = this.editor;
        long hostId = accessibilityHost.hostId;
        BinaryMessageWriter writer = new BinaryMessageWriter();
        writer.writeTag(52);
        writer.writeLong(hostId);
        AccessibilityHost.dispatch(accessibilityHost, writer.toByteArray());
        return true;
    }

    /**
     * Only up to 64 characters before the selection start are examined. The offset given to
     * getCapsMode is where the start sits in that window: start 10 gives window 0..10 and offset
     * 10, start 200 gives window 136..200 and offset 64.
     */
    @Override
    public final int getCursorCapsMode(int reqModes) {
        AccessibilityHost accessibilityHost = this.editor;
        EditorSelection editorSelection = accessibilityHost.selection;
        long selectionStart = editorSelection.selectionStart;
        long selectionEnd = editorSelection.selectionEnd;
        int min = (int) Math.min(selectionStart, selectionEnd);
        return TextUtils.getCapsMode(accessibilityHost.textBetween(Math.max(0, min - 64), min).toString(), Math.min(min, 64), reqModes);
    }

    /**
     * Ignores the request and flags and returns the whole cached text. The selection is shifted to
     * be relative to textOffset: offset 100 and selection start 105 give 5.
     */
    @Override
    public final ExtractedText getExtractedText(ExtractedTextRequest extractedTextRequest, int flags) {
        EditorSelection editorSelection = this.editor.selection;
        ExtractedText extractedText = new ExtractedText();
        extractedText.text = editorSelection.text;
        long offset = editorSelection.baseOffset;
        extractedText.startOffset = (int) offset;
        extractedText.selectionStart = (int) editorSelection.selectionStart - (int) offset;
        extractedText.selectionEnd = (int) editorSelection.selectionEnd - (int) offset;
        return extractedText;
    }

    /**
     * Uses min and max, so a reversed selection still yields its text; a collapsed selection
     * returns null rather than an empty string.
     */
    @Override
    public final CharSequence getSelectedText(int flags) {
        AccessibilityHost accessibilityHost = this.editor;
        EditorSelection editorSelection = accessibilityHost.selection;
        long selectionStart = editorSelection.selectionStart;
        long selectionEnd = editorSelection.selectionEnd;
        int min = (int) Math.min(selectionStart, selectionEnd);
        int max = (int) Math.max(selectionStart, selectionEnd);
        if (min == max) {
            return null;
        }
        return accessibilityHost.textBetween(min, max);
    }

    /**
     * Reads forward from the larger selection end, clamped to the cached length: end 10, n 5 and
     * length 12 give 10..12.
     */
    @Override
    public final CharSequence getTextAfterCursor(int n, int flags) {
        AccessibilityHost accessibilityHost = this.editor;
        EditorSelection editorSelection = accessibilityHost.selection;
        long selectionStart = editorSelection.selectionStart;
        long selectionEnd = editorSelection.selectionEnd;
        int max = (int) Math.max(selectionStart, selectionEnd);
        return accessibilityHost.textBetween(max, Math.min((int) accessibilityHost.selection.textLength, max + n));
    }

    /**
     * Reads backward from the smaller selection end, clamped at 0, so fewer than n characters come
     * back near the start of the text.
     */
    @Override
    public final CharSequence getTextBeforeCursor(int n, int flags) {
        AccessibilityHost accessibilityHost = this.editor;
        EditorSelection editorSelection = accessibilityHost.selection;
        long selectionStart = editorSelection.selectionStart;
        long selectionEnd = editorSelection.selectionEnd;
        int min = (int) Math.min(selectionStart, selectionEnd);
        return accessibilityHost.textBetween(Math.max(0, min - n), min);
    }

    /**
     * Maps the four standard ids (select all, cut, copy, paste) to named actions. Any other id
     * returns false, the only call in this class reported as unhandled.
     */
    @Override
    public final boolean performContextMenuAction(int id) {
        AccessibilityHost accessibilityHost = this.editor;
        if (id != android.R.id.selectAll) {
            if (id != android.R.id.cut) {
                if (id != android.R.id.copy) {
                    if (id != android.R.id.paste) {
                        return false;
                    }
                    AccessibilityHost.dispatch(accessibilityHost, EditorCommands.performAction(accessibilityHost.hostId, "paste"));
                    return true;
                }
                AccessibilityHost.dispatch(accessibilityHost, EditorCommands.performAction(accessibilityHost.hostId, "copy"));
                return true;
            }
            AccessibilityHost.dispatch(accessibilityHost, EditorCommands.performAction(accessibilityHost.hostId, "cut"));
            return true;
        }
        AccessibilityHost.dispatch(accessibilityHost, EditorCommands.performAction(accessibilityHost.hostId, "selectAll"));
        return true;
    }

    /**
     * The action code is not examined: every editor action, whatever its code, is sent as a
     * newline.
     */
    @Override
    public final boolean performEditorAction(int actionCode) {
        AccessibilityHost accessibilityHost = this.editor;
        AccessibilityHost.dispatch(accessibilityHost, EditorCommands.performAction(accessibilityHost.hostId, "newline"));
        return true;
    }

    /**
     * Only key-down events (action 0) are translated; key-ups are dropped but still reported as
     * handled. Known codes map to named actions: tab, deleteForward, newline for two different
     * codes, deleteBackward and the four arrow directions.
     */
    @Override
    public final boolean sendKeyEvent(KeyEvent keyEvent) {
        AccessibilityHost accessibilityHost = this.editor;
        long hostId = accessibilityHost.hostId;
        Intrinsics.checkNotNullParameter(keyEvent, "e");
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = keyEvent.getKeyCode();
            if (keyCode != KeyEvent.KEYCODE_TAB) {
                if (keyCode != KeyEvent.KEYCODE_FORWARD_DEL) {
                    if (keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER && keyCode != KeyEvent.KEYCODE_ENTER) {
                        if (keyCode != KeyEvent.KEYCODE_DEL) {
                            switch (keyCode) {
                                case KeyEvent.KEYCODE_DPAD_UP:
                                    AccessibilityHost.dispatch(accessibilityHost, EditorCommands.performAction(hostId, "up"));
                                    break;
                                case KeyEvent.KEYCODE_DPAD_DOWN:
                                    AccessibilityHost.dispatch(accessibilityHost, EditorCommands.performAction(hostId, "down"));
                                    break;
                                case KeyEvent.KEYCODE_DPAD_LEFT:
                                    AccessibilityHost.dispatch(accessibilityHost, EditorCommands.performAction(hostId, "left"));
                                    break;
                                case KeyEvent.KEYCODE_DPAD_RIGHT:
                                    AccessibilityHost.dispatch(accessibilityHost, EditorCommands.performAction(hostId, "right"));
                                    break;
                                default:
                                    // Any other key is committed as text only when it produces a
                                    // character, because getUnicodeChar returns 0 for keys without
                                    // one. Character.toChars yields a surrogate pair for
                                    // supplementary code points.
                                    if (keyEvent.getUnicodeChar() > 0) {
                                        char[] chars = Character.toChars(keyEvent.getUnicodeChar());
                                        Intrinsics.checkNotNullExpressionValue(chars, "toChars(...)");
                                        AccessibilityHost.dispatch(accessibilityHost, EditorCommands.commitText(hostId, false, 0L, new String(chars)));
                                    }
                                    break;
                            }
                        } else {
                            AccessibilityHost.dispatch(accessibilityHost, EditorCommands.performAction(hostId, "deleteBackward"));
                        }
                    } else {
                        AccessibilityHost.dispatch(accessibilityHost, EditorCommands.performAction(hostId, "newline"));
                    }
                } else {
                    AccessibilityHost.dispatch(accessibilityHost, EditorCommands.performAction(hostId, "deleteForward"));
                }
            } else {
                AccessibilityHost.dispatch(accessibilityHost, EditorCommands.performAction(hostId, "tab"));
            }
        }
        return true;
    }

    /**
     * Puts the range in ascending order within 0..length and ends composing when nothing is left.
     * Otherwise it marks the region only while the current selection lies inside it.
     */
    @Override
    public final boolean setComposingRegion(int start, int end) {
        int min = Math.min(start, end);
        if (min < 0) {
            min = 0;
        }
        int max = Math.max(start, end);
        AccessibilityHost accessibilityHost = this.editor;
        EditorSelection editorSelection = accessibilityHost.selection;
        long length = editorSelection.textLength;
        int regionEnd = max;
        if (max > ((int) length)) {
            regionEnd = (int) length;
        }
        // A range that is empty after clamping, such as 5..5 or a start beyond the length,
        // finishes composing instead.
        if (min >= regionEnd) {
            finishComposingText();
        } else {
            long selectionStart = editorSelection.selectionStart;
            long selectionEnd = editorSelection.selectionEnd;
            int selectionMin = (int) Math.min(selectionStart, selectionEnd);
            int selectionMax = (int) Math.max(selectionStart, selectionEnd);
            // A selection outside the region sends nothing, yet true is still returned. For
            // example, range 4..9 with length 7 becomes 4..7, and a cursor at 5 gives relative
            // offsets 1 and 1 with the text between 4 and 7.
            if (selectionMin >= min && selectionMax <= regionEnd) {
                int relativeStart = selectionMin - min;
                int relativeEnd = selectionMax - min;
                CharSequence region = accessibilityHost.textBetween(min, regionEnd);
                AccessibilityHost.dispatch(accessibilityHost, EditorCommands.setComposingText(accessibilityHost.hostId, true, min, regionEnd, region.toString(), relativeStart, relativeEnd));
            }
        }
        return true;
    }

    /**
     * The cursor offset within the composing text is its length for any positive position and 0
     * otherwise. So "abc" with 1 or 3 gives 3, and with 0 or -2 gives 0.
     */
    @Override
    public final boolean setComposingText(CharSequence text, int newCursorPosition) {
        Intrinsics.checkNotNullParameter(text, "t");
        long cursor = text.length();
        if (newCursorPosition <= 0) {
            cursor = 0;
        }
        AccessibilityHost accessibilityHost = this.editor;
        AccessibilityHost.dispatch(accessibilityHost, EditorCommands.setComposingText(accessibilityHost.hostId, false, 0L, 0L, text.toString(), cursor, cursor));
        return true;
    }

    /**
     * Start and end go through as given, without ordering or clamping against the cached length.
     */
    @Override
    public final boolean setSelection(int start, int end) {
        AccessibilityHost accessibilityHost = this.editor;
        AccessibilityHost.dispatch(accessibilityHost, EditorCommands.setSelection(accessibilityHost.hostId, start, end));
        return true;
    }
}
