/*
 * Two listeners of PageStackManager in one class, picked by the target it is built with. For a
 * page menu (Snapshot) it handles the toolbar's item clicks: each click is sent to the native side
 * as tag 20 with the menu's page id and the item's position. For a sheet (ValueSeries) it takes the
 * window insets of the sheet's dialog: the safe-area insets go to safeInsets and the keyboard
 * insets to imeInsets, and the metrics of the sheet's pages are refreshed. The insets are passed on
 * unconsumed, so the dialog's own views still receive them.
 */
package handlers;

import android.os.Looper;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import app.bridge.BinaryMessageWriter;
import app.bridge.SheetHolder;
import app.bridge.Snapshot;
import app.bridge.ValueSeries;
import messaging.MessageDispatcher;

public final class ListenerAdapter implements Toolbar.OnMenuItemClickListener, OnApplyWindowInsetsListener {
    public final Object target;

    public ListenerAdapter(Snapshot menu) {
        this.target = menu;
    }

    public ListenerAdapter(ValueSeries sheet) {
        this.target = sheet;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        Snapshot menu = (Snapshot) target;
        BinaryMessageWriter writer = MessageDispatcher.newMessage(20L, menu.viewId);
        writer.writeLong(item.getItemId());
        MessageDispatcher.send(Looper.myLooper(), writer.toByteArray());
        return true;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        ValueSeries sheet = (ValueSeries) target;
        sheet.safeInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        sheet.imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime());
        for (SheetHolder page : sheet.stack.getPages()) page.sheetContent.refresh();
        return insets;
    }
}
