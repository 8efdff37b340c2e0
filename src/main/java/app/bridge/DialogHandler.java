/*
 * Dialog button callback that ignores which dialog and button were used. It always calls
 * HostBridge.notifyOnce with the stored target, callback and tag, then returns Unit.
 */
package app.bridge;

import android.content.DialogInterface;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class DialogHandler implements Function2<Object, Object, Unit> {
    public final int tag;
    public final Ref.BooleanRef target;
    public final SessionDescriptor callback;

    public DialogHandler(int tag, Ref.BooleanRef target, SessionDescriptor callback) {
        this.tag = tag;
        this.target = target;
        this.callback = callback;
    }

    @Override
    public final Unit invoke(Object dialog, Object which) {
        DialogInterface dialogInterface = (DialogInterface) dialog;
        ((Integer) which).intValue();
        Intrinsics.checkNotNullParameter(dialogInterface, "<unused var>");
        HostBridge.notifyOnce(this.target, this.callback, this.tag);
        return Unit.INSTANCE;
    }
}
