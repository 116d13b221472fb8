/*
 * Draws two bitmaps as a page being turned: the current bitmap fills the view outside a folded
 * corner, and the next bitmap shows through the area the fold uncovers. The fold geometry lives in
 * shared CurlPoint fields (curlStart, curveTop, curveEnd, cornerPoint) that updateCurl recomputes
 * from dragPoint, and onDraw builds clip paths from those points. While animating is set, each
 * onDraw call moves dragPoint by elapsed time, recomputes the curl and invalidates itself until
 * the fold start reaches an edge. At that point it may swap the bitmaps, then resets the geometry
 * and notifies the listener. reset rebuilds the corner points from viewWidth and viewHeight, so it
 * has to run again after each size change.
 */
package by.briretor.kingsquare.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import by.briretor.kingsquare.AppConfig;
import by.briretor.kingsquare.AppLog;
import by.briretor.kingsquare.R;

public class PageCurlView extends View {
    /**
     * Static buffer shared by every instance, holding grid line endpoints as x0, y0, x1, y1 groups
     * for drawLines; 1024 floats give room for 256 segments.
     */
    private static final float[] LINE_COORDS = new float[1024];

    /**
     * Starting drag position for the timed animation: onDraw moves dragPoint.x from startX toward
     * viewWidth and offsets dragPoint.y from startY.
     */
    private float startX, startY;


    /**
     * Called from onDraw once the fold reaches an edge, after any bitmap swap and after the
     * geometry has been reset.
     */
    public interface CurlAnimationListener {
        public void onAnimationFinished();
    }

    private CurlAnimationListener listener;

    /**
     * While true, onDraw derives dragPoint from the clock instead of keeping it, and calls
     * invalidate after each frame to keep redrawing.
     */
    private boolean animating;

    private boolean touchActive = false;

    /**
     * currentBitmap is drawn on the unfolded page and nextBitmap on the uncovered area; if either
     * is null, onDraw draws nothing and only logs.
     */
    private Bitmap currentBitmap, nextBitmap;
    private int viewWidth, viewHeight;

    private final Path backPath = new Path();
    private final Path frontPath = new Path();
    private final Path shadowPath = new Path();

    /**
     * Counts drawn frames, but only when AppConfig.DEBUG is set.
     */
    int frameCount = 0;

    /**
     * Removed from the view's message queue when the animation finishes.
     */
    private final Runnable animationRunnable = new CurlRunnable(this);

    private Paint paint = new Paint();
    private TextPaint textPaint;

    /**
     * Current location of dragged point
     */
    private CurlPoint dragPoint;
    /**
     * Start location of dragged point
     */
    private CurlPoint touchOrigin;
    /**
     * Point where the fold line meets the bottom of the page
     */
    private CurlPoint curlStart;
    /**
     * Bottom right corner of the page
     */
    private CurlPoint bottomRight;
    /**
     * Top right corner of the page
     */
    private CurlPoint topRight;
    /**
     * Maximum distance of the dragged point from the target point while animating
     */
    private float curlRadius;
    /**
     * Point where the fold line meets the top or right edge of the page
     */
    private CurlPoint curveTop;
    /**
     * Far end of the folded part along the top or right edge
     */
    private CurlPoint curveEnd;
    /**
     * Position of the folded page corner
     */
    private CurlPoint cornerPoint;


    /**
     * Corner position saved by computeSteepCurl while curlStart is clamped to 0. Later frames keep
     * the corner's x at or below it and its y at or above it, so the fold cannot slide past the
     * left edge.
     */
    private CurlPoint lastCorner;

    /**
     * @return True if the curl runs left to right
     */
    private boolean isForward() {
        // Picks computeSteepCurl in updateCurl; any other direction value uses computeFlatCurl.
        return direction == CHECKER_LINE_DIRECTION_LEFTTORIGHT;
    }

    /**
     * Spacing in pixels between grid lines drawn on the back of the fold, read from a dimension
     * resource.
     */
    private float cellSize;

    /**
     * If true, bitmaps will be switched when animation ends
     */
    private boolean swapBitmaps;

