/*
 * Bridges AdMob custom-event banner mediation and an AdStaticView. An app builds an adapter with a
 * dimension and space and partner ids, then supplies it to AdMob as the custom-event extra. When
 * AdMob calls requestBannerAd, that extra becomes sourceAdapter, whose view, request, AdMob
 * listener and counters are used. The request merges mediation targeting into the shared AdRequest
 * and starts showBanners on a background task. The task waits on a shared lock until
 * onShowableChanged(true), dismiss or a five-second timeout, and notifyResult then reports success
 * or failure according to the source's ready flag.
 */
package com.mad.ad;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.mad.ad.simple.BannerLayout;

import java.util.concurrent.Executors;

import unnamed.AnimationType;
import unnamed.WrapperCallback;

public final class AdMobMadAdapter implements WrapperCallback, CustomEventBanner {

    private static final String TAG = "AdMobMadAdapter";
    /**
     * Package-visible so the floating layout and the mediation path can reach it. dismiss sets it
     * to null, and the null checks throughout treat that as destroyed.
     */
    AdStaticView adView;
    /**
     * App listener that receives the view's events; while it is null, those events are dropped.
     */
    BannerLayout.AdListener listener = null;
    /**
     * AdMob's listener, set on the source adapter for each request. Clicks and load results are
     * reported to it.
     */
    CustomEventBannerListener bannerListener;
    /**
     * The adapter that arrived as the custom-event extra. All request work happens on it, not on
     * this instance's own fields.
     */
    AdMobMadAdapter sourceAdapter;
    AdRequest adRequest = null;
    private String spaceId;
    private String partnerId;
    private Boolean testmode = false;
    private Boolean debugMode = false;
    private String label;
    private Dimension dimension;
    private Context context;

    /**
     * True until the first background task starts. After that, requestBannerAd reports the current
     * ready state at once without a task. It is cleared inside the task, so a request that arrives
     * before the task runs also starts a task.
     */
    Boolean asyncEnabled = true;

    /**
     * Incremented for each requestBannerAd on a live source view. succeedCount and failedCount are
     * incremented once per notifyResult.
     */
    private int totalCount = 0;
    private int succeedCount = 0;
    private int failedCount = 0;
    /**
     * Mirrors the last onShowableChanged value and is the verdict notifyResult reports.
     */
    private boolean ready = false;

    /**
     * An instance built with this constructor has no view of its own. It works only through the
     * sourceAdapter it receives in requestBannerAd.
     */
    @Deprecated
    public AdMobMadAdapter() {
    }

    public AdMobMadAdapter(final Context context, final Dimension dim, final String spaceId, final String partnerId) {
        this.dimension = dim;
        this.spaceId = spaceId;
        this.partnerId = partnerId;
        this.context = context;
        initAdView();
    }

    public AdMobMadAdapter(final Context context, final Dimension dim, final String spaceId, final String partnerId,
                           final boolean testmode, final boolean debugMode) {
        this.dimension = dim;
        this.spaceId = spaceId;
        this.partnerId = partnerId;
        this.context = context;
        this.debugMode = debugMode;
        this.testmode = testmode;
        initAdView();
    }

    @Deprecated
    public final int getTotalCount() {
        return totalCount;
    }

    @Deprecated
    public final int getSuceedCount() {
        return succeedCount;
    }

    @Deprecated
    public final int getFailedCount() {
        return failedCount;
    }

    public final void setRequest(AdRequest request) {
        this.adRequest = request;
        // The view's options hold the same object, so targeting that requestBannerAd later merges
        // into it reaches the view too.
        adView.getOptions().request = request;
    }

    private void initAdView() {
        // If a view already exists, its duration is carried over to the replacement. A value of 0
        // means there is nothing to carry, and the new view keeps its default.
        Long duration = 0L;
        if (adView != null) {
            duration = adView.getDuration();
        }
        adView = new AdStaticView(context, dimension, spaceId, partnerId, testmode, debugMode);
        adView.addWrapperListener(this);
        adView.setVisibility(View.VISIBLE);
        
        if (duration != 0L) {
            adView.setDuration(duration);
        }
        // Every view event goes to the app listener when one is set. A click is also reported to
        // AdMob's bannerListener, or logged as an error when that listener is missing.
        adView.setListener(new BannerLayout.AdListener() {

            @Override
            public void onReady() {
                if (listener != null) {
                    listener.onReady();
                }
            }

            @Override
            public void onResize() {
                if (listener != null) {
                    listener.onResize();
                }
            }

            @Override
            public void onExpand() {
                if (listener != null) {
                    listener.onExpand();
                }
            }

            @Override
            public void onResizeClose() {
                if (listener != null) {
                    listener.onResizeClose();
                }
            }

            @Override
            public void onExpandClose() {
                if (listener != null) {
                    listener.onExpandClose();
                }
            }

            @Override
            public void onClick() {
                if (listener != null) {
                    listener.onClick();
                }
                if (bannerListener != null) {
                    bannerListener.onClick();
                } else {
                    Log.e(TAG, "admob listener is null");
                }
            }

            @Override
            public void onGetResponse(AdResponseStatus response) {
                if (listener != null) {
                    listener.onGetResponse(response);
                }
            }
        });
    }

