/*
 * Hosts a rotating ad banner. Each constructor fills a BannerOptions, either from its arguments or
 * from XML attributes, then creates a BannerController bound to this view and sets the view to
 * GONE. When autoStart is set, it also calls scheduleRotation(0L) on the controller right away.
 * Attach and detach callbacks act only once the controller's started flag is true: a connected
 * controller has its "hold" waiters woken or a named thread started, and any other controller is
 * resumed or paused. dismiss undoes all of this by stopping threads, collapsing the child views,
 * leaving the parent and dropping listeners.
 */
package com.mad.ad.simple;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;

import com.mad.ad.AdRequest;
import com.mad.ad.BaseFloatingLayout$WrapperListener;
import com.mad.ad.Dimension;
import com.mad.view.OrmmaView;

import java.util.Collection;

import unnamed.AdSizes;
import unnamed.AnimationType;
import unnamed.BannerOptions;
import unnamed.BannerController;
import unnamed.RotatingAdLayout;
import unnamed.ThreadUtils;
import unnamed.WrapperCallback;

public class BannerLayout extends RotatingAdLayout {
    protected boolean started;
    public BannerController mController;
    /**
     * The two XML constructors replace this default with options parsed from the attribute set.
     */
    public BannerOptions mOptions = new BannerOptions();

    /**
     * Every other programmatic constructor chains here; adSizes is derived from both the context
     * and the dimension, and the view starts hidden.
     */
    public BannerLayout(Context context, Dimension dimension, String siteId, String placementId, boolean testMode, boolean debugMode) {
        super(context, dimension);
        this.mOptions.siteId = siteId;
        this.mOptions.placementId = placementId;
        this.mOptions.testMode = testMode;
        this.mOptions.debugMode = debugMode;
        this.mOptions.dimension = dimension;
        this.mOptions.adSizes = AdSizes.forDimension(context, dimension);
        this.mController = new BannerController(this);
        setVisibility(GONE);
    }

    public BannerLayout(Context context, Dimension dimension, String siteId, String placementId, boolean testMode, boolean debugMode, boolean autoStart) {
        this(context, dimension, siteId, placementId, testMode, debugMode);
        // autoStart is applied only after the chained constructor has built mController, which
        // scheduleRotation is called on.
        this.mOptions.autoStart = autoStart;
        if (autoStart) {
            this.mController.scheduleRotation(0L);
        }
    }

    public BannerLayout(Context context, Dimension dimension, String siteId, String placementId) {
        this(context, dimension, siteId, placementId, false, false);
    }

    @Deprecated
    public BannerLayout(Context context, Dimension dimension, String siteId, String placementId, String zoneId, boolean testMode) {
        // Debug mode is always off on this path and rotation is switched off after chaining; the
        // zone id is only stored in the options.
        this(context, dimension, siteId, placementId, testMode, false);
        this.mOptions.zoneId = zoneId;
        this.mOptions.siteId = siteId;
        this.mOptions.placementId = placementId;
        this.mOptions.rotationEnabled = false;
    }

    public BannerLayout(Context context, AttributeSet attributeSet) {
        // The superclass needs the dimension before this body can run, so the attribute set is
        // parsed once for the super call and again for mOptions.
        super(context, attributeSet, new BannerOptions(attributeSet).dimension);
        this.mOptions = new BannerOptions(attributeSet);
        this.mController = new BannerController(this);
        if (this.mOptions.autoStart) {
            this.mController.scheduleRotation(0L);
        }
        setVisibility(GONE);
    }

