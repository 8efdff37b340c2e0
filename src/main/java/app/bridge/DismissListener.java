/*
 * Removes the owner's sheet with PageStackManager when its dialog is dismissed, but only while the
 * owner is neither ready nor running.
 */
package app.bridge;

import android.content.DialogInterface;

public final class DismissListener implements DialogInterface.OnDismissListener {

    public final ValueSeries owner;

    public DismissListener(ValueSeries owner) {
        this.owner = owner;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // The dismissal arrives after onDestroy has reset ready and cleared owner: a dialog the
        // sheet no longer owns leaves the sheet open, to be shown again on the next activity.
        if (owner.owner != dialog) return;
        if (!owner.ready && !owner.running) {
            PageStackManager.removeSheet(owner, true);
        }
    }
}
