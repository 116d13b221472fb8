/*
 * Square word-grid view that stores letters in a matrix indexed [row][column] and draws cell
 * fills, letters, border and grid lines. A touch on an empty cell next to existing letters focuses
 * it for a pending new letter (letterPosition and letterValue). Later touches and drags trace a
 * path of orthogonally adjacent letter cells into the shared selected list, reporting each step to
 * a SelectionListener. confirm writes the pending letter into the matrix and reject erases it.
 * highlight replays a path with the same selected list: a runnable adds one cell every 200 ms,
 * then a second runnable clears the path after 5000 ms.
 */
package by.briretor.kingsquare.view.field;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import by.briretor.kingsquare.Log;
import by.briretor.kingsquare.R;
import by.briretor.kingsquare.font.FontManager;

import java.util.ArrayList;
import java.util.List;

public class GameFieldView extends View implements View.OnTouchListener {

    private static final String TAG = GameFieldView.class.getSimpleName();
    /**
     * Pixel inset used for the border rectangle, the fade bounds and the cell-fill insets; it is
     * the mesh stroke width only in edit mode, otherwise a dimension resource is used.
     */
    private static final int STROKE_WIDTH = 3;

    /**
     * Milliseconds between steps of the highlight animation; the next constant is the wait after
     * the last step before the highlight is cleared.
     */
    public static final int HIGHLIGHT_LETTER_DELAY = 200;
    private static final int HIGHLIGHT_CLEAR_DELAY = 5000;

    private final Paint paint = new Paint(); //border lines
    private final Paint textPaint = new Paint();
    /**
     * Cell size in pixels, set by recountStep; it stays 0 until both the view size and the cell
     * count are known.
     */
    private float stepX;
    private float stepY;


    private Drawable availableBackground;
    private Drawable focusedBackground;
    private Drawable selectedBackground;

    /**
     * The constructor points all four of these at selectedBackground.
     */
    private Drawable selectedPointerBackgroundRight;
    private Drawable selectedPointerBackgroundLeft;
    private Drawable selectedPointerBackgroundTop;
    private Drawable selectedPointerBackgroundBottom;
    /**
     * Reusable buffers for measuring a single glyph, so onDraw allocates no char array or Rect per
     * cell.
     */
    private final char[] text = new char[1];
    private final Rect bounds = new Rect();
    /**
     * Ordered path of cells with x as column and y as row; touch tracing, addUserInput and the
     * highlight runnable all append to this same list.
     */
    private final List<Point> selected = new ArrayList<>();
    /**
     * Index of the next cell for the highlight runnable; selectedX holds columns and selectedY
     * holds rows.
     */
    private int selectedIndex = 0;
    private int[] selectedX;
    private int[] selectedY;

    /**
     * Focused cell for the pending letter, with x as column and y as row; letterValue stays null
     * until setUserLetter, and letters is not written until confirm.
     */
    private Point letterPosition;
    private Character letterValue;
    private Character[][] letters;
    private int cells;
    private SelectionListener selectionListener;
    private OnFocusListener focusListener;
    private OnEmptyPositionClickListener positionListener;

    /**
     * Last cell added to the path; getDistance measures from it to decide whether a new cell is
     * adjacent.
     */
    private Point current;

    /**
     * True from the end of a highlight animation until it is cleared; a touch or a new highlight
     * call clears it early.
     */
    private boolean clearHighlight = false;

    private HighlightAnimationListener highlightListener;

    private boolean fade = false;
    private final Paint fillPaint = new Paint();

    private int availableColor;
    private int selectedColor;
    private int newLetterColor;

    private BitmapDrawable fadePattern;

    public GameFieldView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        // Resource lookups are wrapped so that a failure only leaves the default paint colour in
        // place.
        try {
            paint.setColor(getResources().getColor(R.color.border_line));
        } catch (Exception e) {
            //don't do it at all
        }

