/*
 * Dialog button callback that ignores which dialog and button were used. It always calls
 * HostBridge.notifyOnce with the stored flag, request and index, then returns Unit.
 */
package app.bridge;

import android.content.DialogInterface;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class DialogHandler implements Function2<Object, Object, Unit> {
    public final int index;
    public final Ref.BooleanRef answered;
    public final SessionDescriptor request;

    public DialogHandler(int index, Ref.BooleanRef answered, SessionDescriptor request) {
        this.index = index;
        this.answered = answered;
        this.request = request;
    }

    @Override
    public final Unit invoke(Object dialog, Object which) {
        DialogInterface dialogInterface = (DialogInterface) dialog;
        Intrinsics.checkNotNullParameter(dialogInterface, "<unused var>");
        HostBridge.notifyOnce(this.answered, this.request, this.index);
        return Unit.INSTANCE;
    }
}
