/*
 * Runs one of four UI tasks, chosen by actionId, when posted to a thread. Id 0 reapplies night
 * mode to the current activity, or sends a type 4 message when there is no activity. Id 1
 * refreshes the back callback. Id 2 runs Native's release loop. Any other id makes only the last
 * page or modal container under the root visible.
 */
package app.bridge;

import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;

import dev.mygo.MyGoActivity;
import dev.mygo.Native;

import messaging.MessageDispatcher;

public final class DeferredAction implements Runnable {

    public final int actionId;

    public DeferredAction (int actionId) {
        this.actionId = actionId;
    }

    @Override
    public final void run() {
        switch (this.actionId) {
            case 0: {
                // The looper is read before the branch so the fallback message goes to the current
                // thread's dispatcher.
                Looper looper = Looper.myLooper();
                MyGoActivity activity = HostBridge.activity;
                if (activity != null) {
                    // The configuration change is dispatched only when applyNightMode returns
                    // true. It gets a copy of the current configuration.
                    if (HostBridge.applyNightMode(activity))
                        activity.onConfigurationChanged(new Configuration(activity.getResources().getConfiguration()));
                } else {
                    BinaryMessageWriter writer = new BinaryMessageWriter();
                    writer.writeType(4L);
                    MessageDispatcher.send(looper, writer.toByteArray());
                }
                break;
            }
            case 1: {
                HostBridge.updateBackCallback();
                break;
            }
            case 2: {
                Native.runReleaseLoop();
                break;
            }
            default: {
                // Only the topmost page container stays visible.
                int last = HostBridge.getRoot().getChildCount() - 1;
                if (last >= 0) {
                    int i = 0;
                    while (true) {
                        View child = HostBridge.getRoot().getChildAt(i);
                        if  (child instanceof PageStack || child instanceof StackTabs) {
                            child.setVisibility(i == last ? View.VISIBLE : View.INVISIBLE);
                        }
                        if (i == last)
                            break;
                        i++;
                    }
                }
                break;
            }
        }
    }
}
