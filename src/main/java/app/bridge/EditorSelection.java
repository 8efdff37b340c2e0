/*
 * The state of the text field the native side is editing, as Host call 74 sends it: whether a
 * field is active, its id and bounds (dp), its configuration (multiline, obscured, input type,
 * action, capitalization, autofill hint, autocorrect), and a window of its text starting at
 * baseOffset, with the field's full length and the selection and composing ranges as absolute
 * offsets. AccessibilityHost keeps the current one and replaces the ranges from native replies.
 */
package app.bridge;

public final class EditorSelection {
    public boolean active;
    public long keyboardRequest;
    public long fieldId;
    public double x;
    public double y;
    public double width;
    public double height;
    public boolean multiline;
    public boolean obscureText;
    public String inputType = "";
    public String inputAction = "";
    public String capitalization = "";
    public String autofillHint = "";
    public String autocorrect = "";
    public String text = "";
    public long baseOffset;
    public long textLength;
    public long selectionStart;
    public long selectionEnd;
    public long composingStart;
    public long composingEnd;
}
