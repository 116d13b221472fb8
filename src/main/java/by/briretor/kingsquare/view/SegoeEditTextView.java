/*
 * An EditText that applies the Segoe typeface from FontManager in both constructors.
 */
package by.briretor.kingsquare.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import by.briretor.kingsquare.font.FontManager;

public class SegoeEditTextView extends EditText {

    public SegoeEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }

    public SegoeEditTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont();
    }

    private void applyFont() {
        // In the layout editor preview, FontManager is not called and the default typeface stays.
        if (!isInEditMode()) {
            setTypeface(FontManager.getTypeface(FontManager.Font.SEGOE, getContext()));
        }
    }
}
