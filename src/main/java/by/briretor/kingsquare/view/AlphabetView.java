package by.briretor.kingsquare.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import by.briretor.kingsquare.Log;
import by.briretor.kingsquare.R;
import by.briretor.kingsquare.font.FontManager;

public class AlphabetView extends TextSizedView implements View.OnTouchListener {
    private static final int COLS = 4;
    private final Paint paint = new Paint();
    private final Paint selectedPaint = new Paint();
    private final Rect bounds = new Rect();
    private float stepX;
    private float stepY;
    private int width;
    private int height;
    private Point selected;
    private OnLetterSelectedListener listener;
    private char letter = '\u0000';
    private String[] alphabet;
    private int rows;
    
    private static final String TAG = AlphabetView.class.getSimpleName();

    public AlphabetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float textSize = getTextSize();
        alphabet = loadAlphabet();
        paint.setColor(getResources().getColor(R.color.border_line));
        paint.setTypeface(FontManager.getTypeface(FontManager.Font.SEGOE, context));
        paint.setTextSize(textSize);
        paint.setAntiAlias(true);
        selectedPaint.setColor(getResources().getColor(R.color.selected_letter_color));
        selectedPaint.setTypeface(FontManager.getTypeface(FontManager.Font.SEGOE, context));
        selectedPaint.setTextSize(textSize);
        selectedPaint.setAntiAlias(true);

        setOnTouchListener(this);
    }

    public void setAlphabet(String[] alphabet) {
        this.alphabet = alphabet;
        rows = (int) Math.ceil(alphabet.length / ((float) COLS));
        stepX = (float) width / COLS;
        stepY = (float) height / rows;
    }

    private String[] loadAlphabet() {
        return getResources().getStringArray(R.array.alphabet_ru);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        width = w;
        height = h;

        rows = (int) Math.ceil(alphabet.length / ((float) COLS));
        stepX = (float) width / COLS;
        stepY = (float) height / rows;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (width != 0 && height != 0) {
            int k = 0;

            for (int i = 0; i < alphabet.length; k++) {
                for (int j = 0; j < COLS && i < alphabet.length; j++, i++) {
                    paint.getTextBounds(alphabet[i], 0, alphabet[i].length(), bounds);
                    float x = stepX * j + (stepX - bounds.width()) / 2;
                    float y = stepY * k + (stepY + bounds.height()) / 2;
                    if (selected != null && selected.x == k && selected.y == j) {
                        canvas.drawText(alphabet[i], x, y, selectedPaint);
                    } else {
                        canvas.drawText(alphabet[i], x, y, paint);
                    }
                    
                }
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                int i = (int) Math.round(Math.floor(event.getX() / stepX));
                if (i >= 0 && i < COLS) {
                    int j = (int) Math.round(Math.floor(event.getY() / stepY));
                    if (j >= 0 && j < rows) {
                        int index = j * COLS + i;
                        if (index >= alphabet.length) {
                            Log.w(TAG, "wrong index");
                            letter = '\u0000';
                            break;
                        }
                        selected = new Point(j, i);
                        letter = alphabet[index].charAt(0);
                        invalidate();
                    } else {
                        Log.w(TAG, "wrong j");
                        letter = '\u0000';
                    }
                } else {
                    Log.w(TAG, "wrong i");
                    letter = '\u0000';
                }
                break;

            case MotionEvent.ACTION_UP:
                if (letter != '\u0000') {
                    selected = null;
                    invalidate();
                    notifyListener();
                }
                break;
        }

        // consume all events
        return true;
    }

    private void notifyListener() {
        if (listener != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onLetterSelected(letter);
                }
            });
        }
    }

    public void setOnLetterSelectedListener(OnLetterSelectedListener listener) {
        this.listener = listener;
    }

    public interface OnLetterSelectedListener {
        public void onLetterSelected(char c);
    }
}
