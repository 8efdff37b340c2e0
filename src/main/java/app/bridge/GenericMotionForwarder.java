/*
 * Forwards scroll events from a view in the web host to the accessibility host's editor view, when
 * one exists. Each event is copied and moved into the editor's coordinates before it is passed on.
 */
package app.bridge;

import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

public final class GenericMotionForwarder implements View.OnGenericMotionListener {

    public final WebViewHost owner;

    public GenericMotionForwarder(WebViewHost owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onGenericMotion(View view, MotionEvent event) {
        // Forward pointer scroll events to the editor view, translated into its coordinates.
        if (event.isFromSource(InputDevice.SOURCE_CLASS_POINTER) && event.getActionMasked() == MotionEvent.ACTION_SCROLL) {
            // Without an accessibility host the event is not consumed and default handling runs.
            AccessibilityHost host = owner.editor;
            if (host != null) {
                kotlin.jvm.internal.Intrinsics.checkNotNull(view);
                int[] source = new int[2];
                int[] target = new int[2];
                view.getLocationInWindow(source);
                InputView editorView = host.getInputView();
                editorView.getLocationInWindow(target);
                // A copy is offset so the original event stays unchanged for other handlers. The
                // copy is recycled once used.
                MotionEvent eventCopy = MotionEvent.obtain(event);
                // Shifts by the difference in window positions. With the source at (0,100) and the
                // editor at (0,40), a point at y 10 becomes y 70 for the editor.
                eventCopy.offsetLocation(
                    (float)(source[0] - target[0]),
                    (float)(source[1] - target[1])
                );
                boolean handled = editorView.onGenericMotionEvent(eventCopy);
                eventCopy.recycle();
                // The event is consumed only if the editor handled it. Otherwise false lets the
                // source view handle it.
                if (handled) {
                    return true;
                }
            }
        }
        return false;
    }
}
