/*
 * Holds back drawing of a view until the host bridge is in the foreground or an uptime deadline
 * passes, then lets drawing resume.
 */
package app.bridge;

import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;

public final class PreDrawWaiter implements ViewTreeObserver.OnPreDrawListener {
    public final long deadlineMillis;
    public final View view;

    public PreDrawWaiter(long deadlineMillis, View view) {
        this.deadlineMillis = deadlineMillis;
        this.view = view;
    }

    /**
     * Returning false cancels the pending draw pass. Once either condition holds, the listener
     * removes itself so later frames are not checked; for example, a deadline of 1500 blocks
     * frames at uptime 1200 and releases them at 1500.
     */
    @Override // android.view.ViewTreeObserver.OnPreDrawListener
    public final boolean onPreDraw() {
        if (HostBridge.isForeground || SystemClock.uptimeMillis() >= this.deadlineMillis) {
            this.view.getViewTreeObserver().removeOnPreDrawListener(this);
            return true;
        }
        return false;
    }
}
