/*
 * Draws its text on one line in black, shrinking the text size one unit at a time until the
 * measured width fits the view width, then centres it. onDraw recomputes the size on every draw,
 * starting from the TextView's own text size, so changes to the text or width show on the next
 * draw.
 */
package by.briretor.kingsquare.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

public class AdjustingTextView extends SegoeTextView {
    private final Paint paint = new Paint();
    private final Rect bounds = new Rect();
    
    public AdjustingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        initPaint();
    }

    public AdjustingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        initPaint();
    }
    
    private void initPaint() {
        paint.setAntiAlias(true);
        paint.setTypeface(getTypeface());
        paint.setTextSize(getTextSize());
        paint.setColor(Color.BLACK);
    }
    
    /**
     * Ends with paint at the last size tried and bounds measured at that size; if nothing fits
     * before the size drops to 1, size 1 is used.
     */
    private void findOptimalTextSize() {
        float textSize = getTextSize();
        do {
            paint.setTextSize(textSize);
            paint.getTextBounds(getText().toString(), 0, getText().length(), bounds);
            textSize--;
        } while (bounds.width() > getWidth() && textSize > 0);
        
        if (textSize <= 0) {
            paint.setTextSize(1);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {      
        findOptimalTextSize();
        float x = (float) (getWidth() - getPaddingRight() - bounds.width()) / 2;
        float y = (float) (getHeight() + bounds.height()) / 2;
        canvas.drawText(getText().toString(), x, y, paint);
    }
}
