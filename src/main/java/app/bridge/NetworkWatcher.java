/*
 * Default-network callback: every change of the network or of its capabilities, and its loss,
 * runs onChange, which reports the new state to the native side (ResultTask kind 0, tag 16).
 */
package app.bridge;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import kotlin.jvm.functions.Function0;

public final class NetworkWatcher extends ConnectivityManager.NetworkCallback {
    public final Function0<?> onChange;

    public NetworkWatcher(Function0<?> onChange) {
        this.onChange = onChange;
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        onChange.invoke();
    }

    @Override
    public void onLost(Network network) {
        onChange.invoke();
    }
}
