/*
 * Dialog button callback that ignores which dialog and button were used. It always calls
 * HostBridge.notifyOnce with the stored target, callback and tag, then returns Unit.
 */
package app.bridge;

import android.content.DialogInterface;

import core.Unit;
import functions.BiAction;
import runtime.Action;
import runtime.ThreadHelper;

public final class DialogHandler implements BiAction {
    public final int tag;
    public final Action target;
    public final SessionDescriptor callback;

    public DialogHandler(int tag, Action target, SessionDescriptor callback) {
        this.tag = tag;
        this.target = target;
        this.callback = callback;
    }

    @Override
    public final Object invoke(Object dialog, Object which) {
        DialogInterface dialogInterface = (DialogInterface) dialog;
        ((Integer) which).intValue();
        ThreadHelper.checkNotNullParameter(dialogInterface, "<unused var>");
        HostBridge.notifyOnce(this.target, this.callback, this.tag);
        return Unit.instance;
    }
}
