/*
 * A task whose invoke() does one of two page actions chosen by mode, and then returns Unit. Modes 0
 * and any other value pop the target page. Mode 1 sends a type 21 message asking the target
 * session for the tab before the selected one.
 */
package app.bridge;

import android.os.Looper;

import messaging.MessageDispatcher;

public final class CountingTask implements kotlin.jvm.functions.Function0 {

    public final int mode;
    public final PopupLayoutTracker target;

    public CountingTask(PopupLayoutTracker target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0: {
                PageStackManager.popPage(target, true);
                return kotlin.Unit.INSTANCE;
            }
            case 1: {

                TabGroup group = PageStackManager.pageStates.get(target.sessionId);
                // A session with no TabGroup counts as 1, so no message is sent.
                int count = group != null ? group.titleCount : 1;
                if (count > 1) {
                    BinaryMessageWriter writer = MessageDispatcher.newMessage(21L, target.sessionId);
                    // Example: titleCount 3 sends 2. At 1 or below nothing is sent.
                    writer.writeLong(count - 1);
                    byte[] bytes = writer.toByteArray();
                    MessageDispatcher.send(Looper.myLooper(), bytes);
                }
                return kotlin.Unit.INSTANCE;
            }
            default: {
                PageStackManager.popPage(target, true);
                return kotlin.Unit.INSTANCE;
            }
        }
    }
}