        // In edit mode the fixed STROKE_WIDTH is used instead of the dimension resource.
        if (isInEditMode()) {
            paint.setStrokeWidth(STROKE_WIDTH);
        }
        else {
            paint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.game_mesh_width));
        }
        paint.setStyle(Paint.Style.STROKE);

        try {
            textPaint.setColor(getResources().getColor(R.color.border_line));
        } catch (Exception e) {
            //don't do it at all
        }

        if (!isInEditMode()) {
            textPaint.setTypeface(FontManager.getTypeface(FontManager.Font.SEGOE, context));
        }

        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setAntiAlias(true);

        try {
            availableColor = getResources().getColor(R.color.cell_available_color);
            selectedColor = getResources().getColor(R.color.cell_selected_color);
            newLetterColor = getResources().getColor(R.color.new_letter_color);
            getResources().getColor(R.color.cell_not_available_color);
            availableBackground = new ColorDrawable(availableColor);
            focusedBackground = new ColorDrawable(newLetterColor);
            selectedBackground = new ColorDrawable(selectedColor);
            // Chained assignment: all four pointer variants share the same ColorDrawable instance.
            selectedPointerBackgroundLeft = selectedPointerBackgroundRight = selectedPointerBackgroundTop = selectedPointerBackgroundBottom = selectedBackground;

            fadePattern = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.tile_pattern));
        } catch (Exception e) {
            //don't do
        }
        setOnTouchListener(this);

    }

    /**
     * Builds an empty size-by-size grid; clearFocus then clearSelection drop any focus and path
     * from the previous grid.
     */
    public void  setFieldSize(int size) {
        letters = new Character[size][size];
        setCellsCount(size);
        clearFocus();
        clearSelection();
    }

    @Override
    public void clearFocus() {
        invalidate();
        letterValue = null;
        letterPosition = null;
        notifyFocusListener();
    }

    private void notifyFocusListener() {
        if (focusListener != null) {
            focusListener.onFocusReset();
        }
    }

    private void recountStep() {
        if (cells > 0) {
            // Example: width 500, padding 10 on each side, 5 cells gives 480 / 5 = 96 per cell.
            // The value is rounded to whole pixels, and the cells > 0 check avoids dividing by
            // zero before a grid exists.
            stepX = Math.round((getWidth() - getPaddingLeft() - getPaddingRight()) / (float)cells);
            stepY = Math.round((getHeight() - getPaddingTop() - getPaddingBottom()) / (float)cells);
        }
    }

    private void setCellsCount(int count) {
        cells = count;
        recountStep();
        float textSize;
        // Grid sizes 4 to 8 take a text size from dimension resources; any other size falls back
        // to 16, which setTextSize treats as raw pixels.
        switch (cells) {
            case 4:
                textSize = getResources().getDimensionPixelSize(R.dimen.game_field_text_size_4_4);
                break;
            case 5:
                textSize = getResources().getDimensionPixelSize(R.dimen.game_field_text_size_5_5);
                break;
            case 6:
                textSize = getResources().getDimensionPixelSize(R.dimen.game_field_text_size_6_6);
                break;
            case 7:
                textSize = getResources().getDimensionPixelSize(R.dimen.game_field_text_size_7_7);
                break;
            case 8:
                textSize = getResources().getDimensionPixelSize(R.dimen.game_field_text_size_8_8);
                break;
            default:
                textSize = 16;
        }
        textPaint.setTextSize(textSize);
    }

    public void setStartWord(String word) {
        letters = new Character[word.length()][word.length()];
        setCellsCount(word.length());
        // Row for the start word: length 5 gives round(2.5) - 1 = 2, the middle row; length 4
        // gives round(2.0) - 1 = 1. The word is written across that row, one letter per column.
        int center = Math.round(word.length() / (float) 2) - 1;
        for (int i = 0; i < word.length(); i++) {
            letters[center][i] = word.charAt(i);
        }
        clearFocus();
        clearSelection();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
       super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        //it will be square all the time
        int min = Math.min(getMeasuredHeight(), getMeasuredWidth());
        setMeasuredDimension(min, min);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        recountStep();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Before layout, stepX and stepY are 0, so nothing is drawn.
        if ((getWidth() == 0) || (getHeight() == 0)) {
            Log.w(TAG, "can't draw, size is still 0");
            return;
        }

        // Drawing order matters: cell fills go first so letters show on top, border and grid lines
        // go over the fills, and the fade pattern covers everything last.
        if (!selected.isEmpty()) {
            drawSelection(canvas);
        }

        drawLetters(canvas);
        drawBorder(canvas);
        drawGrid(canvas);
        if (fade) {
            drawFade(canvas);
        }
    }

    private void drawFade(Canvas c) {
        // The fade bounds match the inset border rectangle drawn by drawBorder.
        fadePattern.setBounds(STROKE_WIDTH, STROKE_WIDTH, getWidth() - STROKE_WIDTH, getHeight() - STROKE_WIDTH);
        fadePattern.draw(c);
    }

    private void drawSelection(Canvas c) {
        // With one point only that cell is filled; with two or more, every cell is filled and the
        // direction of the last step is worked out from the last two points.
        if (selected.size() > 1) {
            //fill
            for (int i = 0; i < selected.size() - 1; i++) {
                Point point = selected.get(i);
                drawFieldBackground(point.y, point.x, c, selectedColor);
            }
            Point point0 = selected.get(selected.size() - 2);
            Point point1 = selected.get(selected.size() - 1);
            //pointer direction, the chosen background is not drawn
            int dx = point1.x - point0.x;
            int dy = point1.y - point0.y;
            Drawable pointerBackground;

            if (dx > 0) {
                pointerBackground = selectedPointerBackgroundRight;
            } else if (dx < 0) {
                pointerBackground = selectedPointerBackgroundLeft;
            } else if (dy > 0) {
                pointerBackground = selectedPointerBackgroundBottom;
            } else {
                pointerBackground = selectedPointerBackgroundTop;
            }

            //last field fill
            drawFieldBackground(point1.y, point1.x, c, selectedColor);

        } else {
            //draw single
            Point point = selected.get(0);
            drawFieldBackground(point.y, point.x, c, selectedColor);
        }
    }

    /**
     * Uses i as row and j as column; returns true when any of the four orthogonal neighbours holds
     * a letter. A neighbour at letterPosition never counts. Example: with no focus and a letter
     * only at row 3, column 3, cell (2, 3) returns true through the first early return.
     */
    public boolean hasNeighbours(int i, int j) {
        boolean result = false;
        if (letters != null) {
            if ((i < cells - 1) && ((letters[i + 1][j] != null) && ((letterPosition == null) || (letterPosition.y != i + 1) || (letterPosition.x !=j)))) {
                if (letterPosition == null) return true;
                if ((letterPosition.y != i + 1) || (letterPosition.x !=j)) result = true;
            }
            if ((i >= 1) && ((letters[i - 1][j] != null) && ((letterPosition == null) || (letterPosition.y != i - 1) || (letterPosition.x !=j)))) {
                if (letterPosition == null) return true;
                if ((letterPosition.y != i - 1) || (letterPosition.x !=j)) result = true;
            }
            if ((j < cells - 1) && ((letters[i][j + 1] != null) && ((letterPosition == null) || (letterPosition.y != i) || (letterPosition.x !=j + 1)))) {
                if (letterPosition == null) return true;
                if ((letterPosition.y != i) || (letterPosition.x !=j + 1)) result = true;
            }
            if ((j >= 1) && ((letters[i][j - 1] != null) && ((letterPosition == null) || (letterPosition.y != i) || (letterPosition.x !=j - 1)))) {
                if (letterPosition == null) return true;
                if ((letterPosition.y != i) || (letterPosition.x !=j - 1)) result = true;
            }
        }
        return result;
    }

    private void drawLetters(Canvas canvas) {
        if (letters != null) {
            for (int i = 0; i < cells; i++) {
                for (int j = 0; j < cells; j++) {
                    // The focused cell gets newLetterColor unless it is already part of the path,
                    // in which case the selection fill drawn earlier stays.
                    if ((letterPosition != null) && (letterPosition.x == j) && (letterPosition.y == i)) {
                        if (!isAlreadySelected(j,i)) {
                            drawFieldBackground(i, j, canvas, newLetterColor);
                        }
                    }
                    Character element = letters[i][j];
                    if (element == null) {
                        // Empty cells next to a letter are painted availableColor to show where a
                        // letter may go; the focused cell is skipped so its newLetterColor stays.
                        if (hasNeighbours(i, j) && ((letterPosition == null) || (letterPosition.x != j) || (letterPosition.y != i))) {
                            drawFieldBackground(i, j, canvas, availableColor);
                        }
                    } else {
                        text[0] = element;
                        textPaint.getTextBounds(text, 0, 1, bounds);
                        // Centres the glyph: x is column * step + (step - glyph width) / 2, and
                        // the baseline is (step + glyph height) / 2 down the cell. Example: stepX
                        // 96, glyph width 40, column 1 gives 96 + 28 = 124 plus half the left
                        // padding.
                        int xn = Math.round(j * stepX + (stepX - bounds.width()) / 2) + getPaddingLeft() / 2;
                        int yn = Math.round(i * stepY + (stepY + bounds.height()) / 2 ) + getPaddingTop() / 2;
                        canvas.drawText(element.toString(), xn, yn, textPaint);
                    }
                }
            }
            // The pending letter is not in the matrix until confirm, so it is drawn separately at
            // the focused cell.
            if (letterPosition != null) {
                if (letterValue != null) {
                    text[0] = letterValue;
                    textPaint.getTextBounds(text, 0, 1, bounds);
                    int xn = Math.round(letterPosition.x * stepX + (stepX - bounds.width()) / 2) + getPaddingLeft() / 2;
                    int yn = Math.round(letterPosition.y * stepY + (stepY + bounds.height()) / 2 ) + getPaddingTop() / 2;
                    canvas.drawText(letterValue.toString(), xn, yn, textPaint);
                }
            }
        }
    }

    private void drawFieldBackground(int i, int j, Canvas canvas, int color) {
        // Uses i as row and j as column; the rectangle is inset by half the stroke. Example: stepX
        // 96, no padding, j 1 gives left round(97.5) = 98 and right 98 + 96 - 3 = 191; bottom is
        // one pixel shorter still.
        int left = Math.round(j * stepX + STROKE_WIDTH / 2f + getPaddingLeft());
        int top = Math.round(i * stepY + STROKE_WIDTH / 2f + getPaddingTop());
        int right = Math.round(left + stepX - STROKE_WIDTH - getPaddingRight() + getPaddingLeft());
        int bottom = Math.round(top + stepY - STROKE_WIDTH - getPaddingBottom() + getPaddingTop()) - 1;
        fillPaint.setColor(color);
        canvas.drawRect(left, top, right, bottom, fillPaint);
    }

    private void drawGrid(Canvas c) {
        int top = getPaddingTop();
        int left = getPaddingLeft();
        int bottom = getPaddingBottom();
        int right = getPaddingRight();
        //draw inner lines
        float x = stepX + left;
        float y = stepY + top;
        // Only cells - 1 inner lines are drawn in each direction, because drawBorder supplies the
        // outer edge.
        for (int i = 0; i < cells - 1; i++) {
            c.drawLine(x, top, x, getHeight() - bottom, paint);
            c.drawLine(left, y, getWidth() - right, y, paint);
            x += stepX;
            y += stepY;
        }

    }

    private void drawBorder(Canvas c) {
        // The outline is inset by STROKE_WIDTH so the stroke is not clipped at the view edge.
        c.drawRect(STROKE_WIDTH, STROKE_WIDTH, getWidth() - STROKE_WIDTH, getHeight() - STROKE_WIDTH, paint);
    }

    private boolean isAlreadySelected(int x, int y) {
        for (Point point : selected) {
            if ((point.x == x) && (point.y == y)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A cell counts as a letter if the matrix holds one there, or if it is the focused cell and a
     * pending letterValue exists.
     */
    private boolean isLetter(int x, int y) {
        boolean isLetter = false;
        if (letters != null) {
            if (letters[y][x] != null) {
                isLetter = true;
            } else if (letterValue != null) {
                isLetter = (letterPosition != null) && (letterPosition.x == x) && (letterPosition.y == y);
            }
        }
        return isLetter;
    }

    /**
     * Clamps a touch in the padding or past the edge to the nearest cell, with rows bounded by
     * letters.length and columns by the first row's length; returns null when there is no grid.
     */
    private int[] validateCoordinates(int x, int y) {
        if ((letters == null) || (letters.length == 0)) {
            return null;
        }
        if (y < 0) {
            y = 0;
            Log.w(TAG, "y < 0");
        }
        if (y >= letters.length) {
            y = letters.length - 1;
            Log.w(TAG, "y > letters.length");
        }
        if (x < 0) {
            x = 0;
            Log.w(TAG, "x < 0");
        }
        if (x >= letters[0].length) {
            x = letters[0].length - 1;
            Log.w(TAG, "x > letters.length");
        }

        return new int[] { x, y };
    }

    /**
     * Manhattan distance, so a diagonal step counts as 2. A null point counts as 1, so the first
     * cell of a path is always accepted as adjacent.
     */
    private int getDistance(Point point, int x2, int y2) {
        if (point == null) {
            return 1;
        }
        return Math.abs(point.x - x2) + Math.abs(point.y - y2);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (!isEnabled()) {
            return true;
        }
        boolean result = true;
        // Pixel to cell: floor((x - paddingLeft) / stepX). Example: x 250, padding 10, step 96
        // gives floor(2.5) = 2.
        int x = (int) Math.round(Math.floor((event.getX() - getPaddingLeft()) / stepX));
        int y = (int) Math.round(Math.floor((event.getY() - getPaddingTop()) / stepY));
        int[] coordinates = validateCoordinates(x, y);
        if (coordinates != null) {
            x = coordinates[0];
            y = coordinates[1];

            // A touch during a pending highlight clear runs the clear at once, so the replayed
            // cells leave selected before the user's path is built in it.
            if (clearHighlight) {
                clearHighlightRunnable.run();
            }
            switch(event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Down on a non-letter cell next to letters moves focus there, dropping any
                    // pending letter and path, and notifies the empty-position listener even if
                    // the cell was already focused. Elsewhere focus is cleared only when no letter
                    // is pending, and false is returned.
                    if (!isLetter(x, y)) {
                        if (hasNeighbours(y, x)) {
                            if ((letterPosition == null) || ((letterPosition.x != x) || (letterPosition.y != y))) {
                                letterValue = null;
                                setFocus(x,y);
                                if (!selected.isEmpty()) {
                                    clearSelection();
                                }
                            }
                            notifyOnEmptyPositionClicked(x, y);
                            result = true;
                        } else {
                            if (letterValue == null) {
                                clearFocus();
                            }
                            else {
                                notifyFocusListener();
                            }
                            result = false;
                        }
                        break;
                    }
                    // With a pending letter, tapping a new letter cell extends the path, or starts
                    // a new one when it is not adjacent to current. Tapping a cell already in a
                    // path of two or more cells reports confirmation.
                    if ((letterValue != null) && (letterPosition != null)) {
                        int dist = getDistance(current, x, y);
                        if (!isAlreadySelected(x, y)) {
                            if (dist > 1) {
                                //second word started
                                clearSelection();
                            }
                            current = new Point(x, y);
                            selected.add(current);
                            onSelection();
                            result = true;
                            invalidate();
                        } else {
                            //confirmed
                            if (selected.size() > 1) {
                                onConfirmed();
                                result = true;
                            }
                            else if (selected.size() > 0) {
                                //only start point is selected.
                                //next click for this field will open word #2 for creation
                                Point point = selected.get(0);
                                if ((letterPosition.x == point.x) && (letterPosition.y == y)) {
                                    clearSelection();
                                    notifyOnEmptyPositionClicked(x, y);
                                    result = true;
                                    break;
                                }
                            }
                        }
                    } else {
                        // A letter cell tapped without a pending letter drops focus.
                        clearFocus();
                    }
                    // The focus listener hears of every down on a letter cell except the early
                    // break above.
                    notifyFocusListener();
                    break;
                // Dragging extends the path only onto a letter cell at distance 1 from current
                // that is not yet in the path, and only while a letter is pending. Example: from
                // (1, 2), moving to (2, 2) adds it, but jumping to (2, 3) is ignored.
                case MotionEvent.ACTION_MOVE:
                    if (isLetter(x, y)) {
                        if (letterValue != null) {
                            int dist = getDistance(current, x, y);
                            if ((dist == 1) && (!isAlreadySelected(x, y))) {
                                //new selected point is selected
                                current = new Point(x, y);
                                selected.add(current);
                                onSelection();
                                result = true;
                                invalidate();
                            }
                        }
                    }
                    break;
                // Up, cancel and every other action return false.
                default:
                    result = false;
                    break;
            }
        }
        return result;
    }

    /**
     * Commits the pending letter into the matrix at [row][column]; clearSelection and clearFocus
     * then reset the path, the focus and the pending letter.
     */
    public void confirm() {
        if ((letterPosition != null) && (letterValue != null)) {
            letters[letterPosition.y][letterPosition.x] = letterValue;
        }
        clearSelection();
        clearFocus();
        Log.d(TAG, "ACTION_DOWN: confirmed, ok");
    }

    /**
     * Cancels both highlight callbacks and resets the highlight arrays first. clearSelection runs
     * before the erase, and when the path was already empty it nulls letterPosition, so the cell
     * erase then runs only when a path existed.
     */
    public void reject() {
        removeCallbacks(highlight);
        removeCallbacks(clearHighlightRunnable);
        selectedIndex = 0;
        selectedX = null;
        selectedY = null;
        clearSelection();
        if (letterPosition != null) {
            if ((letters.length > letterPosition.y) && ((letters[letterPosition.y].length > letterPosition.x))) {
                 letters[letterPosition.y][letterPosition.x] = null;
            }
            clearFocus();
        }
        Log.d(TAG, "ACTION_DOWN: confirmed, but word rejected");
        invalidate();
    }

    public interface SelectionListener {

        void onConfirmed();

        void onSelection(int x, int y, char value);

        void onClear();

    }

    public interface HighlightAnimationListener {

        void onLetterHighlighted(int letterNum);

        void onLetterHighlightCompleted();
    }

    /**
     * True only when the focused cell with a pending letter is part of the traced path.
     */
    public boolean isNewLetterUsed() {
        if ((letterPosition != null) && (letterValue != null)) {
            for (Point point : selected) {
                if ((letterPosition.x == point.x) && (letterPosition.y == point.y)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void onConfirmed() {
        if (selectionListener != null) {
            selectionListener.onConfirmed();
        }
    }

    /**
     * Reports the letter at current, falling back to the pending letter when current is the
     * focused cell; an empty cell is not reported.
     */
    private void onSelection() {
        if (selectionListener != null) {
            Character value = letters[current.y][current.x];
            if (value == null) {
                //maybe selected new letter and still highlighted
                if ((letterPosition != null) && (letterValue != null)) {
                    if ((letterPosition.x == current.x) && (letterPosition.y == current.y)) {
                        value = letterValue;
                    }
                }
            }
            if (value != null) {
                selectionListener.onSelection(current.x, current.y, value);
            }
        }
    }

    public void notifyOnEmptyPositionClicked(int x, int y) {
        if (positionListener != null){
            positionListener.onEmptyPositionClick(x, y);
        }
    }

    /**
     * Has two modes: a non-empty path is cleared and onClear fires; an already empty path makes it
     * drop the pending letter and focus instead, so two calls clear both.
     */
    public void clearSelection() {
        invalidate();
        if (!selected.isEmpty()) {
            current = null;
            selected.clear();
            if (selectionListener != null) {
                selectionListener.onClear();
            }
        } else {
            letterValue = null;
            letterPosition = null;
        }
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public void setOnFocusListener(OnFocusListener focusListener) {
        this.focusListener = focusListener;
    }

    public void setOnEmptyPositionClickListener(OnEmptyPositionClickListener listener) {
        positionListener = listener;
    }

    public Character[][] getLetters() {
        return letters;
    }

    /**
     * Stores the given array itself, so later writes through setLetterOnField or getLetters change
     * the caller's array; the cell count comes from the row count alone.
     */
    public void setLetters(Character[][] letters) {
        this.letters = letters;
        setCellsCount(letters.length);
        clearSelection();
    }

    public void setLetterOnField(int x, int y, String letter) {
        if ((letter != null) && (letter.length() > 0)) {
            setLetterOnField(x, y, Character.valueOf(letter.charAt(0)));
        }
    }

    /**
     * Here the first argument indexes the outer array, unlike the touch code, where x is the
     * column.
     */
    public void removeLetterOnField(int x, int y) {
        if (letters != null) {
            letters[x][y] = null;
            invalidate();
        }
    }

    /**
     * Same indexing as removeLetterOnField: the first argument selects the outer array.
     */
    public void setLetterOnField(int x, int y, Character letterValue) {
        if (letters != null) {
            letters[x][y] = letterValue;
            invalidate();
        }
    }

    public List<Point> getSelected() {
        return selected;
    }

    public Point getUserLetterCoords() {
        return letterPosition;
    }

    public Character getUserLetter() {
        return letterValue;
    }

    /**
     * Appends to the path and makes the cell current without notifying the selection listener.
     */
    public void addUserInput(int x , int y) {
        current = new Point(x, y);
        selected.add(new Point(x, y));
        invalidate();
    }

    /**
     * Sets the pending letter and its cell only once a grid exists; setFocus below sets the cell
     * without a letter.
     */
    public void setUserLetter(int x, int y, char letterValue) {
        if (letters != null) {
            letterPosition = new Point();
            letterPosition.x = x;
            letterPosition.y = y;
            this.letterValue = letterValue;
            invalidate();
        }
    }

    public void setFocus(int x, int y) {
        letterPosition = new Point();
        letterPosition.x = x;
        letterPosition.y = y;
        invalidate();
    }

    /**
     * Unboxes both lists; rows feed selectedY and columns feed selectedX, and the animation stops
     * at the shorter of the two.
     */
    public void highlight(List<Integer> rows, List<Integer> columns) {
        if ((rows != null) && (columns != null)) {
            int size = rows.size();
            int[] rowArray = new int[size];
            for (int i = 0; i < size; i++) {
                rowArray[i] = rows.get(i);
            }
            size = columns.size();
            int[] columnArray = new int[size];
            for (int i = 0; i < size; i++) {
                columnArray[i] = columns.get(i);
            }
            highlight(rowArray, columnArray);
        }
    }

    /**
     * A new highlight first clears a pending one, then posts the runnable so the steps run on the
     * view's UI thread.
     */
    public void highlight(int[] rows, int[] columns) {
        if ((rows != null) && (columns != null)) {
            if (clearHighlight) {
                clearHighlightRunnable.run();
            }
            this.selectedX = columns;
            this.selectedY = rows;
            this.selectedIndex = 0;
            post(highlight);
        }
    }

    public void clearHighlight() {
        clearHighlightRunnable.run();
    }

    /**
     * Empties the shared selected list, so any user path is removed too; onClear is not called,
     * only the highlight listener is notified.
     */
    private void clearHighlightSelection() {
        selectedX = null;
        selectedY = null;
        selectedIndex = 0;
        selected.clear();
        if (highlightListener != null) {
            highlightListener.onLetterHighlightCompleted();
        }
    }

    private final Runnable highlight = new Runnable() {

        @Override
        public void run() {
            // Each run adds one cell, reports its index and reschedules itself. Example with 3
            // cells: they appear at 0, 200 and 400 ms, the end is detected at 600 ms, and the
            // clear runs at 5600 ms.
            if ((selectedX == null) || (selectedY == null)) {
                Log.w(TAG, "highlight: selected coords list is null");
                return;
            }
            if ((selectedIndex < selectedX.length) && (selectedIndex < selectedY.length)) {
                Point point = new Point(selectedX[selectedIndex], selectedY[selectedIndex]);
                if (highlightListener != null) {
                    highlightListener.onLetterHighlighted(selectedIndex);
                }
                selectedIndex++;
                Log.d(TAG, "highlight: current position is " + selectedIndex);
                selected.add(point);
                invalidate();
                postDelayed(this, HIGHLIGHT_LETTER_DELAY);
            }
            else {
                Log.d(TAG, "highlight: finished at index " + selectedIndex);
                clearHighlight = true;
                postDelayed(clearHighlightRunnable, HIGHLIGHT_CLEAR_DELAY);
            }
        }
    };

    private final Runnable clearHighlightRunnable = new Runnable() {

        @Override
        public void run() {
            // Removing the callback lets a manual clear cancel the scheduled one; the flag check
            // turns a repeated clear into a logged no-op.
            removeCallbacks(clearHighlightRunnable);
            if (!clearHighlight) {
                Log.w(TAG, "clear highlight: already cleared");
            }
            else {
                Log.d(TAG, "clear highlight: done");
                clearHighlightSelection();
                clearHighlight = false;
                invalidate();
            }
        }
    };

    public boolean isClearHighlightScheduled() {
        return clearHighlight;
    }

    public void setOnHighlightListener(HighlightAnimationListener highlightListener) {
        this.highlightListener = highlightListener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }

    /**
     * Turns the tile-pattern overlay over the whole field on or off.
     */
    public void setFade(boolean fade) {
        this.fade = fade;
        invalidate();
    }

    public interface OnEmptyPositionClickListener {

        void onEmptyPositionClick(int x, int y);
    }

    public interface OnFocusListener {
        void onFocusReset();
    }
}
