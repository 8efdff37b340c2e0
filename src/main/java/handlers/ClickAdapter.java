/*
 * A click listener that runs an action, such as a toolbar's navigation (back) action.
 */
package handlers;

import android.view.View;

import kotlin.jvm.functions.Function0;

public final class ClickAdapter implements View.OnClickListener {
    public final int kind;
    public final Function0 action;

    public ClickAdapter(int kind, Function0 action) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        action.invoke();
    }
}
