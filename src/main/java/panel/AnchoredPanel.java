/*
 * A panel whose content view is sized against a frame view and whose badge follows an anchor
 * view; LayoutChangeListener's third kind keeps both in step with the frame's layout.
 */
package panel;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.material.badge.BadgeDrawable;

public class AnchoredPanel extends FrameLayout {
    public View contentView;
    public View anchorView;
    public View frameView;
    public BadgeDrawable badge;
    public int sizingMode;
    public int requestedWidth;
    public int maxWidth;
    public int edgeMargin;

    public AnchoredPanel(Context context) {
        super(context);
    }
}