    public final Long getDuration() {
        return adView.getDuration();
    }

    public final void setDuration(final Long duration) {
        adView.setDuration(duration);
    }

    public final void setListener(final BannerLayout.AdListener listener) {
        this.listener = listener;
    }

    public final void clearListener() {
        this.listener = null;
    }

    public final String getSpaceId() {
        return adView.getSpaceId();
    }

    public final void setSpaceId(final String spaceId) {
        adView.setSpaceId(spaceId);
    }

    public final String getPartnerId() {
        return adView.getPartnerId();
    }

    public final void setPartnerId(final String partnerId) {
        adView.setPartnerId(partnerId);
    }

    public final boolean isTestmode() {
        return testmode;
    }

    public final void setTestmode(final boolean testMode) {
        // The flag is kept on the adapter as well as pushed to the current view, so initAdView
        // uses it when it builds a view.
        this.testmode = testMode;
        if (adView != null) {
            adView.setTestmode(testmode);
        }
    }

    public final boolean isDebugMode() {
        return debugMode;
    }

    public final void setDebugMode(final boolean debugMode) {
        this.debugMode = debugMode;
        if (adView != null) {
            adView.setDebugMode(debugMode);
        }
    }

    public final boolean isCurrentlyAnimated() {
        return adView.isCurrentlyAnimated();
    }
    
    public final void forceRollover() {
    }

