/*
 * Hosts the page curl animation on a SurfaceView and starts a CurlThread that draws into this
 * view's surface. The surface callbacks record in created whether a surface exists, and pass
 * holder changes and surface destruction on to the running thread. animate starts a thread only
 * when a surface exists and both bitmaps are present. Otherwise it sends onComplete to the
 * listener at once, so a caller waiting for the animation is not left hanging. The listener
 * reaches the thread only if it is set before animate, because it is handed over when the thread
 * is built.
 */
package by.briretor.kingsquare.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import by.briretor.kingsquare.Log;

/**
 * Surface view that runs the page curl animation in a separate thread.
 */
public class CurlSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Set and cleared only by the surface callbacks; animate checks it to decide whether drawing
     * is possible.
     */
    private boolean created = false;
    /**
     * The most recently started thread; each successful animate call replaces it, and it is the
     * one the surface callbacks notify.
     */
    private CurlThread curlThread;
    private CurlAnimationListener listener;

    private static final String TAG = CurlSurfaceView.class.getSimpleName();

    @SuppressWarnings("deprecation")
    @SuppressLint({"NewApi", "InlinedApi"})
    public CurlSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // disable the view layer
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_NONE, null);
        }

        getHolder().addCallback(this);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format,
                               int width, int height) {
        Log.d(TAG, "surfaceChanged");

        if (curlThread != null) {
            curlThread.setSurfaceHolder(holder);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated");
        created = true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "surfaceDestroyed");
        created = false;

        if (curlThread != null) {
            // The thread ends its drawing and still sends onComplete, so the transition finishes.
            curlThread.stopAnimation();
        }
    }

    @SuppressWarnings("deprecation")
    @SuppressLint({"NewApi", "InlinedApi"})
    public void animate(Bitmap foreground, Bitmap background, PageContainer.Direction direction) {

        // make sure the view layer is still disabled
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (getLayerType() != View.LAYER_TYPE_NONE) {
                setLayerType(View.LAYER_TYPE_NONE, null);
                Log.d(TAG, "layer type fixed");
            }
        }

        // Without a surface there is no canvas to lock, so the transition is completed at once
        // instead.
        if (!created) {
            Log.d(TAG, "animate called but no surface yet");

            if (listener != null) {
                listener.onComplete();
            }
        } else if (foreground != null && background != null) {
            Log.d(TAG, "animate");
            curlThread = new CurlThread.Builder(getContext()).setForegroundBitmap(foreground)
                    .setBackgroundBitmap(background).setDirection(direction).setSurfaceHolder(getHolder())
                    .setCurlAnimationListener(listener).create();
            curlThread.start();
        } else {
            Log.d(TAG, "animate called with null bitmap");
            if (listener != null) {
                listener.onComplete();
            }
        }
    }

    public void setCurlAnimationListener(CurlAnimationListener listener) {
        this.listener = listener;
    }

    public interface CurlAnimationListener {
        void onStart();

        void onComplete();
    }
}
