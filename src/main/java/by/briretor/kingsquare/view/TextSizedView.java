/*
 * A base view that reads a textSize attribute, with a default dimension resource as fallback, for
 * subclasses to read through getTextSize.
 */
package by.briretor.kingsquare.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import by.briretor.kingsquare.R;

public class TextSizedView extends View {

    private float textSize;

    public TextSizedView(Context context, AttributeSet attrs) {
        super(context, attrs);

        try {
            float defTextSize = context.getResources().getDimension(R.dimen.default_text_size);

            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.TextSizedView);
            // Any exception, including a missing resource, leaves a size of 32.
            this.textSize = array.getDimension(R.styleable.TextSizedView_textSize, defTextSize);
            array.recycle();
        } catch (Exception e) {
            textSize = 32;
        }
    }

    /**
     * The value is in pixels, as TypedArray.getDimension returns it, unless the fallback of 32 was
     * taken.
     */
    protected float getTextSize() {
        return this.textSize;
    }

}
