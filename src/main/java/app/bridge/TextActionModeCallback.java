/*
 * Shows the editor's text-selection toolbar with cut, copy, paste and select-all entries and
 * sends the chosen one to the native side as an edit. The list in menuModel.names gives the order of
 * the entries. Each entry's position in that list becomes its menu item id, and
 * onActionItemClicked uses that id to find the action name again. On close, the editor's
 * actionMode reference is cleared. Each time the toolbar asks where the content is, it is given
 * the rectangle passed to the constructor.
 */
package app.bridge;

import android.graphics.Rect;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.Map;

import pool.EditorCommands;

/**
 * Callback2 is used so onGetContentRect can place a floating toolbar near the selection.
 */
public final class TextActionModeCallback extends ActionMode.Callback2 {

    public final TextMenuEntries menuModel;
    public final AccessibilityHost editor;
    public final Rect contentRect;

    public TextActionModeCallback(
        TextMenuEntries menuModel,
        AccessibilityHost editor,
        Rect contentRect
    ) {
        this.menuModel = menuModel;
        this.editor = editor;
        this.contentRect = contentRect;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(mode, "m");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(menu, "menu");
        // Pairs each known action name with the string resource id that menu.add uses as the
        // item's title.
        Map<String, Integer> titleIds = kotlin.collections.MapsKt.mapOf(new kotlin.Pair[] {new kotlin.Pair("cut", Integer.valueOf(android.R.string.cut)), new kotlin.Pair("copy", Integer.valueOf(android.R.string.copy)), new kotlin.Pair("paste", Integer.valueOf(android.R.string.paste)), new kotlin.Pair("selectAll", Integer.valueOf(android.R.string.selectAll))});
        int index = 0;
        // The index counts every list entry, even skipped ones. This keeps item ids equal to list
        // positions. For ["copy", "share", "paste"], copy gets id 0 and paste gets id 2.
        for (String name : menuModel.names) {
            int nextIndex = index + 1;
            // index can only be negative after int overflow.
            if (index < 0) {
                kotlin.collections.CollectionsKt.throwIndexOverflow();
                throw null;
            }
            Integer titleId = titleIds.get(name);
            // Names not in the map get no menu item.
            if (titleId != null) {
                menu.add(0, index, index, titleId.intValue());
            }
            index = nextIndex;
        }
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(mode, "m");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(menu, "menu");
        // Returning false tells the framework the menu built in onCreateActionMode was not
        // changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(mode, "m");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(item, "item");
        String name = kotlin.collections.CollectionsKt.getOrNull(menuModel.names, item.getItemId());
        // Nothing is applied when the lookup returns null. The toolbar still closes.
        if (name != null) editor.sendEdit(EditorCommands.performAction(editor.hostId, name));
        mode.finish();
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(mode, "m");
        // Clears the editor's reference so the ended mode is not reused.
        editor.actionMode = null;
    }

    @Override
    public void onGetContentRect(ActionMode mode, View view, Rect outRect) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(mode, "m");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(view, "v");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(outRect, "out");
        // Always copies the fixed rectangle from the constructor. It never measures the view.
        outRect.set(contentRect);
    }
}
