/*
 * Reads one boolean styled attribute from a TextView and pushes it into the enabled-state calls of
 * TextSupport, through a helper object wrapped around the same view. The constructor builds that
 * helper, so applyAttributes and the two setters can be called in any order afterwards.
 */
package app.emoji.text;

import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.emoji2.text.n_2;

import res.Styleable;
import support.TextSupport;

public final class TextViewEmojiHelper {
    public final TextView textView;
    public final n_2 emojiHelper;

    public TextViewEmojiHelper(TextView textView) {
        this.textView = textView;
        emojiHelper = new n_2(textView);
    }

    public final void applyAttributes(AttributeSet attrs, int defStyleAttr) {
        boolean enabled = true;
        TypedArray attributes = textView.getContext().obtainStyledAttributes(attrs, Styleable.textViewAttrs, defStyleAttr, 0);
        try {
            // 属性 14 未设置时默认开启
            if (attributes.hasValue(14)) {
                enabled = attributes.getBoolean(14, true);
            }
        } finally {
            // Recycling in finally releases the TypedArray even when reading it throws, and it
            // happens before the value is applied.
            attributes.recycle();
        }
        applyEmojiEnabled(enabled);
    }

    public final void setEmojiEnabledState(boolean state) {
        ((TextSupport) emojiHelper.b).setEnabledState(state);
    }

    public final void applyEmojiEnabled(boolean enabled) {
        ((TextSupport) emojiHelper.b).applyEnabled(enabled);
    }
}
