/*
 * Square board that draws a grid of letters and turns touches into moves. Tapping an empty cell
 * next to a letter reports a spot for a new letter, and placeLetter puts that letter in. Dragging
 * across letters that are next to each other horizontally or vertically then builds a chain in
 * selectedPoints. The chain survives finger-up only if it has two or more cells and passes over
 * the placed letter; confirmSelection keeps the letter on the board and rejectWord removes it. The
 * grid lives in letters, indexed [row][column] with null for empty, and selected marks the one
 * letter placed this turn. startHighlight locks touch input and posts the highlight runnables, and
 * finishHighlight hands off to a delayed end task.
 */
package by.briretor.kingsquare.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import by.briretor.kingsquare.AppLog;
import by.briretor.kingsquare.R;
import by.briretor.kingsquare.fonts.FontFace;
import by.briretor.kingsquare.fonts.FontLoader;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CellsView extends TextSizedView implements View.OnTouchListener {
	private static final String TAG = CellsView.class.getSimpleName();
	/**
	 * Indexed [y][x]; null marks an empty cell. setWord creates the grid and setLetters replaces
	 * it.
	 */
	private Character[][] letters;
	/**
	 * Cells per side. It stays 0 until setWord or setLetters, and onSizeChanged checks for that
	 * before dividing.
	 */
	private int gridSize;
	private float cellSize;
	/**
	 * Side of the square view in pixels, set on size change; nothing is drawn while it is 0.
	 */
	private int boardSize;
	private final Paint borderPaint;
	private final Paint textPaint;
	private final Paint fillPaint;
	private int availableColor;
	private int unavailableColor;
	private int selectedColor;
	private int newLetterColor;
	/**
	 * Cell of the letter placed this turn, or null. It is drawn in newLetterColor and must be set
	 * before a word chain can be traced.
	 */
	private Point selected;
	/**
	 * Reused for every drawn letter to measure its bounds without allocating.
	 */
	private final char[] charBuffer;
	private final Rect textBounds;
	private SelectionListener selectionListener;
	private OnEmptyPositionClickListener emptyClickListener;
	/**
	 * Ordered Points of the traced word chain; package-visible so finishHighlight can clear it.
	 */
	final List selectedPoints;
	/**
	 * Last point added to the chain; the next point must be one step away from it.
	 */
	private Point pendingPoint;
	private BitmapDrawable tilePattern;
	private boolean showPattern;
	/**
	 * True from a touch-down until a move adds a letter; on finger-up it tells a plain tap from a
	 * drag.
	 */
	private boolean firstTouch;

	// animation
	int highlightStep;
	/**
	 * While true, every touch is consumed without effect; startHighlight sets it and unlock clears
	 * it.
	 */
	boolean locked;
	private boolean selectionPending;
	HighlightAnimationListener highlightListener;
	/**
	 * Row and column coordinates of the cells to highlight, paired by index; null when no
	 * highlight is set.
	 */
	int[] highlightYs;
	int[] highlightXs;
	boolean animating;
	private final Runnable startHighlightTask;
	final Runnable endHighlightTask;

	public CellsView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// used to store char bound-boxes
		charBuffer = new char[1];
		textBounds = new Rect();
		// used to store currently selected points
		selectedPoints = new ArrayList();

		// borders
		borderPaint = new Paint();
		// A failed colour lookup is swallowed, leaving the paint's default colour.
		try {
			borderPaint.setColor(getResources().getColor(R.color.border_line));
		} catch (Exception e) {
		}
		borderPaint.setStrokeWidth(3);
		borderPaint.setStyle(Paint.Style.STROKE);

		// letters
		textPaint = new Paint();
		try {
			textPaint.setColor(getResources().getColor(R.color.border_line));
		} catch (Exception e) {
		}
		textPaint.setTypeface(FontLoader.getTypeface(FontFace.SEGOE, context));
		final float textSize = getPreferredTextSize();
		textPaint.setTextSize(textSize);
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setAntiAlias(true);

		// cell colors
		fillPaint = new Paint();
		// These run in order inside one try, so an exception leaves the later colours at 0 and
		// tilePattern unset.
		try {
			availableColor = getResources().getColor(R.color.cell_available_color);
			unavailableColor = getResources().getColor(R.color.cell_not_available_color);
			selectedColor = getResources().getColor(R.color.cell_selected_color);
			newLetterColor = getResources().getColor(R.color.new_letter_color);
			tilePattern = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.tile_pattern));
		} catch (Exception e) {
		}

		// handle touches(clicks)
		setOnTouchListener(this);

		// animation
		startHighlightTask = new HighlightStartRunnable(this);
		endHighlightTask = new HighlightEndRunnable(this);

		// switch to a software layer
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			try {
				final Method setLayerTypeMethod = View.class.getMethod("setLayerType", int.class, Paint.class);
				if (setLayerTypeMethod != null) {
					setLayerTypeMethod.invoke(this, View.LAYER_TYPE_SOFTWARE, null);
				}
			} catch (Exception e) {
				AppLog.error(TAG, "can't set layer type");
			}
		}
	}

	/**
	 * Static helper that re-enables touch handling after a highlight locked it.
	 */
	static void unlock(CellsView view) {
		view.locked = false;
	}

	public final void setWord(final String word) {
		// An N by N grid of nulls, where N is the word's length.
		letters = (Character[][]) Array.newInstance(Character.class, new int[]{word.length(), word.length()});

		gridSize = word.length();
		// Rounded to whole pixels: boardSize 500 with 7 cells gives 71, leaving 3 spare pixels.
		// cellSize is recomputed here, in setLetters and on resize.
		cellSize = Math.round((float) boardSize / gridSize);

		// setup first word
		final int middlePoint = Math.round(word.length() / 2f) - 1;
		// The word fills the middle row, middlePoint = round(N/2) - 1: N = 5 gives row 2 and N = 4
		// gives row 1.
		for (int col = 0; col < word.length(); col++) {
			letters[middlePoint][col] = word.charAt(col);
		}

		// Drops the placed-letter mark; clearSelection also tells the selection listener to reset.
		selected = null;
		clearSelection();
		this.invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// make the view squared
		final int minSize = Math.min(getMeasuredHeight(), getMeasuredWidth());
		// Uses the smaller measured side for both dimensions, so the board is square.
		this.setMeasuredDimension(minSize, minSize);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		boardSize = Math.min(w, h);
		// Skipped while no grid exists, since gridSize is then 0.
		if (gridSize != 0)
			cellSize = Math.round((float) boardSize / gridSize);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn before the first layout gives the view a size.
		if (boardSize == 0)
			return;

		// draw cells
		if (letters != null) {
			for (int y = 0; y < gridSize; y++) {
				for (int x = 0; x < gridSize; x++) {
					final Character letter = letters[y][x];
					// An empty cell is filled only where it borders a letter other than the placed
					// one, which marks where a letter may go.
					if (letter == null) {
						if (hasNeighbourAt(y, x)) {
							drawCell(y, x, canvas, availableColor);
						}
					} else {
						// draw background
						if (selected != null && selected.x == x && selected.y == y) {
							// The letter placed this turn stands out in newLetterColor; every
							// other letter cell uses unavailableColor.
							drawCell(y, x, canvas, newLetterColor);
						} else {
							drawCell(y, x, canvas, unavailableColor);
						}
						// draw letter
						charBuffer[0] = letter;
						textPaint.getTextBounds(charBuffer, 0, 1, textBounds);
						// Centres the glyph: with cellSize 71 and a 30 px wide glyph in column 1,
						// textX = 71 + 20.5, rounded to 92.
						final int textX = Math.round(x * cellSize + (cellSize - textBounds.width()) / 2f);
						// drawText takes a baseline, so half the glyph height is added: row 0,
						// cellSize 71 and height 40 give round(55.5) = 56.
						final int textY = Math.round(y * cellSize + (cellSize + textBounds.height()) / 2f);
						canvas.drawText(letter.toString(), textX, textY, textPaint);
					}
				}
			}
		}

		// draw selected background
		if (!selectedPoints.isEmpty()) {
			Point p;
			// Chain cells are filled after the letters, so their fill is painted on top. The loop
			// body fetches each point and the update clause draws it.
			for (Iterator it = selectedPoints.iterator(); it.hasNext(); drawCell(p.y, p.x, canvas, selectedColor))
				p = (Point) it.next();
		}

		// draw grid
		canvas.drawRect(3, 3, boardSize - 3, boardSize - 3, borderPaint);
		// The border is inset 3 px, then gridSize - 1 inner lines go each way at multiples of
		// cellSize. For example, 7 cells of 71 px give lines at 71, 142 and so on up to 426.
		float cellPixels = cellSize;
		int innerLines = gridSize - 1;
		for (int i = 0; i < innerLines; i++) {
			canvas.drawLine(cellPixels, 3, cellPixels, boardSize - 3, borderPaint);
			canvas.drawLine(3, cellPixels, boardSize - 3, cellPixels, borderPaint);
			cellPixels += cellSize;
		}

		// draw pattern
		if (showPattern) {
			// The pattern is drawn last, over the whole board inside the 3 px inset.
			tilePattern.setBounds(3, 3, getWidth() - 3, getHeight() - 3);
			tilePattern.draw(canvas);
		}
	}

	/**
	 * Takes (row, column), the reverse order of hasLetterAt. Returns true when any of the four
	 * orthogonal neighbours holds a letter; the placed letter's cell does not count.
	 */
	private boolean hasNeighbourAt(int y, int x) {
		if (letters == null)
			return false;

		boolean flag = false;
		// Each neighbour is read only when it lies inside the grid.
		if (y < gridSize - 1 && letters[y + 1][x] != null) {
			if (selected == null)
				flag = true;
			else if (selected.y != y + 1 || selected.x != x)
				flag = true;
		}
		if (y > 0 && letters[y - 1][x] != null) {
			if (selected == null)
				flag = true;
			else if (selected.y != y - 1 || selected.x != x)
				flag = true;
		}
		if (x < gridSize - 1 && letters[y][x + 1] != null) {
			if (selected == null)
				flag = true;
			else if (selected.y != y || selected.x != x + 1)
				flag = true;
		}
		if (x > 0 && letters[y][x - 1] != null) {
			if (selected == null)
				flag = true;
			else if (selected.y != y || selected.x != x - 1)
				flag = true;
		}
		return flag;
	}

	private void drawCell(int y, int x, Canvas canvas, int color) {
		// Insets 1.5 px from the top-left grid lines, and the right and bottom edges end on the
		// next line. For example, column 1 with 71 px cells spans 72.5 to 142.
		final float left = x * cellSize + 1.5f;
		final float top = y * cellSize + 1.5f;
		final float right = left + cellSize - 1.5f;
		final float bottom = top + cellSize - 1.5f;

		fillPaint.setColor(color);
		canvas.drawRect(left, top, right, bottom, fillPaint);
	}

	private boolean isSelected(int x, int y) {
		// Linear scan of the chain.
		for (Iterator it = selectedPoints.iterator(); it.hasNext(); ) {
			final Point p = (Point) it.next();
			if (p.x == x && p.y == y)
				return true;
		}

		return false;
	}

	/**
	 * Takes (column, row) and indexes letters[y][x] without bounds checks, so callers pass clamped
	 * values.
	 */
	private boolean hasLetterAt(int x, int y) {
		if (letters == null)
			return false;

		return letters[y][x] != null;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// A disabled or locked board still consumes the event, so the view does not handle it
		// further.
		if (!this.isEnabled()) {
			return true;
		}
		if (locked)
			return true;
		// handle animation
		if (animating) {
			// A touch during the animation runs the end task at once.
			endHighlightTask.run();
		}

		if (selectionPending) {
			this.removeCallbacks(endHighlightTask);
			invalidate();
			selectionPending = false;

			if (selectionListener != null)
				selectionListener.onSelectionReset();

			return true;
		}

		// select coordinates
		int x = (int) Math.round(Math.floor(event.getX() / cellSize));
		int y = (int) Math.round(Math.floor(event.getY() / cellSize));
		final int[] coordinates;
		// letters.length is the row count and letters[0].length the column count.
		if (letters == null || letters.length == 0) {
			coordinates = null;
		} else {
			if (y < 0) {
				y = 0;
				AppLog.warn(TAG, "y < 0");
			}
			if (y >= letters.length) {
				y = letters.length - 1;
				AppLog.warn(TAG, "y > letters.length");
			}
			if (x < 0) {
				x = 0;
				AppLog.warn(TAG, "x < 0");
			}
			if (x >= letters[0].length) {
				x = letters[0].length - 1;
				AppLog.warn(TAG, "x > letters.length");
			}
			coordinates = new int[]{x, y};
		}

		// no letters on the board
		if (coordinates == null)
			return true;

		// process action
		final int selectedX = coordinates[0];
		final int selectedY = coordinates[1];
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// With a chain present, a touch-down only reports a tap on the chain or drops it.
				// Otherwise it may report an empty cell or start a chain.
				AppLog.debug(TAG, "ACTION_DOWN" + " = (" + selectedX + ", " + selectedY + ")");
				// if we have already a selected word
				if (!selectedPoints.isEmpty()) {
					// tapped a selected letter - notify listener
					if (isSelected(selectedX, selectedY)) {
						// notify listener
						if (selectionListener != null) {
							selectionListener.onSelectedTapped();
						}
					} else {
						// tapped elsewhere - drop the selection
						AppLog.debug(TAG, "ACTION_DOWN" + ": cleared");
						clearSelection();
					}
					break;
				}

				// Marks a fresh gesture; a later move onto a letter clears it.
				firstTouch = true;
				if (!hasLetterAt(selectedX, selectedY)) {
					// empty cell: report it only if it borders a letter
					if (!hasNeighbourAt(selectedY, selectedX))
						return true;
					notifyEmptyClick(selectedX, selectedY);
					// Returning false leaves the event unconsumed by this listener.
					return false;
				}
				// Until a letter has been placed, touching a letter does nothing.
				if (selected == null)
					return true;

				// select first point
				pendingPoint = new Point();
				pendingPoint.x = selectedX;
				pendingPoint.y = selectedY;
				selectedPoints.add(pendingPoint);
				// The chain's first letter is reported at once.
				notifyLetterSelected();
				break;
			case MotionEvent.ACTION_MOVE:
				// letters can be selected only after a new letter was placed
				if (selected == null)
					return true;
				// select only letters
				if (!hasLetterAt(selectedX, selectedY))
					return true;
				// ignore already selected cells
				if (isSelected(selectedX, selectedY)) {
					AppLog.debug(TAG, "ACTION_MOVE" + " returned, is already selected");
					return true;
				}
				// select only Points that are +/-1 from last selected
				if (pendingPoint != null) {
					// The Manhattan distance must be exactly 1, so only horizontal or vertical
					// steps count: (2,3) to (3,3) is accepted, (2,3) to (3,4) is not. With no
					// pending point, the first letter reached starts the chain unchecked.
					final int distance = Math.abs(pendingPoint.x - selectedX) + Math.abs(pendingPoint.y - selectedY);
					if (distance != 1) {
						AppLog.debug(TAG, "ACTION_MOVE" + " returned, dist should be 1");
						return true;
					}
				}
				// ok, then - select it
				firstTouch = false;
				pendingPoint = new Point();
				pendingPoint.x = selectedX;
				pendingPoint.y = selectedY;
				selectedPoints.add(pendingPoint);
				// notify listener
				notifyLetterSelected();
				break;

			case MotionEvent.ACTION_UP:
				// Without a placed letter, finger-up is left unconsumed.
				if (selected == null)
					return false;
				// a tap on the newly placed letter reports it as an empty position click
				if (firstTouch) {
					// firstTouch still being true means no move added a letter since touch-down.
					firstTouch = false;
					if (selected != null && selected.x == selectedX && selected.y == selectedY) {
						clearSelection();
						notifyEmptyClick(selectedX, selectedY);
					}
				} else {
					AppLog.debug(TAG, "ACTION_UP");
					// A single cell is not kept as a chain.
					if (selectedPoints.size() == 1) {
						clearSelection();
						break;
					}
					// keep the selection only if it contains the newly placed letter
					boolean hasPoint = false;
					// Looks for the placed letter's cell in the chain; without it the chain is
					// dropped.
					for (Iterator it = selectedPoints.iterator(); it.hasNext(); ) {
						Point selectedPoint = (Point) it.next();
						if (selectedPoint.x == selected.x && selectedPoint.y == selected.y) {
							hasPoint = true;
							break;
						}
					}
					if (!hasPoint) {
						clearSelection();
					}
				}
				break;
		}

		// refresh view
		invalidate();
		return true;
	}

	public final void confirmSelection() {
		// Ends the turn: the chain is cleared and the placed letter stays on the board as an
		// ordinary letter.
		clearSelection();
		selected = null;
		AppLog.debug(TAG, "ACTION_DOWN" + ": confirmed, ok");
	}

	public final void rejectWord() {
		// Cancels pending highlight tasks and resets the highlight state before the placed letter
		// is removed.
		this.removeCallbacks(startHighlightTask);
		this.removeCallbacks(endHighlightTask);
		highlightStep = 0;
		highlightYs = null;
		highlightXs = null;

		clearSelection();

		// remove the placed letter
		if (selected != null) {
			// Bounds-checked, since setLetters may have replaced the grid after the letter was
			// placed.
			if (letters.length > selected.y && letters[selected.y].length > selected.x) {
				letters[selected.y][selected.x] = null;
			}
			selected = null;
		}

		AppLog.debug(TAG, "ACTION_DOWN" + ": confirmed, but word rejected");
		invalidate();
	}

	private void notifyLetterSelected() {
		if (selectionListener != null) {
			// Reads the letter under the last chain point; an empty cell sends nothing.
			final Character letter = letters[pendingPoint.y][pendingPoint.x];
			if (letter != null)
				selectionListener.onLetterSelected(letter);
		}
	}

	private void notifyEmptyClick(int x, int y) {
		if (emptyClickListener != null)
			emptyClickListener.onEmptyPositionClick(x, y);
	}

	public final void clearSelection() {
		// The listener is told to reset on every call, even when the chain was already empty.
		pendingPoint = null;
		selectedPoints.clear();
		if (selectionListener != null)
			selectionListener.onSelectionReset();
	}

	public final void setSelectionListener(SelectionListener listener) {
		selectionListener = listener;
	}

	public final void setEmptyClickListener(OnEmptyPositionClickListener listener) {
		emptyClickListener = listener;
	}

	public final Character[][] getLetters() {
		// Returns the live grid rather than a copy; edits show on the next redraw.
		return letters;
	}

	public final void setLetters(Character[][] letters) {
		// Stores the given array itself, takes its row count as gridSize and recomputes cellSize
		// from the current boardSize. The placed-letter mark is left unchanged.
		this.letters = letters;
		gridSize = letters.length;
		cellSize = Math.round((float) boardSize / gridSize);
		clearSelection();
	}

	public final void setLetter(final int x, final int y, final Character letter) {
		if (letters == null)
			return;

		// Indexes [y][x] with no bounds check and does not change the placed-letter mark.
		letters[y][x] = letter;
		invalidate();
	}

	public final List getSelectedPoints() {
		// The live chain list, not a copy.
		return selectedPoints;
	}

	public final Point getSelectedPoint() {
		return selected;
	}

	public final Character getSelectedLetter() {
		// Returns null when nothing is placed or the mark lies outside the current grid.
		if (selected == null || selected.y >= letters.length || selected.x >= letters[0].length)
			return null;
		return letters[selected.y][selected.x];
	}

	public final void placeLetter(int x, int y, char letter) {
		if (letters == null)
			return;
		// remove the previously placed letter
		if (selected != null && selected.y < letters.length && selected.x < letters[0].length) {
			// Only one placed letter exists at a time: placing at (3,2) after (1,2) first empties
			// (1,2).
			letters[selected.y][selected.x] = null;
		}
		selected = new Point();
		selected.x = x;
		selected.y = y;
		letters[y][x] = letter;
		invalidate();
	}

	public final void startHighlight(final int[] x, final int[] y) {
		if (x == null || y == null)
			return;

		// Touches stay ignored until unlock is called; the coordinate arrays are kept by
		// reference.
		this.locked = true;
		this.highlightYs = y;
		this.highlightXs = x;
		highlightStep = 0;
		// The start task runs later on the UI thread through the view's message queue.
		post(startHighlightTask);
	}

	// resets the highlight and clears the selection after a 5 second delay
	static void finishHighlight(CellsView view) {
		// selectedPoints is cleared right away without an onSelectionReset call; only
		// endHighlightTask waits the 5000 ms, and the listener hears onHighlightStart now.
		view.highlightYs = null;
		view.highlightXs = null;
		view.highlightStep = 0;
		view.selectedPoints.clear();
		view.postDelayed(view.endHighlightTask, 5000L);
		if (view.highlightListener != null) {
			view.highlightListener.onHighlightStart();
		}
	}

	public final void setHighlightListener(HighlightAnimationListener listener) {
		highlightListener = listener;
	}

	@Override
	public void setEnabled(final boolean enabled) {
		// Only forwards the call; onTouch reads isEnabled to ignore touches.
		super.setEnabled(enabled);
	}

	public final void setPatternVisible(boolean visible) {
		// Redraws so the tile pattern appears or disappears at once.
		showPattern = visible;
		invalidate();
	}

	/**
	 * Callbacks for the traced chain: a reset, a tap on an existing chain, and each letter added.
	 */
	public interface SelectionListener {

		public abstract void onSelectionReset();

		public abstract void onSelectedTapped();

		public abstract void onLetterSelected(char letter);

	}

	public interface OnEmptyPositionClickListener {

		/**
		 * x is the column and y the row of the tapped cell.
		 */
		public abstract void onEmptyPositionClick(int x, int y);
	}

	public interface HighlightAnimationListener {

		public abstract void onHighlightStart();

		public abstract void onHighlightStep(int i);
	}
}
