/*
 * Adapts a DialogHandler to DialogInterface.OnClickListener by boxing the clicked button index and
 * passing it, with the dialog, to handler.invoke.
 */
package app.bridge;

import android.content.DialogInterface;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final DialogHandler handler;

    public DialogClickListener(DialogHandler handler, int kind) {
        this.kind = kind;
        this.handler = handler;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Every kind value, including unknown ones, forwards the click the same way.
        switch (this.kind) {
            case 0:
                this.handler.invoke(dialog, Integer.valueOf(which));
                break;
            case 1:
                this.handler.invoke(dialog, Integer.valueOf(which));
                break;
            default:
                this.handler.invoke(dialog, Integer.valueOf(which));
                break;
        }
    }
}
