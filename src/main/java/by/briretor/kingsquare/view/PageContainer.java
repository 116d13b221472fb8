/*
 * Hosts the Page children from the layout, indexes them by class, and switches which one is
 * visible, either at once or through a page-curl animation. animateTo updates a back stack and
 * prepares the target page. It then either calls show directly or posts DoTransitionRunnable,
 * which waits for a nonzero size, snapshots both pages into bitmaps and hands them to the curl
 * view. The curl view's onStart and onComplete callbacks hide this container while the curl plays,
 * then show the target. onFinishInflate must run before initPages, initPages before any
 * transition, show before the first animateTo (it sets current), and setCurlView before an
 * animated switch.
 */
package by.briretor.kingsquare.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import by.briretor.kingsquare.Log;
import by.briretor.kingsquare.Main;
import by.briretor.kingsquare.network.client.GameHandler;
import by.briretor.kingsquare.pages.NetworkPageController;
import by.briretor.kingsquare.pages.Page;
import by.briretor.kingsquare.settings.Settings;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class PageContainer extends RelativeLayout implements CurlSurfaceView.CurlAnimationListener {

    private static final String TAG = PageContainer.class.getSimpleName();

    /**
     * Delay in milliseconds between size checks; with MAX_RETRIES the container waits roughly one
     * second (10 × 100 ms) for a layout before it switches pages without animation.
     */
    private static final int RETRY_DELAY = 100;

    private static final int MAX_RETRIES = 10;

    public enum Direction {
        RIGHT, LEFT
    }

    private Page current;

    private Page next;

    private Page[] pages;

    /**
     * Holds one entry per concrete class, so two children of the same class leave only the later
     * one here, though both stay in pages.
     */
    private Map<Class<? extends Page>, Page> classToViewMap = new HashMap<Class<? extends Page>, Page>();

    /**
     * Counts how many times show was called for each class; entries only grow, and getShowsCount
     * reads them.
     */
    private Map<Class<? extends Page>, Integer> classToShowsCount = new HashMap<Class<? extends Page>, Integer>();

    /**
     * Back stack of pages left by RIGHT transitions; LEFT transitions and animateBack pop from its
     * end.
     */
    private LinkedList<Page> pageStack = new LinkedList<Page>();

    /**
     * True from the start of animateTo until onTransitionFinished; while it is set, animateTo
     * still updates pageStack but does not switch pages.
     */
    private boolean inTransition = false;

    private int retries = 0; // need wait until onLayout event completed

    /**
     * Reused for both snapshots in doAnimatedTransition by rebinding its bitmap each time.
     */
    private final Canvas canvas = new Canvas();

    private CurlSurfaceView curlView;

    private final Settings settings;

    /**
     * Transitions queued by pendingAnimateTo; onTransitionFinished takes one per finished
     * transition.
     */
    private final Queue<Runnable> pendingTransitions = new LinkedList<Runnable>();

    private NetworkPageController networkPageController;

    private Main activity;

    public NetworkPageController getNetworkPageController() {
        return this.networkPageController;
    }

    public PageContainer(Context context, AttributeSet attrs) {
        super(context, attrs);

        settings = Settings.getInstance(context);
        // The layout editor preview skips the controller, so initPages and animateTo need a real
        // runtime context.
        if(!isInEditMode()) {
            networkPageController = new NetworkPageController(this);
        }
    }

    public Page[] getPages() {
        return pages;
    }

    @SuppressWarnings("unchecked")
    public <T extends Page> T getPage(Class<T> clazz) {
        return (T) classToViewMap.get(clazz);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        int childCount = getChildCount();
        pages = new Page[childCount];

        for (int i = 0; i < childCount; i++) {
            // Every child must be a Page, or this cast throws ClassCastException.
            Page child = (Page) getChildAt(i);
            pages[i] = child;
            child.setAnimator(this);
            classToViewMap.put(child.getClass(), child);
        }
    }

    public void initPages(Main activity) {
        this.activity = activity;

        for (Page page : pages) {
            page.setActivity(activity);
        }

        networkPageController.onInitPages(activity);
    }

    public void setPagesBackground(Drawable background) {
        for (Page page : pages) {
            page.setBackgroundDrawable(background);
        }
    }

    /**
     * Throws for a class never inflated into this container. Otherwise it counts the show, raises
     * the container above its siblings, then walks every registered page: the target becomes
     * current and visible and gets onShow, and the others become invisible.
     */
    public void show(Class<? extends Page> clazz) {
        if (!classToViewMap.containsKey(clazz))
            throw new RuntimeException("No page " + clazz.getSimpleName() + " was added to container");

        // The first show of a class stores 1, the second stores 2, and so on.
        int count = classToShowsCount.containsKey(clazz) ? classToShowsCount.get(clazz) : 0;
        count++;
        classToShowsCount.put(clazz, count);

        bringToFront();

        Page page;
        for (Class<? extends Page> key : classToViewMap.keySet()) {
            page = classToViewMap.get(key);
            if (clazz == key) {
                Log.d(TAG, "page " + key.getSimpleName() + " showed");
                current = page;
                current.setVisibility(View.VISIBLE);
                current.onShow();
            } else {
                // Only pages that were visible get onHidden, so a page that is already hidden is
                // not told twice.
                if (page.getVisibility() == View.VISIBLE)
                    page.onHidden();
                page.setVisibility(View.INVISIBLE);
            }
        }
    }

    // Pages transitions

    public void pendingAnimateTo(final Class<? extends Page> clazz, final Direction direction) {
        pendingTransitions.add(new Runnable() {
            @Override
            public void run() {
                animateTo(clazz, direction, null);
            }
        });
    }

    public void animateTo(Class<? extends Page> clazz, Direction direction) {
        animateTo(clazz, direction, null);
    }

    public void animateTo(Class<? extends Page> clazz, Direction direction, Bundle data) {
        // LEFT pops pages off the stack up to and including the first one of the target class, or
        // empties the stack if none matches; for example, [A, B, C] going LEFT to B removes C and
        // B, leaving [A].
        if (direction != Direction.RIGHT) {
            Log.d(TAG, "animate to left");
            while (!pageStack.isEmpty()) {
                Class<? extends Page> removed = pageStack.removeLast().getClass();
                Log.d(TAG, removed + " removed from stack");
                if (removed == clazz)
                    break;
            }
        } else {
            // RIGHT remembers the page being left so animateBack can return to it.
            pageStack.add(current);
        }

        if (!inTransition) {
            inTransition = true;
            next = classToViewMap.get(clazz);
            if (next == null)
                throw new RuntimeException("No page " + clazz.getSimpleName() + " was added to container");

            // current must already be set by an earlier show, since its class is passed on; data
            // is null when the two-argument overload is used.
            next.onPrepare(current.getClass(), data);
            next.setPreviousPage(current.getClass());

            GameHandler.State state = networkPageController.getState();

            // The curl runs only outside the PLAYING state, with animation enabled and inverse
            // disabled; otherwise the page switches immediately and the finish logic runs at once.
            if (state != GameHandler.State.PLAYING && settings.isAnimationEnabled() && !settings.isInverseEnabled()) {
                retries = 0;
                // Posted on the target's queue so the size check runs after pending layout;
                // retries restarts at zero for each transition.
                next.post(new DoTransitionRunnable(clazz, direction));
            } else {
                show(next.getClass());
                onTransitionFinished();
            }
        }
    }

    /**
     * Runs after the curl finishes: makes the container and the ad view visible again, shows the
     * target page, then finishes the transition.
     */
    private final Runnable onComplete = new Runnable() {

        @Override
        public void run() {
            Log.d(TAG, "onComplete");
            setVisibility(View.VISIBLE);
            show(next.getClass());
            if (adView != null) {
                adView.setVisibility(View.VISIBLE);
            }
            onTransitionFinished();
        }
    };

    /**
     * inTransition is cleared before the queued runnable runs so that its animateTo can start;
     * each finished transition starts at most one queued one. requestBannerAd needs the activity
     * set by initPages.
     */
    private void onTransitionFinished() {
        inTransition = false;

        Runnable transition = pendingTransitions.poll();
        if (transition != null)
            transition.run();

        activity.requestBannerAd();
    }

    /**
     * Hides the container and the ad view while the curl view plays the animation.
     */
    private final Runnable onStart = new Runnable() {

        @Override
        public void run() {
            Log.d(TAG, "onStart");
            setVisibility(View.INVISIBLE);
            if (adView != null) {
                adView.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Waits until the container has a size, since a bitmap of width or height 0 cannot be created,
     * then starts the animated transition.
     */
    private class DoTransitionRunnable implements Runnable {

        private final Class<? extends Page> clazz;

        private final Direction direction;

        public DoTransitionRunnable(Class<? extends Page> clazz, Direction direction) {
            this.clazz = clazz;
            this.direction = direction;
        }

        @Override
        public void run() {
            int width = getWidth();
            int height = getHeight();
            if (width == 0 || height == 0) {
                // After MAX_RETRIES rescheduled checks, or if next is null, it switches pages
                // without animation so the transition still finishes.
                if (next == null || retries >= MAX_RETRIES) {
                    Log.w(TAG, MAX_RETRIES + " retries reached but still no width or height, give up");
                    show(clazz);
                    onTransitionFinished();
                } else {
                    Log.w(TAG, "width or height is 0, sheduling retry: " + retries);
                    retries++;
                    next.postDelayed(this, RETRY_DELAY);
                }
            } else {
                doAnimatedTransition(width, height, clazz, direction);
            }
        }
    }

    /**
     * Renders the current page and the target page into RGB_565 bitmaps of the container size
     * through the shared canvas, then passes them to the curl view with the target first.
     */
    private void doAnimatedTransition(int width, int height, Class<? extends Page> clazz, Direction direction) {
        Bitmap current = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        canvas.setBitmap(current);
        this.current.draw(canvas);

        Bitmap next = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        canvas.setBitmap(next);
        this.next.draw(canvas);

        curlView.animate(next, current, direction);
    }

    @Override
    public void onComplete() {
        // Posting moves the page switch onto this view's message queue instead of running it
        // inside the curl view's callback.
        post(onComplete);
    }

    public boolean animateBack(Bundle bundle) {
        // Returns false on an empty stack so the caller can handle back itself; otherwise it goes
        // LEFT to the last stacked page, which animateTo then pops.
        if (pageStack.isEmpty()) {
            return false;
        } else {
            animateTo(pageStack.getLast().getClass(), Direction.LEFT, bundle);
            return true;
        }
    }

    public void onBackPressed() {
        current.onBackPressed();
    }

    public Page getCurrent() {
        return current;
    }

    // Lifecycle

    public void setCurlView(CurlSurfaceView curlView) {
        this.curlView = curlView;
        this.curlView.setCurlAnimationListener(this);
    }

    /**
     * Optional; while it is null, every ad visibility change is skipped.
     */
    private View adView;

    public void setAdView(View adView) {
        this.adView = adView;
    }

    @Override
    public void onStart() {
        post(onStart);
    }

    public void onStop() {
        for (Page page : pages) {
            page.onStop();
        }
    }

    public void onResume() {
        for (Page page : pages) {
            page.onResume();
        }
    }

    public Page getNext() {
        return this.next;
    }

    public boolean isInTransition() {
        return inTransition;
    }

    /**
     * Returns 0 for a class that was never shown.
     */
    public int getShowsCount(Class<? extends Page> clazz) {
        return classToShowsCount.containsKey(clazz) ? classToShowsCount.get(clazz) : 0;
    }

}
