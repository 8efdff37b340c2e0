/*
 * Reads one boolean styled attribute from a TextView and pushes it into the enabled-state calls of
 * emoji2's EmojiTextViewHelper, a helper object wrapped around the same view. The constructor builds that
 * helper, so applyAttributes and the two setters can be called in any order afterwards.
 */
package app.emoji.text;

import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.emoji2.viewsintegration.EmojiTextViewHelper;

import androidx.appcompat.R;

public final class TextViewEmojiHelper {
    public final TextView textView;
    public final EmojiTextViewHelper emojiHelper;

    public TextViewEmojiHelper(TextView textView) {
        this.textView = textView;
        emojiHelper = new EmojiTextViewHelper(textView, false);
    }

    public final void applyAttributes(AttributeSet attrs, int defStyleAttr) {
        boolean enabled = true;
        TypedArray attributes = textView.getContext().obtainStyledAttributes(attrs, R.styleable.AppCompatTextView, defStyleAttr, 0);
        try {
            // 属性 emojiCompatEnabled 未设置时默认开启
            if (attributes.hasValue(R.styleable.AppCompatTextView_emojiCompatEnabled)) {
                enabled = attributes.getBoolean(R.styleable.AppCompatTextView_emojiCompatEnabled, true);
            }
        } finally {
            // Recycling in finally releases the TypedArray even when reading it throws, and it
            // happens before the value is applied.
            attributes.recycle();
        }
        applyEmojiEnabled(enabled);
    }

    /** The state goes to the helper's all-caps setter: true wraps the view's transformation for emoji again. */
    public final void setAllCaps(boolean allCaps) {
        emojiHelper.setAllCaps(allCaps);
    }

    public final void applyEmojiEnabled(boolean enabled) {
        emojiHelper.setEnabled(enabled);
    }
}