    /**
     * Anchor for the animated drag: when dragPoint is farther than curlRadius from it, onDraw
     * pulls dragPoint back onto that circle. reset places it at the top-right corner.
     */
    private CurlPoint targetPoint;
    /**
     * Millisecond timestamp; the elapsed time divided by 400 gives animation progress, so 200 ms
     * in gives 0.5.
     */
    private long animStartTime;

    private Paint shadowPaint;
    /**
     * The shadow and grid on the back of the fold are drawn only when this is above 0. reset sets
     * it to 0 and uses it for the starting drag and curl-start coordinates.
     */
    private int shadowLevel;

    private static final int CHECKER_LINE_DIRECTION_LEFTTORIGHT = 1;

    private int direction;
    private Paint gridPaint;
    private int backgroundColor;

    /**
     * viewWidth and viewHeight are still 0 when reset runs here, so the corner points sit at the
     * origin until onSizeChanged calls reset again.
     */
    public PageCurlView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        paint.setAntiAlias(true);
        paint.setTextSize(16.0f);
        paint.setColor(0xFF000000);

        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(16.0f);
        textPaint.setColor(0x00000000);


        setPadding(3, 3, 3, 3);
        setFocusable(true);
        setFocusableInTouchMode(true);

        dragPoint = new CurlPoint(this, 0, 0);
        touchOrigin = new CurlPoint(this, 0, 0);

        shadowPaint = new Paint();
        // Shadow layer with a 20 px blur, offset 5 px up and left, in semi-transparent black; it
        // is cast by the folded flap path.
        shadowPaint.setShadowLayer(20, -5, -5, 0x99000000);

        shadowLevel = 0;
        direction = CHECKER_LINE_DIRECTION_LEFTTORIGHT;

        gridPaint = new Paint();
        gridPaint.setColor(getResources().getColor(R.color.grid_color));
        gridPaint.setAntiAlias(true);
        gridPaint.setStrokeWidth(2.0f);
        gridPaint.setStyle(Paint.Style.FILL);

        backgroundColor = getResources().getColor(R.color.background_color);

        cellSize = getResources().getDimension(R.dimen.cell_size);

