/*
 * A function whose behaviour depends on kind. Kind 0 maps a view to its parent when that parent is
 * a View, otherwise to null. Kind 1 yields true unless the view is the app root. Any other kind
 * keeps a ChainElement only if it is a TargetElement, else null.
 */
package app.bridge;

import android.view.View;
import android.view.ViewParent;

import chain.ChainElement;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import targets.TargetElement;

public final class ViewMapper implements Function1 {
    public final int kind;

    public ViewMapper(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object value) {
        switch (this.kind) {
            case 0:
                View view = (View) value;
                Intrinsics.checkNotNullParameter(view, "it");
                ViewParent parent = view.getParent();
                // A view whose parent is not a View, such as the top of a hierarchy, maps to null.
                return parent instanceof View ? (View) parent : null;
            case 1:
                View candidate = (View) value;
                Intrinsics.checkNotNullParameter(candidate, "it");
                // The comparison is by identity, not equals.
                return candidate != HostBridge.getRoot();
            default:
                ChainElement element = (ChainElement) value;
                return element instanceof TargetElement ? (TargetElement) element : null;
        }
    }
}
