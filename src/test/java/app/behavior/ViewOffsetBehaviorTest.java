/*
 * Checks with Robolectric that a ViewOffsetBehavior places its child at the margins a
 * CoordinatorLayout gives it. It also checks that the first layout creates one ViewOffsetHelper
 * bound to that child, and that later layouts keep that helper while it records the changed
 * position.
 */
package app.behavior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.view.View.MeasureSpec;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewOffsetBehaviorTest {
    @Test
    public void laysOutChildAndKeepsItsOffsetsAcrossLayouts() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CoordinatorLayout parent = new CoordinatorLayout(activity);
        View child = new View(activity);
        CoordinatorLayout.LayoutParams lp = new CoordinatorLayout.LayoutParams(50, 40);
        lp.leftMargin = 10;
        lp.topMargin = 20;
        // The empty anonymous body only makes an instance; no method is overridden, so the
        // behaviour's own layout code runs.
        ViewOffsetBehavior behavior = new ViewOffsetBehavior() {};
        lp.setBehavior(behavior);
        parent.addView(child, lp);

        layout(parent);
        assertEquals(20, child.getTop());
        assertEquals(10, child.getLeft());
        assertEquals(50, child.getWidth());
        // The first layout pass has created the helper and tied it to the child.
        ViewOffsetHelper helper = behavior.offsetHelper;
        assertSame(child, helper.view);

        lp.topMargin = 30;
        child.requestLayout();
        layout(parent);
        // The second pass reuses the same helper, which now records the top of 30 taken from the
        // new margin.
        assertSame(helper, behavior.offsetHelper);
        assertEquals(30, helper.layoutTop);
        assertEquals(10, helper.layoutLeft);
        assertEquals(30, child.getTop());
        assertEquals(10, child.getLeft());
    }

    private static void layout(CoordinatorLayout parent) {
        // Measures and lays the parent out at exactly 200 by 200 pixels, so the 50 by 40 child
        // fits and only its margins decide its place.
        parent.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
        parent.layout(0, 0, 200, 200);
    }
}
