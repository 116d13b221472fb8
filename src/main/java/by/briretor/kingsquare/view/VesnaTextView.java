/*
 * Text view that replaces its typeface with the shared VESNA font from FontManager in both
 * inflation constructors; the font lookup is skipped in the layout editor's edit mode.
 */
package by.briretor.kingsquare.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import by.briretor.kingsquare.font.FontManager;

public class VesnaTextView extends TextView {

    public VesnaTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }

    public VesnaTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont();
    }

    private void applyFont() {
        if (!isInEditMode()) {
            setTypeface(FontManager.getTypeface(FontManager.Font.VESNA, getContext()));
        }
    }
}