        reset();
    }

    /**
     * Allocates new CurlPoint objects rather than moving the old ones, so bottomRight, topRight
     * and targetPoint pick up the current viewWidth and viewHeight.
     */
    private void reset() {

        shadowLevel = 0;
        dragPoint.x = shadowLevel;
        dragPoint.y = shadowLevel;
        touchOrigin.x = 0;
        touchOrigin.y = 0;

        curlStart = new CurlPoint(this, shadowLevel, 0);
        bottomRight = new CurlPoint(this, viewWidth, viewHeight);
        topRight = new CurlPoint(this, viewWidth, 0);
        curveTop = new CurlPoint(this, 0, 0);
        curveEnd = new CurlPoint(this, 0, 0);
        cornerPoint = new CurlPoint(this, 0, 0);

        lastCorner = new CurlPoint(this, 0, 0);

        targetPoint = new CurlPoint(this, viewWidth, 0);
    }


    /**
     * Takes both spec sizes as-is whatever the mode, so the view fills the size its parent offers;
     * under UNSPECIFIED that size may be 0.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int specModeW = MeasureSpec.getMode(widthMeasureSpec);
        final int specSizeW = MeasureSpec.getSize(widthMeasureSpec);
        final int specModeH = MeasureSpec.getMode(heightMeasureSpec);
        final int specSizeH = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;

        width = specSizeW;
        height = specSizeH;

        setMeasuredDimension(width, height);
    }

    /**
     * Both branches choose by direction alone, so animating does not change which computation
     * runs; either one writes curlStart, curveTop, curveEnd and cornerPoint.
     */
    private void updateCurl() {
        if (animating) {
            if (isForward()) {
                computeSteepCurl();
            } else {
                computeFlatCurl();
            }
        } else {
            if (isForward()) {
                computeSteepCurl();
            } else {
                computeFlatCurl();
            }
        }

    }


    /**
     * Uses only dragPoint.x; the fold starts viewWidth - dragPoint.x along the bottom edge.
     * Example with a 400 x 600 view and dragPoint.x 100: curlStart.x is 300, which is past the
     * half width, so curveTop is (400, 600 - 100*600/300 = 400). The angle is atan(200/100),
     * giving cos2 -0.6 and sin2 0.8, so cornerPoint is (300 + 100*-0.6, 600 - 80) = (240, 520).
     * That is the bottom-right corner mirrored across the fold line.
     */
    private void computeFlatCurl() {
        curlStart.x = viewWidth - dragPoint.x;
        curlStart.y = viewHeight;

        curveTop.x = 0;
        curveTop.y = 0;

        // Past the half width, the fold line meets the right edge; otherwise it meets the top edge
        // at twice curlStart.x.
        if (curlStart.x > viewWidth / 2) {
            curveTop.x = viewWidth;
            curveTop.y = viewHeight - ((viewWidth - curlStart.x)
                    * viewHeight / curlStart.x);
        } else {
            curveTop.x = 2 * curlStart.x;
            curveTop.y = 0;
        }

        final double angle = Math.atan((viewHeight - curveTop.y)
                / (curveTop.x + dragPoint.x - viewWidth));

        final double cos2 = Math.cos(2 * angle);
        final double sin2 = Math.sin(2 * angle);

        cornerPoint.x = (float) (viewWidth - dragPoint.x + dragPoint.x
                * cos2);
        cornerPoint.y = (float) (viewHeight - dragPoint.x * sin2);

        // When the fold meets the right edge, the flap ends where the fold does. Otherwise the
        // rest of the top edge is rotated by twice the angle, so curveEnd lands above the page
        // (negative y).
        if (curlStart.x > viewWidth / 2) {
            curveEnd.x = curveTop.x;
            curveEnd.y = curveTop.y;
        } else {
            curveEnd.x = (float) (curveTop.x + cos2
                    * (viewWidth - curveTop.x));
            curveEnd.y = (float) -(sin2 * (viewWidth - curveTop.x));
        }

    }

    /**
     * The corner is dragPoint mirrored through the bottom-right corner. The 0.1 offset makes dX
     * and dY -0.1 rather than zero when dragPoint is at the origin. The fold line is the
     * perpendicular bisector between the page corner and cornerPoint; dist is half their
     * separation, and t1 and t2 are where that bisector cuts the bottom and right edges. Example
     * with a 400 x 600 view and dragPoint (100, 100): dX and dY are 99.9, dist is about 70.64 and
     * the angle is 45 degrees. t1 and t2 are both about 99.9, so curlStart.x is about 300.1 and
     * curveTop.y is about 500.1.
     */
    private void computeSteepCurl() {
        cornerPoint.x = (viewWidth - dragPoint.x) + 0.1f;
        cornerPoint.y = (viewHeight - dragPoint.y) + 0.1f;

        if (curlStart.x == 0) {
            cornerPoint.x = Math.min(cornerPoint.x, lastCorner.x);
            cornerPoint.y = Math.max(cornerPoint.y, lastCorner.y);
        }

        final float dX = viewWidth - cornerPoint.x;
        final float dY = viewHeight - cornerPoint.y;

        final float dist = (float) (Math.sqrt((dX * dX) + (dY * dY)) / 2);

        final double slope = dY / dX;
        final double angle = Math.atan(slope);

        final double t1 = dist / Math.cos(angle);
        final double t2 = dist / Math.sin(angle);

        curlStart.x = (float) (viewWidth - t1);
        curlStart.y = viewHeight;

        curveTop.y = (float) (viewHeight - t2);
        curveTop.x = viewWidth;

        // The fold cannot start left of the page; while it is pinned at 0, the corner is recorded
        // in lastCorner so later frames are held back by it.
        curlStart.x = Math.max(0, curlStart.x);

        if (curlStart.x == 0) {
            lastCorner.x = cornerPoint.x;
            lastCorner.y = cornerPoint.y;
        }

        curveEnd.x = curveTop.x;
        curveEnd.y = curveTop.y;

        // If the fold line would leave the page above the top edge, curveTop is moved along the
        // slope to the top edge, and curveEnd becomes the point where the flap's edge, turned by
        // twice the angle, meets the top.
        if (curveTop.y < 0) {
            curveTop.x = viewWidth + (float) (slope * curveTop.y);

            curveEnd.x = viewWidth
                    + (float) (Math.tan(2 * angle) * curveTop.y);
            curveEnd.y = 0;
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        if (nextBitmap != null && currentBitmap != null) {
            final Canvas bcanvas = canvas;

            if (animating)//in animation
            {
                // Example: startX 0, viewWidth 400 and 200 ms elapsed give timeAlpha 0.5, xAlpha
                // 200 and yAlpha 20, so the target is (200, startY + 20). At 400 ms the target x
                // reaches viewWidth.
                final float timeAlpha = (float) (System.currentTimeMillis() - animStartTime) / 400f;

                final float xAlpha = timeAlpha * (viewWidth - startX);
                final float yAlpha = Math.abs((xAlpha / 10f));

                final float targetX = xAlpha + startX;
                final float targetY = yAlpha + startY;

                dragPoint.x = targetX;
                dragPoint.y = targetY;

                final float dx = targetPoint.x - dragPoint.x;
                final float dy = targetPoint.y - dragPoint.y;

                // Clamps x to within curlRadius of the target and sets y to sqrt(r² - dx²),
                // measured from y 0 rather than from the target's y. Example: r 100 and a clamped
                // offset of 60 give y 80.
                if ((float) Math.sqrt(dy * dy + dx * dx) > curlRadius) {
                    if (dragPoint.x > (targetPoint.x + curlRadius)) {
                        dragPoint.x = targetPoint.x + curlRadius;
                    } else if (dragPoint.x < (targetPoint.x - curlRadius)) {
                        dragPoint.x = targetPoint.x - curlRadius;
                    }
                    dragPoint.y = (float) (Math.sin(
                            Math.acos(Math.abs(dragPoint.x - targetPoint.x)
                                    / curlRadius)) * curlRadius);
                }

                updateCurl();

                // The animation ends once the fold start lies within 1 px of either side of the
                // page.
                if (curlStart.x < 1 || curlStart.x > (viewWidth - 1)) {
                    animating = false;

                    if (swapBitmaps) {
                        final Bitmap b = currentBitmap;
                        currentBitmap = nextBitmap;
                        nextBitmap = b;
                    }

                    // Resetting and recomputing here means the rest of this frame already draws
                    // the flat page.
                    reset();
                    updateCurl();

                    if (listener != null) {
                        listener.onAnimationFinished();
                    }

                    removeCallbacks(animationRunnable);

                }
            }

            bcanvas.drawColor(backgroundColor);
            final Path frontImage = frontPath;

            frontImage.reset();

            // After reset the path starts at the origin, so the polygon runs top-left, top-right,
            // curveEnd, the corner, curlStart, bottom-left; the current bitmap is clipped to it.
            frontImage.lineTo(topRight.x, topRight.y);
            frontImage.lineTo(curveEnd.x, curveEnd.y);
            frontImage.lineTo(cornerPoint.x, cornerPoint.y);
            frontImage.lineTo(curlStart.x, curlStart.y);
            frontImage.lineTo(0, viewHeight);

            // The save and restore pair undoes the clip, so the next clip is not intersected with
            // this one.
            bcanvas.save();
            clipToPath(bcanvas, frontImage);
            bcanvas.drawBitmap(currentBitmap, 0, 0, null);
            bcanvas.restore();

            // The region the fold uncovers, from curlStart through the bottom-right and top-right
            // corners to curveTop, filled with the next bitmap.
            final Path pathBack = backPath;
            pathBack.reset();
            pathBack.moveTo(curlStart.x, curlStart.y);
            pathBack.lineTo(bottomRight.x, bottomRight.y);
            pathBack.lineTo(topRight.x, topRight.y);
            pathBack.lineTo(curveTop.x, curveTop.y);
            pathBack.lineTo(curlStart.x, curlStart.y);

            bcanvas.save();
            clipToPath(bcanvas, pathBack);
            bcanvas.drawBitmap(nextBitmap, 0, 0, null);
            bcanvas.restore();


            if (shadowLevel > 0) {

                final Path path = shadowPath;
                path.reset();
                path.moveTo(curlStart.x, curlStart.y);
                path.lineTo(curveTop.x, curveTop.y);
                path.lineTo(curveEnd.x, curveEnd.y);
                path.lineTo(cornerPoint.x, cornerPoint.y);
                path.lineTo(curlStart.x, curlStart.y);

                // Drawing the flap with shadowPaint casts its shadow onto the pages beneath.
                bcanvas.drawPath(path, shadowPaint);

                canvas.save();
                clipToPath(canvas, path);
                canvas.drawColor(0xFFF3F3F3);

                // These are the lengths of the flap's two edges, from the corner to the fold start
                // and from the corner to curveEnd.
                final float distMidToStart = (float) Math.sqrt((cornerPoint.x - curlStart.x)
                        * (cornerPoint.x - curlStart.x)
                        + (cornerPoint.y - curlStart.y) * (cornerPoint.y - curlStart.y));
                final float distMidToEnd = (float) Math.sqrt((cornerPoint.x - curveEnd.x)
                        * (cornerPoint.x - curveEnd.x)
                        + (cornerPoint.y - curveEnd.y) * (cornerPoint.y - curveEnd.y));

                // One line per cellSize along each edge, each needing 4 floats. Example: edges 105
                // and 70 with cellSize 20 give ceil(100/20) + ceil(65/20) = 5 + 4 = 9 lines, or 36
                // floats.
                int linesCount = (int) Math.round(Math.ceil((distMidToStart - 5) / cellSize)
                        + Math.ceil((distMidToEnd - 5) / cellSize));

                linesCount *= 4;

                int lines = 0;
                // These are vertical lines laid out before rotation, spaced cellSize apart from 5
                // px right of the corner; rotation later turns that x axis onto the fold-start
                // edge.
                float c = cornerPoint.x + 5;
                while (c < (cornerPoint.x + distMidToStart)) {
                    LINE_COORDS[lines++] = c;
                    LINE_COORDS[lines++] = cornerPoint.y;
                    LINE_COORDS[lines++] = c;
                    LINE_COORDS[lines++] = -cornerPoint.y;
                    c += cellSize;
                }

                // Horizontal lines stepping upward from 5 px above the corner, spaced cellSize
                // apart, covering the other flap edge.
                c = cornerPoint.y - 5;
                while (c >= (cornerPoint.y - distMidToEnd)) {
                    LINE_COORDS[lines++] = cornerPoint.x;
                    LINE_COORDS[lines++] = c;
                    LINE_COORDS[lines++] = cornerPoint.x + viewWidth;
                    LINE_COORDS[lines++] = c;
                    c -= cellSize;
                }

                // atan gives -90 to 90 degrees; moving negative results into 0 to 180 lines the
                // grid up with the edge from curlStart to the corner, and the flap clip trims the
                // lines.
                float angle = (float) Math.toDegrees(Math.atan((cornerPoint.y - curlStart.y)
                        / (cornerPoint.x - curlStart.x)));

                if (angle < 0) {
                    angle += 180.0f;
                }

                canvas.rotate(angle, cornerPoint.x, cornerPoint.y);
                canvas.drawLines(LINE_COORDS, 0, linesCount, gridPaint);
                canvas.restore();
                canvas.restore();
            }


            // Schedules the next frame, so the animation advances only through repeated onDraw
            // calls.
            if (animating) {
                invalidate();
            }

            if (AppConfig.DEBUG) {
                frameCount++;
            }

        } else {
            AppLog.log("PageCurlView", "null bitmaps");
        }
    }

    /**
     * Clip path to canvas
     */
    private static void clipToPath(final Canvas canvas, final Path path) {
        try {
            canvas.clipPath(path);
        } catch (final UnsupportedOperationException e) {
            // clipping is not supported by this canvas; draw unclipped
        }
    }

    @Override
    protected void onSizeChanged(
            final int width, final int height, final int oldw, final int oldh) {

        super.onSizeChanged(width, height, oldw, oldh);

        // Stored for the curl math; the corner points are rebuilt for the new size.
        viewWidth = width;
        viewHeight = height;
        reset();
    }

    /**
     * Returns true for every event without changing any state, so touches never move the curl and
     * are not passed on.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        return true;
    }

}
