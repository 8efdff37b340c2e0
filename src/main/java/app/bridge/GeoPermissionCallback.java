/*
 * Turns a boolean decision into a WebView geolocation answer for the stored origin, without asking
 * WebView to retain it.
 */
package app.bridge;

import android.webkit.GeolocationPermissions;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class GeoPermissionCallback implements Function1<Boolean, Unit> {
    public final GeolocationPermissions.Callback callback;
    public final String origin;

    public GeoPermissionCallback(String origin, GeolocationPermissions.Callback callback) {
        this.callback = callback;
        this.origin = origin;
    }

    @Override
    public final Unit invoke(Boolean granted) {
        // The argument must be a non-null Boolean, otherwise the unboxing throws.
        callback.invoke(origin, granted.booleanValue(), false);
        return Unit.INSTANCE;
    }
}
