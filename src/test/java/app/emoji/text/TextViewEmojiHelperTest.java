/*
 * Checks that TextViewEmojiHelper reads the emojiCompatEnabled attribute and that the attribute
 * decides whether emoji input filtering and the emoji all-caps transformation are put on a
 * TextView. Both checks go by the simple class names of the view's filters and transformation.
 */
package app.emoji.text;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.TextView;
import androidx.appcompat.R;
import androidx.emoji2.text.EmojiCompat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextViewEmojiHelperTest {
    @Test
    public void readsAttributeAndTurnsEmojiSupportOnOrOff() {
        // A configuration whose font never loads: enough for the views helper to act on the view.
        EmojiCompat.init(new EmojiCompat.Config(loaderCallback -> { }) { });
        // A set-up Activity gives the TextView the themed context it needs.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView view = new TextView(activity);
        TextViewEmojiHelper helper = new TextViewEmojiHelper(view);

        AttributeSet off = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.emojiCompatEnabled, "false").build();
        helper.applyAttributes(off, 0);
        assertFalse(hasEmojiFilter(view));
        // The all-caps setter does not turn emoji processing back on.
        helper.setAllCaps(true);
        assertFalse(hasEmojiFilter(view));
        assertFalse(isEmojiTransformation(view));

        // With no attribute set at all, emoji support counts as enabled, so the filter comes back.
        helper.applyAttributes(null, 0);
        assertTrue(hasEmojiFilter(view));
        // Clearing the transformation first shows that setAllCaps(false) installs nothing by
        // itself, while setAllCaps(true) then puts the emoji transformation on the view.
        view.setTransformationMethod(null);
        helper.setAllCaps(false);
        assertNull(view.getTransformationMethod());
        helper.setAllCaps(true);
        assertTrue(isEmojiTransformation(view));
    }

    /**
     * The check compares the simple name, so the test needs no reference to the class itself; a
     * null transformation counts as not emoji.
     */
    private static boolean isEmojiTransformation(TextView view) {
        return view.getTransformationMethod() != null
                && view.getTransformationMethod().getClass().getSimpleName().equals("EmojiTransformationMethod");
    }

    private static boolean hasEmojiFilter(TextView view) {
        // One filter with that simple name is enough; an empty filter array yields false.
        for (InputFilter filter : view.getFilters()) {
            if (filter.getClass().getSimpleName().equals("EmojiInputFilter")) {
                return true;
            }
        }
        return false;
    }
}
