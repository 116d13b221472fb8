/*
 * Draws a page-curl transition between two bitmaps, frame by frame. init stores the size, resets
 * the curl points, and sets the start position and bitmap order for the direction. Each draw call
 * then runs flipAnimationStep, which moves a virtual pointer by elapsed time, clamps it with
 * CapMovement and recomputes the shared points through doDynamicCurl. draw paints the foreground
 * and the background clipped to polygons built from those points, then the curled flap with its
 * shadow and grid. init must precede draw, and draw returns false once the flip ends or a bitmap
 * is missing.
 */
package by.briretor.kingsquare.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextPaint;

import by.briretor.kingsquare.Log;
import by.briretor.kingsquare.R;

public class PageCurlAnimator {

	private static final String TAG = "PageCurlView";

	private static final int ANIMATION_DURATION = 350;

	private static final float DISPLACEMENT = 0.1F;

	public void init(int width, int height, Bitmap foreground, Bitmap background, PageContainer.Direction direction) {
		this.width = width;
		this.height = height;

		// The pointer is clamped to a circle of this radius around mOrigin.
		mFlipRadius = (width);

		// Runs after width and height are set, since it builds B, C and mOrigin from them; it also
		// zeroes mInitialEdgeOffset, which is set again just below.
		ResetClipEdge();
		doDynamicCurl();

		bFlipping = true;
		// A positive offset makes draw paint the curled flap; ResetClipEdge sets it back to 0 when
		// the flip ends.
		mInitialEdgeOffset = 100;
		// RIGHT starts near the left edge with the bitmaps exchanged, then swaps them back when
		// the flip ends. LEFT starts 10 short of 2 * width, the farthest x CapMovement allows,
		// as RIGHT starts 10 from 0.
		if (direction == PageContainer.Direction.RIGHT) {
			mBackground = foreground;
			mForeground = background;
			mMovement.x = 10;
			bFlipRight = true;
		} else {
			mForeground = foreground;
			mBackground = background;
			mMovement.x = width * 2 - 10;
			bFlipRight = false;
		}
		mMovement.y = 10;
		mStartX = mMovement.x;
		mStartY = mMovement.y;
		// flipAnimationStep measures progress from this moment.
		mStartTime = System.currentTimeMillis();
	}

	public static final int CURLMODE_SIMPLE = 0;
	public static final int CURLMODE_DYNAMIC = 1;

	/**
	 * Point on the curl line
	 */
	private Vector2D mA;

	private Vector2D mB;

	private Vector2D mC;

	private Vector2D mD;

	private Vector2D mE;

	private Vector2D mF;

	private Vector2D mMovement;

	private int mCurlMode; // Must be one of above CURLMODE constants

	private Paint mTextPaint;

	private TextPaint mTextPaintShadow;

	private Vector2D mOldMovement;

	private Vector2D mOldF;

	/**
	 * True while the flip animation is running
	 */
	private boolean bFlipping;

	private float mFlipRadius;

	private long mStartTime;

	private float mStartX;
	private float mStartY;

	private Bitmap mForeground;

	private Bitmap mBackground;

	private int mInitialEdgeOffset;

	/**
	 * Set for RIGHT, whose bitmaps were exchanged in init and are swapped back when the flip ends.
	 */
	private boolean bFlipRight;

	private Vector2D mOrigin;

	private int backgroundColor;

	private boolean bEnableDebugMode = false;

	private Paint mCurlEdgeShadow;

	private Paint gridPaint;

	private float cellSize;

	private int width;

	private int height;

	private final Path backgroundPath = new Path();

	private final Path foregroundPath = new Path();

	private final Path curlEdgePath = new Path();

	/**
	 * Shared by every instance; its 1024 floats hold 256 line segments of 4 coordinates each for
	 * drawLines.
	 */
	private static final float[] POINTS_BUFFER = new float[1024];

	public PageCurlAnimator(Context context) {
		init(context);
	}

	private final void init(Context context) {
		mTextPaint = new Paint();
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTextSize(16);
		mTextPaint.setColor(0xFF000000);

		mTextPaintShadow = new TextPaint();
		mTextPaintShadow.setAntiAlias(true);
		mTextPaintShadow.setTextSize(16);
		mTextPaintShadow.setColor(0x00000000);

		mMovement = new Vector2D(0, 0);
		mOldMovement = new Vector2D(0, 0);

		mCurlEdgeShadow = new Paint();
		// A shadow of radius 20, offset 5 px up and left, in black at 0x99 alpha, drawn under the
		// flap.
		mCurlEdgeShadow.setShadowLayer(20, -5, -5, 0x99000000);

		mCurlMode = CURLMODE_DYNAMIC;

		gridPaint = new Paint();
		gridPaint.setColor(context.getResources().getColor(R.color.grid_color));
		gridPaint.setAntiAlias(true);
		gridPaint.setStrokeWidth(2);
		gridPaint.setStyle(Paint.Style.FILL);

		backgroundColor = context.getResources().getColor(R.color.background_color);
		cellSize = context.getResources().getDimension(R.dimen.cell_size);
	}

