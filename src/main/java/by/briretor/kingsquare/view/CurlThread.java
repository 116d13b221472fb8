/*
 * Draws one page curl animation into a SurfaceHolder on its own thread. run first paints the
 * background bitmap over the surface and sends onStart. It then builds a PageCurlAnimator sized to
 * the surface frame and posts frames until the animator reports it is done, a frame throws, or
 * stopAnimation clears the drawing flag. It finally sends onComplete. Listener callbacks run on
 * this thread under lock; instances come only from Builder, and each runs a single animation.
 */
package by.briretor.kingsquare.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;

import by.briretor.kingsquare.Log;

/**
 * Thread for animating a page curl
 */
public class CurlThread extends Thread {
    private static final String TAG = CurlThread.class.getSimpleName();

    /**
     * Volatile because stopAnimation writes it from another thread while the draw loop reads it
     * before each frame.
     */
    private volatile boolean drawing = true;
    /**
     * Replaced by setSurfaceHolder when the surface changes; run reads it before each lockCanvas,
     * so later frames use the replacement.
     */
    private SurfaceHolder holder;
    private final Bitmap foreground;
    private final Bitmap background;
    /**
     * Guards listener. A callback already running makes stopAnimation wait for it.
     */
    private final Object lock = new Object();
    private final PageContainer.Direction direction;
    private final Context ctx;
    private CurlSurfaceView.CurlAnimationListener listener;

    private CurlThread(Context ctx, SurfaceHolder holder,
                       CurlSurfaceView.CurlAnimationListener listener, Bitmap foreground,
                       Bitmap background, PageContainer.Direction direction) {
        setName(TAG);

        this.holder = holder;
        this.listener = listener;
        this.ctx = ctx;
        this.foreground = foreground;
        this.background = background;
        this.direction = direction;
    }

    public void setSurfaceHolder(SurfaceHolder holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        Log.d(TAG, "CurlThread started");

        // Starts negative so that adding the end time gives the elapsed milliseconds: a start of
        // 1000 and an end of 1450 give 450.
        long time = -System.currentTimeMillis();

        Canvas canvas = null;

        try {
            // Shows background on the whole surface before any frame. onStart is still sent from
            // the finally block if this predraw fails.
            canvas = holder.lockCanvas();
            canvas.drawBitmap(background, 0, 0, null);
        } catch (Exception e) {
            Log.e(TAG, "error on predraw");
            e.printStackTrace();
        } finally {
            if (canvas != null) {
                holder.unlockCanvasAndPost(canvas);
            }

            synchronized (lock) {
                if (listener != null) {
                    listener.onStart();
                }
            }
        }

        PageCurlAnimator animator = new PageCurlAnimator(ctx);
        // The right and bottom of the surface frame serve as the animation's width and height.
        Rect rect = holder.getSurfaceFrame();
        animator.init(rect.right, rect.bottom, foreground, background, direction);

        // give it some time
        try {
            Thread.sleep(30);
        } catch (InterruptedException ignore) {
        }

        int frames = 0;
        while (drawing) {
            try {
                canvas = holder.lockCanvas();
                // A false return means the animation is finished; the finally block still posts
                // the frame just drawn.
                if (!animator.draw(canvas)) {
                    drawing = false;
                }
                frames++;
            } catch (Exception e) {
                Log.e(TAG, "Error while drawing frame");
                e.printStackTrace();
                // One failing frame ends the loop instead of retrying, and onComplete still
                // follows.
                drawing = false;
            } finally {
                if (canvas != null) {
                    holder.unlockCanvasAndPost(canvas);
                }
            }
        }

        time += System.currentTimeMillis();

        Log.d(TAG, frames + " in " + time + " ms");
        Log.d(TAG, "Done");

        // Sent whether the animation finished, failed or was stopped.
        synchronized (lock) {
            if (listener != null) {
                listener.onComplete();
            }
        }
    }

    /**
     * Only asks the loop to end; the thread finishes its current frame and then sends onComplete.
     */
    public void stopAnimation() {
        synchronized (lock) {
            drawing = false;
        }
    }

    /**
     * Collects the thread's inputs; each setter rejects null with IllegalArgumentException, so a
     * null bitmap, holder, direction or listener fails here before any thread starts.
     */
    public static class Builder {
        private final Context ctx;
        private SurfaceHolder holder;
        private Bitmap foreground;
        private Bitmap background;
        private PageContainer.Direction direction;
        private CurlSurfaceView.CurlAnimationListener listener;

        public Builder(Context ctx) {
            // Keeps the application context, so the thread holds no reference to the context
            // passed in.
            this.ctx = ctx.getApplicationContext();
        }

        public Builder setForegroundBitmap(Bitmap page) {
            if (page == null) {
                throw new IllegalArgumentException("can't be null");
            }
            foreground = page;
            return this;
        }

        public Builder setBackgroundBitmap(Bitmap page) {
            if (page == null) {
                throw new IllegalArgumentException("can't be null");
            }
            background = page;
            return this;
        }

        public Builder setDirection(PageContainer.Direction direction) {
            if (direction == null) {
                throw new IllegalArgumentException("can't be null");
            }
            this.direction = direction;
            return this;
        }

        public Builder setSurfaceHolder(SurfaceHolder holder) {
            if (holder == null) {
                throw new IllegalArgumentException("can't be null");
            }
            this.holder = holder;

            return this;
        }

        public Builder setCurlAnimationListener(CurlSurfaceView.CurlAnimationListener listener) {
            if (listener == null) {
                throw new IllegalArgumentException("can't be null");
            }
            this.listener = listener;

            return this;
        }

        public CurlThread create() {
            return new CurlThread(ctx, holder, listener, foreground, background, direction);
        }
    }
}