    public BannerLayout(Context context, AttributeSet attributeSet, int defStyle) {
        // Same sequence as the two-argument XML constructor, with the style passed through to the
        // superclass.
        super(context, attributeSet, defStyle, new BannerOptions(attributeSet).dimension);
        this.mOptions = new BannerOptions(attributeSet);
        this.mController = new BannerController(this);
        if (this.mOptions.autoStart) {
            this.mController.scheduleRotation(0L);
        }
        setVisibility(GONE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Nothing happens until the controller has started; a connected controller has
        // demoThreadStarted cleared, so the next detach may start the thread again, and then every
        // thread waiting on the interned "hold" literal is woken.
        if (this.mController.started) {
            if (this.mController.isConnected()) {
                this.mController.demoThreadStarted = false;
                synchronized ("hold") {
                    "hold".notifyAll();
                }
            } else {
                this.mController.resume();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // A connected controller gets at most one named thread per detach, guarded by
        // demoThreadStarted, which the next attach resets; an unconnected controller is paused,
        // mirroring resume in onAttachedToWindow.
        if (this.mController.started) {
            if (this.mController.isConnected()) {
                BannerController bannerController = this.mController;
                if (!bannerController.demoThreadStarted) {
                    bannerController.demoThreadStarted = true;
                    bannerController.threadUtils.startThread("MADNET Demostration Thread");
                }
            } else {
                this.mController.pause();
            }
        }
        super.onDetachedFromWindow();
    }

    // Uses the configured animation, otherwise picks one at random
    public final void startRandomRotation() {
        if (this.mOptions.animationType != null) {
            super.rotate(this.mOptions.animationType, this.mOptions.rotationInterval);
            return;
        }

        // Math.random() lies in [0,1), so num is 1 to 4; for example 0.6 gives 3.4, cast to 3,
        // which picks ANIMATION_HORIZONTAL_LEFT, while 4 matches no case and keeps
        // ANIMATION_VERTICAL_DOWN.
        Integer num = (int) (Math.random() * 4.0d + 1.0d);
        if (num == null) {
            num = 0;
        }
        AnimationType animation = AnimationType.ANIMATION_VERTICAL_DOWN;
        switch (num) {
            case 1:
                animation = AnimationType.ANIMATION_VERTICAL_UP;
                break;
            case 2:
                animation = AnimationType.ANIMATION_HORIZONTAL_RIGHT;
                break;
            case 3:
                animation = AnimationType.ANIMATION_HORIZONTAL_LEFT;
                break;
        }
        super.rotate(animation, this.mOptions.rotationInterval);
    }

    /**
     * Both rotation slots are cast to OrmmaView, so firstView and secondView must hold OrmmaView
     * instances; each is closed and then hidden.
     */
    public void collapse() {
        ((OrmmaView) this.firstView).closeView();
        ((OrmmaView) this.firstView).hideView();
        ((OrmmaView) this.secondView).closeView();
        ((OrmmaView) this.secondView).hideView();
    }

    public void setAdRequest(AdRequest adRequest) {
        this.mOptions.adRequest = adRequest;
    }

    public AdRequest getAdRequest() {
        return this.mOptions.adRequest;
    }

    public BannerOptions getOptions() {
        return this.mOptions;
    }

    /**
     * A contains check keeps the list free of duplicates by equals, so adding the same listener
     * twice registers it once.
     */
    public void addWrapperListener(WrapperCallback listener) {
        BannerController bannerController = this.mController;
        if (!bannerController.wrapperListeners.contains(listener)) {
            bannerController.wrapperListeners.add(listener);
        }
    }

    /**
     * Unlike addWrapperListener, this sets the listener on both child views directly instead of in
     * the controller's list.
     */
    public void setWrapperListener(BaseFloatingLayout$WrapperListener listener) {
        ((OrmmaView) this.firstView).setWrapperListener(listener);
        ((OrmmaView) this.secondView).setWrapperListener(listener);
    }

    public void clearWrapperListener() {
        ((OrmmaView) this.firstView).clearWrapperListener();
        ((OrmmaView) this.secondView).clearWrapperListener();
    }

    /**
     * The controller holds a single ad listener, so this replaces any earlier one.
     */
    public void setListener(BannerLayout$AdListener listener) {
        this.mController.adListener = listener;
    }

    public void clearListener() {
        this.mController.adListener = null;
    }

    /**
     * Clearing started first makes later attach and detach callbacks do nothing; then every thread
     * in the controller's ThreadUtils map is stopped, the child views are collapsed, the layout
     * leaves a ViewGroup parent and all listeners are dropped.
     */
    public void dismiss() {
        BannerController bannerController = this.mController;
        bannerController.started = false;
        Log.d("BannerLayoutController", "MADNET View destroyed");
        for (Thread thread : (Collection<Thread>) bannerController.threadUtils.threads.values()) {
            ThreadUtils.stopThread(thread);
        }
        bannerController.bannerLayout.collapse();
        if (bannerController.bannerLayout.getParent() != null && bannerController.bannerLayout.getParent() instanceof ViewGroup) {
            ((ViewGroup) bannerController.bannerLayout.getParent()).removeView(bannerController.bannerLayout);
        }
        bannerController.adListener = null;
        bannerController.wrapperListeners.clear();
    }
}
