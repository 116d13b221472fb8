/*
 * Loads a full-screen interstitial banner and launches InterstitialActivity to show it. loadBanner
 * builds the request URL and starts a BannerLoaderThread, which fetches the response off the
 * caller's thread and posts MSG_BANNER_READY or MSG_BANNER_ERROR to InterstitialHandler. The
 * handler keeps the last good response. With a listener it reports OK and onReady and then waits
 * for showBanner; without one it launches the activity right away. The handler holds the listener
 * and browser flag, while the close-button delay is read from this object at launch, so it can
 * still change after loading.
 */
package com.mad.ad;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

import unnamed.AdSizes;
import unnamed.BannerRequester;
import unnamed.BannerResponse;
import unnamed.LocationHelper;

public final class AdInterstitialView {

    public AdInterstitialView(Context context, String partnerId, String spaceId) {
        this.context = context;
        this.spaceId = spaceId;
        this.partnerId = partnerId;
        this.testMode = false;
        this.debugMode = false;
        // Every constructor builds the handler on the calling thread, which therefore needs a
        // Looper. The listener passed in is still null at this point, so callbacks arrive only
        // after setListener.
        this.handler = new InterstitialHandler(this, this.context, this.spaceId, this.listener);
    }

    public AdInterstitialView(Context context, String partnerId, String spaceId, boolean testMode, boolean debugMode) {
        this.context = context;
        this.spaceId = spaceId;
        this.partnerId = partnerId;
        this.testMode = testMode;
        this.debugMode = debugMode;
        this.handler = new InterstitialHandler(this, this.context, this.spaceId, this.listener);
    }

    public AdInterstitialView(Context context, String spaceId, boolean testMode, boolean debugMode) {
        this.context = context;
        this.spaceId = spaceId;
        this.partnerId = null;
        this.testMode = testMode;
        this.debugMode = debugMode;
        this.handler = new InterstitialHandler(this, this.context, this.spaceId, this.listener);
    }

    public AdInterstitialView(Context context, String spaceId) {
        this.context = context;
        this.spaceId = spaceId;
        this.partnerId = null;
        this.testMode = false;
        this.debugMode = false;
        this.handler = new InterstitialHandler(this, this.context, this.spaceId, this.listener);
    }

    @Deprecated
    public final void setUrl(String url) {
        this.url = url;
    }

