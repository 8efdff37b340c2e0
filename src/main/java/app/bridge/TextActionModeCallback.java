/*
 * Shows the editor's text-selection toolbar with cut, copy, paste and select-all entries and
 * applies the chosen one to the editor's text state. The list in menuModel.b gives the order of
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

import java.util.List;
import java.util.Map;

import pool.BridgeUtils;

/**
 * Callback2 is used so onGetContentRect can place a floating toolbar near the selection.
 */
public final class TextActionModeCallback extends ActionMode.Callback2 {

    public final androidx.emoji2.text.n_2 menuModel;
    public final AccessibilityHost editor;
    public final Rect contentRect;

    public TextActionModeCallback(
        androidx.emoji2.text.n_2 menuModel,
        AccessibilityHost editor,
        Rect contentRect
    ) {
        this.menuModel = menuModel;
        this.editor = editor;
        this.contentRect = contentRect;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        s2.d_2.e(mode, "m");
        s2.d_2.e(menu, "menu");
        // Pairs each known action name with the string resource id that menu.add uses as the
        // item's title.
        Map<String, Integer> map = l2.w_2.s0(new k2.b_2[] {new k2.b_2("cut", Integer.valueOf(17039363)), new k2.b_2("copy", Integer.valueOf(17039361)), new k2.b_2("paste", Integer.valueOf(17039371)), new k2.b_2("selectAll", Integer.valueOf(17039373))});
        int i = 0;
        // The index counts every list entry, even skipped ones. This keeps item ids equal to list
        // positions. For ["copy", "share", "paste"], copy gets id 0 and paste gets id 2.
        for (Object str : (List) menuModel.b) {
            int j = i + 1;
            // i can only be negative after int overflow.
            if (i < 0) {
                l2.k_2.t0();
                throw null;
            }
            Integer num = (Integer) map.get((String) str);
            // Names not in the map get no menu item.
            if (num != null) {
                menu.add(0, i, i, num.intValue());
            }
            i = j;
        }
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        s2.d_2.e(mode, "m");
        s2.d_2.e(menu, "menu");
        // Returning false tells the framework the menu built in onCreateActionMode was not
        // changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        s2.d_2.e(mode, "m");
        s2.d_2.e(item, "item");
        String str = (String)l2.j_2.y0((List)menuModel.b, item.getItemId());
        // Nothing is applied when the lookup returns null. The toolbar still closes.
        if (str != null) AccessibilityHost.setEditState(editor, BridgeUtils.applyMenuAction(editor.editState, str));
        mode.finish();
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        s2.d_2.e(mode, "m");
        // Clears the editor's reference so the ended mode is not reused.
        editor.actionMode = null;
    }

    @Override
    public void onGetContentRect(ActionMode mode, View view, Rect outRect) {
        s2.d_2.e(mode, "m");
        s2.d_2.e(view, "v");
        s2.d_2.e(outRect, "out");
        // Always copies the fixed rectangle from the constructor. It never measures the view.
        outRect.set(contentRect);
    }
}
