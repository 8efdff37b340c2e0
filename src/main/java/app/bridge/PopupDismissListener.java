/*
 * When a popup menu closes, this removes its temporary anchor view from the root and reports the
 * chosen item to the target. The report is a type 18 message for info.callbackId carrying holder.element, sent on
 * the current thread's dispatcher.
 */
package app.bridge;

import android.os.Looper;
import android.view.View;
import android.widget.PopupMenu;

import kotlin.jvm.internal.Ref;
import messaging.MessageDispatcher;

public final class PopupDismissListener implements PopupMenu.OnDismissListener {

    public final View anchorView;
    public final ScreenUpdate info;
    public final Ref.LongRef holder;

    public PopupDismissListener(View anchorView, ScreenUpdate info, Ref.LongRef holder) {
        this.anchorView = anchorView;
        this.info = info;
        this.holder = holder;
    }

    @Override
    public final void onDismiss(PopupMenu popupMenu) {
        // The anchor is removed first so it does not stay in the layout after the popup is gone.
        HostBridge.getRoot().removeView(anchorView);
        long targetId = info.callbackId;
        // This holds whatever id was last stored in the holder, for example by
        // MenuItemSelectListener.
        long selectedId = holder.element;
        BinaryMessageWriter writer = MessageDispatcher.newMessage(18L, targetId);
        writer.writeLong(selectedId);
        byte[] bytes = writer.toByteArray();

        MessageDispatcher.send(Looper.myLooper(), bytes);
    }
}
