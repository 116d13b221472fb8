package com.mad.ad;

import android.annotation.TargetApi;
import android.content.Context;

import unnamed.AdSizes;
import unnamed.BannerRequester;
import unnamed.LocationHelper;

/**
 * Loads an interstitial on a worker thread and shows it through InterstitialActivity. The
 * close-button delay is read from here when the activity starts.
 */
public final class AdInterstitialView {

    public AdInterstitialView(Context context, String partnerId, String spaceId) {
        this.context = context;
        this.spaceId = spaceId;
        this.partnerId = partnerId;
        this.testMode = false;
        this.debugMode = false;
        // listener is still null at this point, so the handler starts without one. A response that
        // arrives with no listener opens the activity at once. The constructing thread must have a
        // Looper for the Handler.
        this.handler = new AdInterstitialView$InterstitialHandler(this, this.context, this.spaceId, this.listener);
    }

    public AdInterstitialView(Context context, String partnerId, String spaceId, boolean testMode, boolean debugMode) {
        this.context = context;
        this.spaceId = spaceId;
        this.partnerId = partnerId;
        this.testMode = testMode;
        this.debugMode = debugMode;
        this.handler = new AdInterstitialView$InterstitialHandler(this, this.context, this.spaceId, this.listener);
    }

    public AdInterstitialView(Context context, String spaceId, boolean testMode, boolean debugMode) {
        this.context = context;
        this.spaceId = spaceId;
        this.partnerId = null;
        this.testMode = testMode;
        this.debugMode = debugMode;
        this.handler = new AdInterstitialView$InterstitialHandler(this, this.context, this.spaceId, this.listener);
    }

    public AdInterstitialView(Context context, String spaceId) {
        this.context = context;
        this.spaceId = spaceId;
        this.partnerId = null;
        this.testMode = false;
        this.debugMode = false;
        this.handler = new AdInterstitialView$InterstitialHandler(this, this.context, this.spaceId, this.listener);
    }

    @Deprecated
    public final void setUrl(String url) {
        this.url = url;
    }

    /**
     * Location is refreshed and attached only when the request enables it. A URL set with setUrl
     * replaces the built request URL completely. Each call starts a new thread, and the last
     * response to arrive is the one shown.
     */
    public final void loadBanner(AdRequest request) {
        AdSizes.initialize(this.context);
        if(request.isLocationEnabled()) {
            ImageActivity$LocationTracker.getInstance(this.context).update();
            request.setGps(LocationHelper.getGps(this.context));
        }

        Dimension screenSize = AdSizes.getScreenDimension(this.context);
        String requestUrl = request.createHTTPrequest(this.context, screenSize, this.partnerId, this.spaceId, 1, "interstitial", this.testMode, this.debugMode);
        BannerRequester requester = this.url == null?new BannerRequester(this.context, requestUrl):new BannerRequester(this.context, this.url, (byte) 0);
        AdInterstitialView$BannerLoaderThread loader = new AdInterstitialView$BannerLoaderThread(this.handler, requester);
        loader.start();
    }

    public final String getSpaceId() {
        return this.spaceId;
    }

    public final void setSpaceId(String spaceId) {
        this.spaceId = spaceId;
    }

    public final String getPartnerId() {
        return this.partnerId;
    }

    public final void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    public final void setUseInternalBrowser(boolean useInternalBrowser) {
        this.handler.useInternalBrowser = useInternalBrowser;
    }

    public final boolean isUseInternalBrowser() {
        return this.handler.useInternalBrowser;
    }

    public final boolean isTestmode() {
        return this.testMode;
    }

    public final void setTestmode(boolean testMode) {
        this.testMode = testMode;
    }

    public final boolean isDebugMode() {
        return this.debugMode;
    }

    public final void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    /**
     * Does nothing until a response has arrived, or once the context has been collected.
     */
    public final void showBanner() {
        this.handler.startInterstitialActivity();
    }

    /**
     * The handler keeps its own copy, so both must be updated.
     */
    public final void setListener(AdInterstitialView$AdInterstitialListener listener) {
        if(this.handler != null) {
            this.handler.listener = listener;
        }

        this.listener = listener;
    }

    public final void clearListener() {
        if(this.listener != null) {
            this.listener = null;
            if(this.handler != null) {
                this.handler.clearListener();
            }
        }

    }

    /**
     * Clamped to 0..5000 ms: -10 becomes 0, 8000 becomes 5000, 2500 stays 2500.
     */
    public final void setCloseButtonDelay(long closeButtonDelay) {
        if(closeButtonDelay <= 0L) {
            closeButtonDelay = 0L;
        }

        if(closeButtonDelay > ((Long)CLOSE_DELAY_MAX).longValue()) {
            closeButtonDelay = ((Long)CLOSE_DELAY_MAX).longValue();
        }

        this.closeButtonDelay = closeButtonDelay;
    }

    /**
     * Same as loadBanner without AdSizes.initialize, so sizes must already be initialized.
     */
    @TargetApi(11)
    private void loadBannerInternal(AdRequest request) {
        if(request.isLocationEnabled()) {
            ImageActivity$LocationTracker.getInstance(this.context).update();
            request.setGps(LocationHelper.getGps(this.context));
        }

        Dimension screenSize = AdSizes.getScreenDimension(this.context);
        String requestUrl = request.createHTTPrequest(this.context, screenSize, this.partnerId, this.spaceId, 1, "interstitial", this.testMode, this.debugMode);
        BannerRequester requester = this.url == null?new BannerRequester(this.context, requestUrl):new BannerRequester(this.context, this.url, (byte) 0);
        AdInterstitialView$BannerLoaderThread loader = new AdInterstitialView$BannerLoaderThread(this.handler, requester);
        loader.start();

    }

    private static final String LOG_TAG = "AdInterstitialView";
    /**
     * The handler and loader thread use these values as literals; keep them in step.
     */
    private static final int MSG_BANNER_READY = 1000;
    private static final int MSG_BANNER_ERROR = 1001;
    private static final Long CLOSE_DELAY_MAX = Long.valueOf(5000L);
    private String url;
    private Context context;
    private String spaceId;
    private String partnerId;
    private boolean testMode;
    private boolean debugMode;
    long closeButtonDelay = 0L;
    private AdInterstitialView$InterstitialHandler handler;
    private AdInterstitialView$AdInterstitialListener listener;
}
