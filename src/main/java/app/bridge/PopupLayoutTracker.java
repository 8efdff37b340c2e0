/*
 * Measures an anchor view, supplied by a subclass, against either its session's dialog window or
 * the app's root view. It sends the anchor's size in dp, the display density and five inset
 * overlaps as a message tagged 10 for the session. sendMetrics, also reached through refresh, is
 * the entry point and calls computeInsets unless an editor is attached. lastMetrics remembers the
 * values last sent, so a refresh with an unchanged layout sends nothing.
 */
package app.bridge;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;

import java.util.Arrays;

import androidx.core.graphics.Insets;
import messaging.MessageDispatcher;
import kotlin.jvm.internal.Intrinsics;

public abstract class PopupLayoutTracker {
    public final Context context;
    public final long sessionId;
    public int backgroundColor;
    public AccessibilityHost editor;
    /**
     * Null until the first send; afterwards it holds the eight values most recently sent.
     */
    public double[] lastMetrics;
    /** Sends metrics on each layout pass of the anchor view; createPage adds it once. */
    public final LayoutChangeListener layoutListener = new LayoutChangeListener(0, this);

    public PopupLayoutTracker(Context context, long sessionId) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        this.sessionId = sessionId;
    }

    public abstract View getAnchorView();
    public abstract void applyBackgroundColor(int color);

    public void release() {}

    /**
     * Returns top, left, bottom and right overlaps with the safe area, plus a fifth bottom overlap
     * measured against a second bottom value. The ValueSeries is looked up by session id, then
     * through its stack. If one is found, measurement uses its dialog's decor view, with
     * safeInsets for the first four values and imeInsets for the fifth.
     */
    public final int[] computeInsets() {
        long id = this.sessionId;
        ValueSeries series = PageStackManager.sheetsById.get(id);
        if (series == null) {
            PageStack stack = PageStackManager.stacks.get(id);
            if (stack != null) {
                series = PageStackManager.sheetsByStack.get(stack);
            } else {
                series = null;
            }
        }
        int[] overlaps = null;
        if (series != null) {
            Dialog dialog = series.dialog;
            Window window = dialog == null ? null : dialog.getWindow();
            View decorView = window == null ? null : window.getDecorView();
            // A missing window or decor view, or one with zero width or height, gives five zeros,
            // which are returned without falling back to the root view.
            if (decorView == null) {
                overlaps = new int[5];
            } else if (decorView.getWidth() == 0 || decorView.getHeight() == 0) {
                overlaps = new int[5];
            } else {
                int offsetLeft = 0;
                int offsetTop = 0;
                View anchorView = getAnchorView();
                // 累加锚点视图到 DecorView 的偏移
                while (anchorView != null && anchorView != decorView) {
                    offsetLeft += anchorView.getLeft();
                    offsetTop += anchorView.getTop();
                    ViewParent parent = anchorView.getParent();
                    anchorView = parent instanceof View ? (View) parent : null;
                }
                // An anchor with zero width or height is measured as if it filled the decor view
                // in that dimension.
                int width = getAnchorView().getWidth() > 0 ? getAnchorView().getWidth() : decorView.getWidth();
                int height = getAnchorView().getHeight() > 0 ? getAnchorView().getHeight() : decorView.getHeight();
                int bottom = offsetTop + height;
                // Each value is how far the anchor reaches into an inset band, floored at 0. With
                // an initial bottom of 48 on an 800 px decor view the band starts at 752, so an
                // anchor ending at 780 gives 28 and one ending at 700 gives 0.
                overlaps = new int[]{Math.max(0, series.safeInsets.top - offsetTop), Math.max(0, series.safeInsets.left - offsetLeft), Math.max(0, bottom - (decorView.getHeight() - series.safeInsets.bottom)), Math.max(0, (offsetLeft + width) - (decorView.getWidth() - series.safeInsets.right)), Math.max(0, bottom - (decorView.getHeight() - series.imeInsets.bottom))};
            }
        }
        if (overlaps != null) {
            return overlaps;
        }
        // With no ValueSeries for this session, the same measurement runs against the root view.
        // It uses safeInsets for the four sides and contentInsets' bottom for the fifth value.
        View root = HostBridge.getRoot();
        int rootLeft = 0;
        int rootTop = 0;
        View anchorView = getAnchorView();
        while (anchorView != null && anchorView != root) {
            rootLeft += anchorView.getLeft();
            rootTop += anchorView.getTop();
            ViewParent parent = anchorView.getParent();
            anchorView = parent instanceof View ? (View) parent : null;
        }
        int width = getAnchorView().getWidth() > 0 ? getAnchorView().getWidth() : root.getWidth();
        int height = getAnchorView().getHeight() > 0 ? getAnchorView().getHeight() : root.getHeight();
        Insets insets = HostBridge.safeInsets;
        int spaceBelow = root.getHeight() - (rootTop + height);
        int spaceRight = root.getWidth() - (rootLeft + width);
        return new int[]{Math.max(0, insets.top - rootTop), Math.max(0, insets.left - rootLeft), Math.max(0, insets.bottom - spaceBelow), Math.max(0, insets.right - spaceRight), Math.max(0, HostBridge.contentInsets.bottom - spaceBelow)};
    }

    public void refresh() {
        sendMetrics();
    }

    /**
     * Does nothing while the root has no width. Sizes and insets are divided by density into dp,
     * so 1080 px at density 2.75 is about 392.7. With an editor attached, all insets are sent as
     * zero.
     */
    public final void sendMetrics() {
        View root = HostBridge.getRoot();
        if (root.getWidth() == 0) {
            return;
        }
        double density = HostBridge.getDisplayDensity();
        int width = getAnchorView().getWidth() > 0 ? getAnchorView().getWidth() : root.getWidth();
        int height = (getAnchorView().getHeight() > 0 ? getAnchorView() : root).getHeight();
        int[] insets;
        if (this.editor != null) {
            insets = new int[5];
        } else {
            insets = computeInsets();
        }
        double widthDp = width / density;
        double heightDp = height / density;
        double[] metrics = {widthDp, heightDp, density, insets[0] / density, insets[1] / density, insets[2] / density, insets[3] / density, insets[4] / density};
        double[] previous = this.lastMetrics;
        // 仅在尺寸或边距变化时发送
        if (previous == null || !Arrays.equals(previous, metrics)) {
            // Stored before sending, so the next call compares against these exact values.
            // Arrays.equals on doubles needs exact equality, so even a tiny change resends.
            this.lastMetrics = metrics;
            double metricWidth = metrics[0];
            double metricHeight = metrics[1];
            double metricDensity = metrics[2];
            double insetTop = metrics[3];
            double insetLeft = metrics[4];
            double insetBottom = metrics[5];
            double insetRight = metrics[6];
            double extraBottom = metrics[7];
            long id = this.sessionId;
            BinaryMessageWriter writer = MessageDispatcher.createMessage(10, id);
            writer.writeDouble(metricWidth);
            writer.writeDouble(metricHeight);
            writer.writeDouble(metricDensity);
            writer.writeDouble(insetTop);
            writer.writeDouble(insetLeft);
            writer.writeDouble(insetBottom);
            writer.writeDouble(insetRight);
            writer.writeDouble(extraBottom);
            MessageDispatcher.send(Looper.myLooper(), writer.toByteArray());
        }
    }
}
