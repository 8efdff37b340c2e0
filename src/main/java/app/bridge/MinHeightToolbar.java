/*
 * A toolbar that, after normal measuring, raises its height to at least top padding plus minimum
 * height plus bottom padding, within the limits of the height spec.
 */
package app.bridge;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.appbar.MaterialToolbar;

public final class MinHeightToolbar extends MaterialToolbar {
    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int topAndMinHeight = getPaddingTop() + getMinimumHeight();
        // A measured height of zero is left alone. For example, paddings of 10 and 10 with minimum
        // 56 and measured 60 become resolveSize(76, spec), which an AT_MOST or EXACTLY spec can
        // still cap.
        if (1 <= getMeasuredHeight() && getMeasuredHeight() < topAndMinHeight + getPaddingBottom())
            setMeasuredDimension(
                    getMeasuredWidth(),
                    View.resolveSize(topAndMinHeight + getPaddingBottom(), heightMeasureSpec)
            );
    }

    public MinHeightToolbar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
}
