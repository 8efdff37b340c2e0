/*
 * From Android 12 the system keeps an app's night mode across launches. A new process follows the
 * system again (as HostBridge.nightMode 0 does below Android 12) until the app sets a theme mode.
 */
package compat;

import android.app.UiModeManager;

import androidx.annotation.RequiresApi;

public final class UiModeCompat {
    private UiModeCompat() {
    }

    @RequiresApi(31)
    public static void apply(UiModeManager manager) {
        manager.setApplicationNightMode(UiModeManager.MODE_NIGHT_AUTO);
    }
}