	/**
	 * Zeroes the pointer and the edge offset, and replaces every point with a new object: B is the
	 * bottom-right corner, and C and mOrigin are the top-right corner.
	 */
	public void ResetClipEdge() {
		mInitialEdgeOffset = 0;

		mMovement.x = 0;
		mMovement.y = 0;

		mOldMovement.x = 0;
		mOldMovement.y = 0;

		mA = new Vector2D(0, 0);
		mB = new Vector2D(width, height);
		mC = new Vector2D(width, 0);
		mD = new Vector2D(0, 0);
		mE = new Vector2D(0, 0);
		mF = new Vector2D(0, 0);
		mOldF = new Vector2D(0, 0);
		mOrigin = new Vector2D(width, 0);
	}

	public boolean IsCurlModeDynamic() {
		return mCurlMode == CURLMODE_DYNAMIC;
	}

	/**
	 * Set the curl mode, either CURLMODE_SIMPLE or CURLMODE_DYNAMIC.
	 * 
	 * @param curlMode
	 */
	public void SetCurlMode(int curlMode) {
		if ((curlMode != CURLMODE_SIMPLE) && (curlMode != CURLMODE_DYNAMIC)) {
			throw new IllegalArgumentException("Invalid curlMode");
		}
		mCurlMode = curlMode;
	}

	public int GetCurlMode() {
		return mCurlMode;
	}

	public void SetEnableDebugMode(boolean bFlag) {
		bEnableDebugMode = bFlag;
	}

	public boolean IsDebugModeEnabled() {
		return bEnableDebugMode;
	}

	// Given the pointer position adjusts so it's within valid range
	private Vector2D CapMovement(Vector2D point, boolean bMaintainMoveDir) {
		// Points already inside the circle are returned unchanged. When direction is kept, the
		// point is moved onto the circle along its line from mOrigin and a new object is returned.
		// Otherwise x is clamped to within mFlipRadius of mOrigin.x and y is set to the circle
		// height there, sqrt(r² − dx²), changing the passed point; for r = 100, origin x 100 and x
		// = 150, dx = 50 and y ≈ 86.6.
		if (point.distance(mOrigin) > mFlipRadius) {
			if (bMaintainMoveDir) {
				point = mOrigin.sum(point.sub(mOrigin).normalize().mult(mFlipRadius));
			} else {
				if (point.x > mOrigin.x + mFlipRadius)
					point.x = mOrigin.x + mFlipRadius;
				else if (point.x < mOrigin.x - mFlipRadius)
					point.x = mOrigin.x - mFlipRadius;
				point.y = (float) (Math.sin(Math.acos(Math.abs(point.x - mOrigin.x) / mFlipRadius)) * mFlipRadius);
			}
		}
		return point;
	}

	// Advances the flip animation according to the elapsed time
	public void flipAnimationStep() {
		if (!bFlipping)
			return;
		long now = System.currentTimeMillis();
		// Fraction of ANIMATION_DURATION elapsed; it is not capped at 1.
		float progress = (now - mStartTime) / (float) ANIMATION_DURATION;

		// x moves from mStartX toward width, and y grows by a tenth of the horizontal travel. With
		// width 400 and RIGHT (start at 10, 10), progress 0.5 gives diffX = 195, so the pointer
		// lands at (205, 29.5), well inside the 400 radius and left unchanged by CapMovement.
		float diffX = (width - mStartX) * progress;
		float diffY = Math.abs(diffX / 10);

		mMovement.x = (mStartX + diffX);
		mMovement.y = (mStartY + diffY);
		mMovement = CapMovement(mMovement, false);
		doDynamicCurl();

		// Stops when A comes within 1 px of either side, or after 2.5 × 350 = 875 ms as a
		// backstop.
		if (mA.x < 1 || mA.x > (width - 1) || progress > 2.5f) {
			bFlipping = false;
			if (bFlipRight)
				swap(); // Now switch to new page
			// With the offset back at 0, later draws paint no flap until the next init.
			ResetClipEdge();
			doDynamicCurl();
		}
	}