    @Override
    public final void requestBannerAd(final CustomEventBannerListener listener, Activity activity,
                                String label, String parameter, AdSize adSize, MediationAdRequest mediationAdRequest,
                                Object customEventExtra) {
        Log.i(TAG, "Loading mAdNET Ad...");

        // Only an AdMobMadAdapter extra can serve. Any other extra, null included, fails the
        // request at once in the else branch.
        if (customEventExtra != null && customEventExtra instanceof AdMobMadAdapter) {
            sourceAdapter = (AdMobMadAdapter) customEventExtra;
            // A dismissed source fails straight away and is not counted.
            if (sourceAdapter.adView == null) {
                listener.onFailedToReceiveAd();
                return;
            } else {
                sourceAdapter.totalCount++;
                sourceAdapter.bannerListener = listener;
                // A default request is created once and kept, so targeting merged here carries
                // into later requests.
                if (sourceAdapter.adRequest == null) {
                    sourceAdapter.setRequest(new AdRequest.Builder().getRequest());
                }
                final AdRequest tempRequest = sourceAdapter.adRequest;
                // Each mediation value is copied only when the request lacks it, so app-set values
                // win. For example, an app age of 30 stays even if mediation reports 25.
                if (tempRequest.getAge() == null && mediationAdRequest.getAgeInYears() != null) {
                    tempRequest.setAge(mediationAdRequest.getAgeInYears());
                }
                if (tempRequest.getKeywords() == null && mediationAdRequest.getKeywords() != null) {
                    tempRequest.setKeywords(mediationAdRequest.getKeywords());
                }
                if (tempRequest.getGender() == null && mediationAdRequest.getGender() != null) {
                    // Only FEMALE and MALE map directly; any other mediation gender becomes
                    // UNKNOWN.
                    if (mediationAdRequest.getGender() == com.google.ads.AdRequest.Gender.FEMALE) {
                        tempRequest.setGender(AdRequest.Gender.FEMALE);
                    } else if (mediationAdRequest.getGender() == com.google.ads.AdRequest.Gender.MALE) {
                        tempRequest.setGender(AdRequest.Gender.MALE);
                    } else {
                        tempRequest.setGender(AdRequest.Gender.UNKNOWN);
                    }
                }
                if (tempRequest.getBirthday() == null && mediationAdRequest.getBirthday() != null) {
                    tempRequest.setBirthday(mediationAdRequest.getBirthday());
                }
                if (tempRequest.getLocation() == null && mediationAdRequest.getLocation() != null) {
                    tempRequest.setGps(mediationAdRequest.getLocation());
                }
                AsyncTask<Void, Void, Void> blockingTask = new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        Thread.currentThread().setName("AdMob AsyncTask");
                        Log.i(TAG, "This is first time for mAd NET at rhis container, we must prepare...");
                        // Cleared before the view is shown, so every later requestBannerAd skips
                        // the task and reports the ready state directly.
                        sourceAdapter.asyncEnabled = false;

                        if (sourceAdapter != null && sourceAdapter.adView != null) {
                            sourceAdapter.adView.showBanners(sourceAdapter.adRequest);
                            if (sourceAdapter != null && sourceAdapter.adView != null) {
                                // The monitor must be held to wait. onShowableChanged(true) and
                                // dismiss notify it, but a notify sent before this wait begins is
                                // not seen, so the task then waits the full five seconds.
                                synchronized (getLockName()) {
                                    try {
                                        Log.i(TAG, "Rotation launched");
                                        // waits until the banner becomes showable or the timeout passes
                                        getLockName().wait(5000L);
                                        Log.i(TAG, "Loading complete, see result below");
                                    } catch (InterruptedException e) {
                                    }
                                }
                            } else {
                                Log.w(TAG, "Mediator was destroyed - stop all actions");
                                return null;
                            }
                        } else {
                            Log.w(TAG, "Mediator was destroyed - stop all actions");
                            return null;
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        // AsyncTask runs this on the main thread after the wait, so AdMob's
                        // listener is called there.
                        notifyResult();
                    }

                };
                if (sourceAdapter.asyncEnabled) {
                    // From Honeycomb on, each task gets a new cached thread pool, so its blocking
                    // wait does not hold up the shared AsyncTask executor. Older versions use
                    // execute.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        blockingTask.executeOnExecutor(Executors.newCachedThreadPool());
                    } else {
                        blockingTask.execute();
                    }
                } else {
                    notifyResult();
                }
            }
        } else {
            Log.w(TAG, "extra =" + customEventExtra);
            listener.onFailedToReceiveAd();
            Log.w(TAG, "You should use an AdMobMadAdapter instance as extra for CustomEvent");
        }
    }

    /**
     * The interned literal "lock" gives every adapter one shared monitor, so a notifyAll from any
     * adapter wakes every waiting task.
     */
    private static String getLockName() {
        return "lock";
    }

    /**
     * If dismiss removed the view during the wait, nothing is reported. Otherwise false readiness
     * reports a failure to AdMob and counts it, and true hands the view to AdMob as the received
     * ad.
     */
    final void notifyResult() {
        if (sourceAdapter == null || sourceAdapter.adView == null) {
            return;
        }
        if (!sourceAdapter.ready) {
            Log.i(TAG, "MADNET can't show Ad right now... return control to AdMob");
            sourceAdapter.bannerListener.onFailedToReceiveAd();
            sourceAdapter.failedCount++;
        } else {
            Log.i(TAG, "Ad recieved, showing...");
            sourceAdapter.bannerListener.onReceivedAd(sourceAdapter.adView);
            sourceAdapter.succeedCount++;
        }
    }

    /**
     * Same fill-only-missing merge as the inline code in requestBannerAd, applied to the given
     * request.
     */
    private static void applyRequestParams(MediationAdRequest mediationAdRequest, AdRequest adRequest) {
        if (adRequest.getAge() == null && mediationAdRequest.getAgeInYears() != null) {
            adRequest.setAge(mediationAdRequest.getAgeInYears());
        }
        if (adRequest.getKeywords() == null && mediationAdRequest.getKeywords() != null) {
            adRequest.setKeywords(mediationAdRequest.getKeywords());
        }
        if (adRequest.getGender() == null && mediationAdRequest.getGender() != null) {
            if (mediationAdRequest.getGender() == com.google.ads.AdRequest.Gender.FEMALE) {
                adRequest.setGender(AdRequest.Gender.FEMALE);
            } else if (mediationAdRequest.getGender() == com.google.ads.AdRequest.Gender.MALE) {
                adRequest.setGender(AdRequest.Gender.MALE);
            } else {
                adRequest.setGender(AdRequest.Gender.UNKNOWN);
            }
        }
        if (adRequest.getBirthday() == null && mediationAdRequest.getBirthday() != null) {
            adRequest.setBirthday(mediationAdRequest.getBirthday());
        }
        if (adRequest.getLocation() == null && mediationAdRequest.getLocation() != null) {
            adRequest.setGps(mediationAdRequest.getLocation());
        }
    }

    @Override
    public final void destroy() {
        // dismiss clears the view, and a failed request leaves no source adapter
        if (sourceAdapter != null && sourceAdapter.adView != null) {
            sourceAdapter.adView.collapse();
        }
    }

    public final void setFloatingPosition(boolean adOnTop) {
        // An ad on top uses the toast-down animation; otherwise the toast-up animation.
        if (adOnTop) {
            adView.getOptions().animationType = AnimationType.ANIMATION_TOAST_DOWN;
        } else {
            adView.getOptions().animationType = AnimationType.ANIMATION_TOAST_UP;
        }
    }

    /**
     * Setting the view to null marks the adapter as destroyed for every null check. notifyAll
     * wakes any waiting task early, and its notifyResult then returns without reporting.
     */
    public final void dismiss() {
        if (adView != null) {
            adView.dismiss();
            adView = null;
            synchronized (getLockName()) {
                getLockName().notifyAll();
            }
        }
    }

    public final void pause() {
        if (adView != null) {
            adView.pause();
        }
    }

    public final void resume() {
        if (adView != null) {
            adView.resume();
        }
    }
    
    @Override
    public final void onBannerLoaded() {
    }
    
    @Override
    public final void onShowableChanged(boolean showable) {
        // ready follows every change, but only becoming showable wakes a waiting task. Losing
        // readiness just changes what the next notifyResult reports.
        ready = showable;
        if (showable) {
            synchronized (getLockName()) {
                getLockName().notifyAll();
            }
        }
    }
    
    @Override
    public final void onMadAnimationStart() {
    }
    
    @Override
    public final void onMadAnimationEnd() {
    }
}
