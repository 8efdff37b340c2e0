/*
 * Remembers the view that a ViewOffsetBehavior lays out, with the top and left the last layout
 * pass gave it.
 */
package app.behavior;

import android.view.View;

public final class ViewOffsetHelper {
    public final View view;
    public int layoutTop;
    public int layoutLeft;

    public ViewOffsetHelper(View view) {
        this.view = view;
    }
}