	private void doDynamicCurl() {
		// Get the curl position
		// mF
		mF.x = (width - mMovement.x + 0.1f);
		mF.y = (height - mMovement.y + 0.1f);

		// Avoid division by 0
		if (mA.x == 0) {
			// Move along y = height
			mF.x = Math.min(mF.x, mOldF.x);
			mF.y = Math.max(mF.y, mOldF.y);

		}

		float deltaX = (width - mF.x);
		float deltaY = (height - mF.y);

		// Get the midpoint
		// mA results (x, y = height)
		float BH = (float) (Math.sqrt((deltaX * deltaX) + (deltaY * deltaY)) / 2.0);

		double tangAlpha = deltaY / deltaX;
		double alpha = Math.atan(deltaY / deltaX);

		double _cos = Math.cos(alpha);
		double _sin = Math.sin(alpha);

		mA.x = (float) (width - (BH / _cos));
		mA.y = height;
		// mD results: (x = width, y)
		mD.y = (float) (height - (BH / _sin));
		mD.x = width;
		// Cap
		mA.x = Math.max(0, mA.x); // Stay within view
		// Since mA can be moved, we take all values relative to it
		if (mA.x == 0) {
			mOldF.x = mF.x;
			mOldF.y = mF.y;
		}

		mE.x = mD.x;
		mE.y = mD.y;

		// Update E
		if (mD.y < 0) {
			mD.x = width + (float) (mD.y * tangAlpha);
			mE.y = 0;
			mE.x = width + (float) (Math.tan(2 * alpha) * mD.y);

		}

	}

	private void swap() {
		Bitmap temp;
		temp = mForeground;
		mForeground = mBackground;
		mBackground = temp;
	}

	// Draws one animation frame; returns true while the flip is still running
	public boolean draw(Canvas canvas) {
		// Each call advances the animation first, fills the view with the background color, paints
		// the foreground and then the background, and adds the flap only while mInitialEdgeOffset
		// is positive.
		boolean bOk = false;
		if ((mBackground != null) && (mForeground != null)) {
			flipAnimationStep();
			canvas.drawColor(backgroundColor);
			drawForeground(canvas);
			drawBackground(canvas);
			if (mInitialEdgeOffset > 0)
				drawCurlEdge(canvas);
			bOk = bFlipping;
		} else {
			Log.d(TAG, "null bitmaps");
		}
		return bOk;
	}

	private Path createForegroundPath() {
		// The reset path has no moveTo, so the polygon starts at (0, 0) and runs through C, E, F
		// and A to the bottom-left corner.
		foregroundPath.reset();
		foregroundPath.lineTo(mC.x, mC.y);
		foregroundPath.lineTo(mE.x, mE.y);
		foregroundPath.lineTo(mF.x, mF.y);
		foregroundPath.lineTo(mA.x, mA.y);
		foregroundPath.lineTo(0, height);
		return foregroundPath;
	}

	private void clipPath(Canvas canvas, Path path) {
		try {
			// Where the canvas does not support path clipping, the exception is dropped and the
			// following bitmap is drawn unclipped.
			canvas.clipPath(path);
		} catch (UnsupportedOperationException ex) {

		}
	}

	private void drawForeground(Canvas canvas) {
		Path mask = createForegroundPath();
		canvas.save();
		clipPath(canvas, mask);
		canvas.drawBitmap(mForeground, 0, 0, null);
		canvas.restore();
	}

	// Area of the background page, used to clip the background image
	private Path createBackgroundPath() {
		backgroundPath.reset();
		// Quadrilateral through A on the bottom edge, B at the bottom-right corner, C at the
		// top-right corner and D, where mBackground shows.
		backgroundPath.moveTo(mA.x, mA.y);
		backgroundPath.lineTo(mB.x, mB.y);
		backgroundPath.lineTo(mC.x, mC.y);
		backgroundPath.lineTo(mD.x, mD.y);
		backgroundPath.lineTo(mA.x, mA.y);
		return backgroundPath;
	}

	private void drawBackground(Canvas canvas) {
		Path mask = createBackgroundPath();
		canvas.save();
		clipPath(canvas, mask);
		canvas.drawBitmap(mBackground, 0, 0, null);
		canvas.restore();
	}

	// Draw the shadow page curl only
	private Path createCurlEdgePath() {
		curlEdgePath.reset();
		curlEdgePath.moveTo(mA.x, mA.y);
		curlEdgePath.lineTo(mD.x, mD.y);
		curlEdgePath.lineTo(mE.x, mE.y);
		curlEdgePath.lineTo(mF.x, mF.y);
		curlEdgePath.lineTo(mA.x, mA.y);
		return curlEdgePath;
	}