    public final void loadBanner(AdRequest request) {
        AdSizes.initialize(this.context);
        // With location enabled, the tracker is refreshed and its GPS value is attached to the
        // request before the URL is built.
        if(request.isLocationEnabled()) {
            ImageActivity$LocationTracker.getInstance(this.context).update();
            request.setGps(LocationHelper.getGps(this.context));
        }

        Dimension screenSize = AdSizes.getScreenDimension(this.context);
        // Asks for one banner of type interstitial, sized to the screen.
        String requestUrl = request.createHTTPrequest(this.context, screenSize, this.partnerId, this.spaceId, 1, "interstitial", this.testMode, this.debugMode);
        // A URL set through setUrl replaces the built one entirely.
        BannerRequester requester = this.url == null?new BannerRequester(this.context, requestUrl):new BannerRequester(this.context, this.url, (byte) 0);
        // Each call starts a new fetch thread. Overlapping calls each post a result, and the last
        // READY message handled sets the banner that is kept.
        BannerLoaderThread loader = new BannerLoaderThread(this.handler, requester);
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
        // Stored on the handler because it is read when the activity starts.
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

    public final void showBanner() {
        // Does nothing until a READY message has stored a banner, or once the context has been
        // collected.
        this.handler.startInterstitialActivity();
    }

    public final void setListener(AdInterstitialView$AdInterstitialListener listener) {
        // Both copies are updated; callbacks use the handler's copy.
        if(this.handler != null) {
            this.handler.listener = listener;
        }

        this.listener = listener;
    }

    public final void clearListener() {
        // The handler's listener is cleared only when this object held one.
        if(this.listener != null) {
            this.listener = null;
            if(this.handler != null) {
                this.handler.clearListener();
            }
        }

    }

    public final void setCloseButtonDelay(long closeButtonDelay) {
        // Clamped to 0..5000: -10 becomes 0, 8000 becomes 5000, and 1200 is kept.
        if(closeButtonDelay <= 0L) {
            closeButtonDelay = 0L;
        }

        if(closeButtonDelay > CLOSE_DELAY_MAX.longValue()) {
            closeButtonDelay = CLOSE_DELAY_MAX.longValue();
        }

        this.closeButtonDelay = closeButtonDelay;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void loadBannerInternal(AdRequest request) {
        if(request.isLocationEnabled()) {
            ImageActivity$LocationTracker.getInstance(this.context).update();
            request.setGps(LocationHelper.getGps(this.context));
        }

        Dimension screenSize = AdSizes.getScreenDimension(this.context);
        String requestUrl = request.createHTTPrequest(this.context, screenSize, this.partnerId, this.spaceId, 1, "interstitial", this.testMode, this.debugMode);
        BannerRequester requester = this.url == null?new BannerRequester(this.context, requestUrl):new BannerRequester(this.context, this.url, (byte) 0);
        BannerLoaderThread loader = new BannerLoaderThread(this.handler, requester);
        loader.start();

    }

    private static final String LOG_TAG = "AdInterstitialView";
    /**
     * Message codes shared by the loader thread and the handler.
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
    private InterstitialHandler handler;
    private AdInterstitialView$AdInterstitialListener listener;

    /**
     * One-shot worker that runs a single requester load and reports the outcome through the
     * handler.
     */
    static final class BannerLoaderThread extends Thread {

        private Handler handler;
        private BannerRequester requester;
        public BannerLoaderThread(Handler handler, BannerRequester requester) {
            this.handler = handler;
            this.requester = requester;
        }

        /**
         * Blocking load, off the handler's thread. Only a response with non-empty content counts as
         * success and is sent as MSG_BANNER_READY under "data". Null, null content or empty content
         * all send MSG_BANNER_ERROR.
         */
        @Override
        public final void run() {
            BannerResponse response = this.requester.load();
            if(response != null && response.getContent() != null && !response.getContent().isEmpty()) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("data", response);
                Message mess = new Message();
                mess.setData(bundle);
                mess.what = MSG_BANNER_READY;
                this.handler.sendMessage(mess);
            } else {
                this.handler.sendEmptyMessage(MSG_BANNER_ERROR);
            }

        }
    }

    static final class InterstitialHandler extends Handler {

        /**
         * Weak so a pending load never keeps the context alive; the launch is skipped once the
         * context is cleared.
         */
        private WeakReference<Context> contextRef;
        private String spaceId;
        /**
         * Last successful response. It is kept after an error, so showBanner can still show an
         * earlier banner.
         */
        private BannerResponse banner;
        private AdInterstitialView owner;
        /**
         * Defaults to true and is passed to the activity as the browser extra.
         */
        Boolean useInternalBrowser = true;
        AdInterstitialView$AdInterstitialListener listener;

        protected InterstitialHandler(AdInterstitialView owner, Context context, String spaceId, AdInterstitialView$AdInterstitialListener listener) {
            this.owner = owner;
            this.spaceId = spaceId;
            this.contextRef = new WeakReference<Context>(context);
            this.listener = listener;
        }

        @Override
        public final void handleMessage(Message message) {
            Bundle data = message.getData();
            switch(message.what) {
                case MSG_BANNER_READY:
                    if(data != null) {
                        // With a listener, the banner waits for showBanner after OK and onReady;
                        // without one it is shown at once.
                        this.banner = (BannerResponse)data.get("data");
                        if(this.listener != null) {
                            this.listener.onGetResponse(AdResponseStatus.RESPONSE_OK);
                            this.listener.onReady();
                        } else {
                            this.startInterstitialActivity();
                        }
                    }
                    break;
                case MSG_BANNER_ERROR:
                    // Errors only notify the listener and are silent without one.
                    if(this.listener != null) {
                        this.listener.onGetResponse(AdResponseStatus.RESPONSE_ERROR);
                    }
            }

        }

        final void startInterstitialActivity() {
            if(this.banner != null && this.contextRef.get() != null) {
                Intent intent = new Intent(this.contextRef.get(), InterstitialActivity.class);
                // The extras carry the response, the space id, the browser flag and the owner's
                // current close delay.
                intent.putExtra("banner_to_load", this.banner);
                intent.putExtra("space_id", this.spaceId);
                intent.putExtra("browser", this.useInternalBrowser);
                intent.putExtra("delay", this.owner.closeButtonDelay);
                this.contextRef.get().startActivity(intent);
            }
        }

        private void setListener(AdInterstitialView$AdInterstitialListener listener) {
            this.listener = listener;
        }

        void clearListener() {
            if(this.listener != null) {
                this.listener = null;
            }
        }
    }
}
