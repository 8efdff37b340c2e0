/*
 * Removes the sheet with PageStackManager when its dialog is dismissed, but only while the
 * sheet is neither dismissing nor removed.
 */
package app.bridge;

import android.content.DialogInterface;

public final class DismissListener implements DialogInterface.OnDismissListener {

    public final ValueSeries sheet;

    public DismissListener(ValueSeries sheet) {
        this.sheet = sheet;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // The dismissal arrives after onDestroy has reset dismissing and cleared dialog: a dialog the
        // sheet no longer owns leaves the sheet open, to be shown again on the next activity.
        if (sheet.dialog != dialog) return;
        if (!sheet.dismissing && !sheet.removed) {
            PageStackManager.removeSheet(sheet, true);
        }
    }
}