	private void drawCurlEdge(Canvas canvas) {
		Path path = createCurlEdgePath();
		// The shadow is painted before clipping so it spreads outside the flap; the flap itself is
		// then filled with the background color and the grid.
		canvas.drawPath(path, mCurlEdgeShadow);
		canvas.save();
		clipPath(canvas, path);
		canvas.drawColor(backgroundColor);
		drawPageBackside(canvas);
		canvas.restore();
	}

	private void drawPageBackside(Canvas canvas) {
		// Builds grid lines for the flap's back, spaced cellSize apart and inset 5 px: one set
		// along the F–A edge and one along F–E, each line taking 4 floats in POINTS_BUFFER, with
		// linesCount × 4 floats drawn. For |FA| = 105 and cellSize 20, ceil(100 / 20) = 5 lines at
		// offsets 5, 25, 45, 65 and 85.
		final float length = 5;
		final float horizLength = (float) Math.sqrt((mF.x - mA.x) * (mF.x - mA.x) + (mF.y - mA.y) * (mF.y - mA.y));
		final float vertLength = (float) Math.sqrt((mF.x - mE.x) * (mF.x - mE.x) + (mF.y - mE.y) * (mF.y - mE.y));
		final int linesCount = (int) Math.round(Math.ceil((horizLength - length) / cellSize) + Math.ceil((vertLength - length)
				/ cellSize));
		final int points = linesCount * 4;
		int pointIndex = 0;

		for (float i = mF.x + length; i < mF.x + horizLength; i += cellSize) {
			POINTS_BUFFER[pointIndex++] = i;
			POINTS_BUFFER[pointIndex++] = mF.y;
			POINTS_BUFFER[pointIndex++] = i;
			POINTS_BUFFER[pointIndex++] = -mF.y;
		}
		for (float i = mF.y - length; i >= mF.y - vertLength; i -= cellSize) {
			POINTS_BUFFER[pointIndex++] = mF.x;
			POINTS_BUFFER[pointIndex++] = i;
			POINTS_BUFFER[pointIndex++] = mF.x + width;
			POINTS_BUFFER[pointIndex++] = i;
		}
		// The canvas is rotated around F by the F–A angle, moved into [0, 180) degrees, so the
		// lines follow the flap's tilt.
		float angle = (float) Math.toDegrees(Math.atan((mF.y - mA.y) / (mF.x - mA.x)));
		if (angle < 0) {
			angle += 180;
		}
		canvas.save();
		canvas.rotate(angle, mF.x, mF.y);
		canvas.drawLines(POINTS_BUFFER, 0, points, gridPaint);
		canvas.restore();
	}

	/**
	 * A representation for Vector 2D (x,y) or (dx, dy) or a Point (x,y), all
	 * depending where its used.
	 */
	private class Vector2D {

		public float x;

		public float y;

		public Vector2D(float x, float y) {
			this.x = x;
			this.y = y;
		}

		public String toString() {
			return "(" + x + "," + y + ")";
		}

		public boolean equals(Object other) {
			boolean bEqual = false;
			if (other instanceof Vector2D) {
				Vector2D that = (Vector2D) other;
				bEqual = (that.x == this.x) && (that.y == this.y);
			}
			return bEqual;
		}

		public Vector2D sum(Vector2D b) {
			return new Vector2D(x + b.x, y + b.y);
		}

		/*
		 * Returns the vector from b to this.
		 */
		public Vector2D sub(Vector2D b) {
			return new Vector2D(x - b.x, y - b.y);
		}

		/*
		 * Return squared distance between two points
		 */
		public float distanceSquared(Vector2D b) {
			float dx = b.x - x;
			float dy = b.y - y;
			return ((dx * dx) + (dy * dy));
		}

		/*
		 * Return distance between two points
		 */
		public float distance(Vector2D b) {
			return (float) Math.sqrt(distanceSquared(b));
		}

		public float dotProduct(Vector2D that) {
			return ((this.x * that.x) + (this.y * that.y));
		}

		/**
		 * Return the normalized vector
		 */
		public Vector2D normalize() {
			// A zero vector gives a mag of 0 and NaN components; CapMovement normalizes only
			// points farther than mFlipRadius from mOrigin.
			float mag = (float) Math.sqrt(dotProduct(this));
			return new Vector2D(x / mag, y / mag);
		}

		public Vector2D mult(float mag) {
			return new Vector2D(x * mag, y * mag);
		}
	}
}
