/*
 * Floating banner container that owns one AdStaticView as adView and wraps it with a close button
 * inside the inherited wrapper view. Configuration comes either from XML attributes
 * (applyAttributes, then initAdLayout with any mad_url) or from constructor arguments. Setters
 * keep local copies and forward to the current AdStaticView when one exists. Banner requests are
 * posted to BannerHandler, so they run on the thread that built the layout. Rebuilding the ad view
 * always runs registerScrollHandler, setId(1000001) and createWrapperLayout in that order, and the
 * view reports visibility back through onShowableChanged.
 */
package com.mad.ad;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.mad.ad.simple.BannerLayout$AdListener;

import unnamed.AdSizes;
import unnamed.AnimationConfig;
import unnamed.AnimationFactory;
import unnamed.AnimationType;
import unnamed.WrapperCallback;

public final class AdFloatingLayout extends BaseFloatingLayout implements WrapperCallback {

    /**
     * Builds the ad view for the base class. Without a URL it passes the stored size, ids and
     * flags; with a URL it uses the URL constructor with an empty string and true, so testMode,
     * debugMode and autoload are not passed. Id 1000001 is the anchor that placeCloseButtonStart
     * positions the close button below.
     */
    @Override
    protected final View createAdView(String madUrl) {
        AdStaticView layout = null;
        if (madUrl == null) {
            layout = new AdStaticView(this.getContext(), size, partnerId, spaceId, testMode, debugMode, autoload);
        } else {
            layout = new AdStaticView(this.getContext(), size, partnerId, spaceId, "", madUrl, true);
        }
        layout.addWrapperListener(this);
        layout.setId(1000001);
        return layout;
    }

    private static final String logTag = "AdListView";
    private static final boolean verboseLogging = false;
    private static final boolean debugEnabled = false;
    private static final boolean trackingEnabled = false;
    String partnerId;
    String spaceId;
    private boolean testMode;
    private boolean debugMode;
    private boolean autoload;
    /**
     * Stored by applyAttributes only when both sides are non-zero; the density-scaled pixel values
     * go to adOffset and spacerHeight.
     */
    Dimension size;
    private String madUrl;
    /**
     * Created in the field initializer, so messages are handled on the looper of the thread that
     * constructs the layout.
     */
    private Handler handler = new BannerHandler(this);

    @Override
    protected final void relayoutAd() {
        final AdStaticView realView = getAdStaticView();
        if (realView != null) {
            // The toast direction follows placement: a banner on top slides down, otherwise it
            // slides up. Nothing changes without an AdStaticView.
            if (this.adOnTop) {
                realView.getOptions().animationType = AnimationType.ANIMATION_TOAST_DOWN;
            } else {
                realView.getOptions().animationType = AnimationType.ANIMATION_TOAST_UP;
            }
        }
    }

    /**
     * Callable from any thread. The request travels in a Bundle as message 1, and BannerHandler
     * hands it to whichever AdStaticView exists at handling time, so the request is dropped if
     * there is none by then.
     */
    public final void showBanners(final AdRequest request) {
        Message m = handler.obtainMessage(1);
        Bundle b = new Bundle();
        b.putSerializable("request", request);
        m.setData(b);
        handler.sendMessage(m);
    }

    public final String getSpaceId() {
        // Reads from the live view rather than the spaceId field, so this returns null before a
        // view exists, even after setSpaceId.
        AdStaticView realView = getAdStaticView();
        if (realView != null) {
            return realView.getSpaceId();
        } else {
            return null;
        }
    }

    public final void setSpaceId(String spaceId) {
        // Stored first so views built later use it, then forwarded to the current view;
        // setTestmode, setDebugMode and setPartnerId follow the same pattern.
        this.spaceId = spaceId;
        AdStaticView realView = getAdStaticView();
        if (realView != null) {
            realView.setSpaceId(this.spaceId);
        }
    }

    public final boolean isTestmode() {
        return testMode;
    }

    public final void setTestmode(boolean isTestmode) {
        testMode = isTestmode;
        AdStaticView realView = getAdStaticView();
        if (realView != null) {
            realView.setTestmode(isTestmode);
        }
    }

    public final boolean isDebugMode() {
        return debugMode;
    }

    public final void setDebugMode(boolean isDebugMode) {
        this.debugMode = isDebugMode;
        AdStaticView realView = getAdStaticView();
        if (realView != null) {
            realView.setDebugMode(this.debugMode);
        }
    }

    public final String getPartnerId() {
        AdStaticView realView = getAdStaticView();
        if (realView != null) {
            return realView.getPartnerId();
        } else {
            return null;
        }
    }

    public final void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
        AdStaticView realView = getAdStaticView();
        if (realView != null && adView != null) {
            realView.setPartnerId(this.partnerId);
        }
    }

    public final void setUseInternalBrowser(boolean useInternalBrowser) {
        // Only forwarded and never stored, so a view created afterwards does not inherit this
        // setting.
        AdStaticView realView = getAdStaticView();
        if (realView != null) {
            realView.setUseInternalBrowser(useInternalBrowser);
        }
    }

    public final boolean isUseInternalBrowser() {
        // Returns false when there is no AdStaticView.
        AdStaticView realView = getAdStaticView();
        if (realView != null) {
            return realView.isUseInternalBrowser();
        } else {
            return false;
        }
    }

    public final void setDuration(Long time) {
        // Forwarded only; the value is lost when the view is replaced.
        final AdStaticView realView = getAdStaticView();
        if (realView != null) {
            realView.setDuration(time);
        }
    }

    @Deprecated
    public final void reinitializeBanner(String madUrl) {
        if (this.adView != null && this.adView instanceof AdStaticView) {
            // Dismisses the current AdStaticView and hides the close button, then builds a
            // URL-based view and attaches it with the same three-step sequence that BannerHandler
            // message 2 uses.
            this.mAdCloseButton.setVisibility(View.GONE);
            ((AdStaticView)adView).dismiss();
        }
        this.adView = new AdStaticView(this.getContext(), size, partnerId, spaceId, "", madUrl, true);
        ((AdStaticView) this.adView).addWrapperListener(this);
        this.registerScrollHandler();
        this.adView.setId(1000001);
        this.createWrapperLayout();
    };

    @Deprecated
    public final void reinitializeBanner() {
        // Defaults to true when there is no previous AdStaticView. Otherwise the old view's
        // testMode is carried over and passed as both the test and debug flags of the six-argument
        // constructor.
        boolean isTestMode = true;
        if (this.adView != null && this.adView instanceof AdStaticView) {
            isTestMode = ((AdStaticView) (this.adView)).getOptions().testMode;
            this.mAdCloseButton.setVisibility(View.GONE);
            ((AdStaticView)adView).dismiss();
        }
        this.adView = new AdStaticView(this.getContext(), size, partnerId, spaceId, isTestMode, isTestMode);
        ((AdStaticView) this.adView).addWrapperListener(this);
        this.registerScrollHandler();
        this.adView.setId(1000001);
        this.createWrapperLayout();
    };

    final void createWrapperLayout() {
        final AdStaticView realView = getAdStaticView();
        if (realView != null) {
            // isAdVisible is cleared so that the next onShowableChanged(true) replays the
            // close-button entrance.
            this.isAdVisible = false;

            // Copies the view's own layout params, so adView must already carry some, and centres
            // it horizontally in the wrapper.
            RelativeLayout.LayoutParams realViewParams = new RelativeLayout.LayoutParams(this.adView.getLayoutParams());
            realViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            mAdWrapperView.addView(this.adView, getChildCount() - 2, realViewParams);
            // Every wrapper build immediately requests banners with a default AdRequest from the
            // builder.
            realView.showBanners(new AdRequest$Builder().getRequest());
            // Animation direction and close-button params are applied after the request, once the
            // view sits in the wrapper.
            relayoutAd();
            mAdCloseButton.setLayoutParams(this.getCloseButtonLayoutParams());
        }
    }

    public final void setListener(BannerLayout$AdListener listener) {
        final AdStaticView realView = getAdStaticView();
        if (realView != null) {
            // Forwarded only; a replaced view does not keep the listener.
            realView.setListener(listener);
        }
    }

    public final void clearListener() {
        final AdStaticView realView = getAdStaticView();
        if (realView != null) {
            realView.clearListener();
        }
    }

    @Override
    public final void onBannerLoaded() {
    }

    @Override
    public final void onShowableChanged(boolean result) {
        // animationEnabled mirrors the showable state on every call.
        this.animationEnabled = result;
        if (result) {
            // adView is used without a null check, so this callback expects a view to exist.
            this.adView.setVisibility(View.VISIBLE);
            if (this.mAdCloseButton != null && this.mAdCloseButton.getVisibility() != View.VISIBLE) {
                this.mAdCloseButton.setVisibility(View.VISIBLE);
            }
            // The entrance animation runs only on the first showable transition after
            // createWrapperLayout reset isAdVisible, and only with customCloseEnabled. Later true
            // calls just keep the view and button visible.
            if (!this.isAdVisible) {
                this.isAdVisible = true;
                if (customCloseEnabled) {
                    // The animation is sized from the scaled pixel values; with adOffset 480 and
                    // spacerHeight 75 the factory gets a 480x75 Dimension, and the direction
                    // follows adOnTop.
                    final Dimension dim = new Dimension(adOffset, spacerHeight);
                    final AnimationFactory animLoader = new AnimationFactory(dim);
                    final Animation animation;
                    if (adOnTop) {
                        animation = animLoader.create(new AnimationConfig(1000L, AnimationType.ANIMATION_VERTICAL_DOWN), -1);
                    } else {
                        animation = animLoader.create(new AnimationConfig(1000, AnimationType.ANIMATION_VERTICAL_UP), -1);
                    }
                    this.mAdCloseButton.setVisibility(View.VISIBLE);
                    // The button is attached to the wrapper only when it has no parent, so
                    // repeated entrances never add it twice.
                    if (this.mAdCloseButton.getParent() == null) {
                        this.mAdWrapperView.addView(this.mAdCloseButton);
                    }
                    this.mAdCloseButton.startAnimation(animation);
                }
            }
        } else {
            // Hiding uses GONE, so the banner and button take no space while the ad is not
            // showable.
            this.adView.setVisibility(View.GONE);
            if (this.mAdCloseButton != null && this.mAdCloseButton.getVisibility() != View.GONE) {
                this.mAdCloseButton.setVisibility(View.GONE);
            }

        }
    }

    @Override
    protected final void onReadyFired() {
    }

    @Override
    public final void onMadAnimationStart() {
    }

    @Override
    public final void onMadAnimationEnd() {
    }

    @Override
    protected final void setScrollHandler(final BaseFloatingLayout$WrapperListener scrollListener) {
        // The scroll listener is attached to the AdStaticView rather than to this layout; nothing
        // is attached when adView is of another type.
        final AdStaticView realView = getAdStaticView();
        if (realView != null) {
            realView.setWrapperListener(scrollListener);
        }
    }

    public final void dismiss() {
        dismissAd();
    }

    public final void pause() {
        // Forwarded only for an AdStaticView; for any other adView type the call does nothing, and
        // resume behaves the same way.
        if (this.adView instanceof AdStaticView) {
            ((AdStaticView) this.adView).pause();
        }
    }

    public final void resume() {
        if (this.adView instanceof AdStaticView) {
            ((AdStaticView) this.adView).resume();
        }
    }

    /**
     * Same construction as createAdView.
     */
    private AdStaticView buildAdView(String url) {
        AdStaticView localAdView;
        if (url == null) {
            localAdView = new AdStaticView(this.getContext(), this.size, this.partnerId, this.spaceId, this.testMode, this.debugMode, this.autoload);
        } else {
            localAdView = new AdStaticView(this.getContext(), this.size, this.partnerId, this.spaceId, "", url, true);
        }
        localAdView.addWrapperListener(this);
        localAdView.setId(1000001);
        return localAdView;
    }

    public AdFloatingLayout(final Context context, final AttributeSet attrs) {
        // XML path: attributes are read after the base constructor, then initAdLayout receives the
        // mad_url value, which stays null when that attribute is absent.
        super(context, attrs);
        Log.d(logTag, "child count = " + getChildCount());
        this.applyAttributes(attrs);
        this.initAdLayout(this.madUrl);
    }

    public AdFloatingLayout(final Context context, final AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Log.d(logTag, "child count = " + getChildCount());
        this.applyAttributes(attrs);
        this.initAdLayout(this.madUrl);
    }

    public AdFloatingLayout(final Context context, Dimension size, String partnerId, String spaceId) {
        // Programmatic path: fields are set before initAdLayout and no URL is used; adOffset and
        // spacerHeight are not derived from size in this constructor.
        super(context);
        this.size = size;
        this.partnerId = partnerId;
        this.spaceId = spaceId;
        this.initAdLayout(null);
    }

    public AdFloatingLayout(final Context context, Dimension size, String partnerId, String spaceId, boolean testMode, boolean debugMode) {
        super(context);
        this.size = size;
        this.partnerId = partnerId;
        this.spaceId = spaceId;
        this.testMode = testMode;
        this.debugMode = debugMode;
        this.initAdLayout(null);
    }

    @Override
    protected final void applyAttributes(final AttributeSet attrs) {
        // Size starts at 0x0 and partnerId is reset, so only attributes present in the XML set
        // them.
        Dimension size = new Dimension(0, 0);
        this.partnerId = null;
        // Attributes apply in XML order. A later dimension replaces the whole size and discards an
        // earlier mad_width or mad_height, while mad_width or mad_height after it override single
        // sides.
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if (attrs.getAttributeName(i).equals("space_id")) {
                this.spaceId = attrs.getAttributeValue(i);
            } else if (attrs.getAttributeName(i).equals("partner_id")) {
                this.partnerId = attrs.getAttributeValue(i);
            } else if (attrs.getAttributeName(i).equals("testmode")) {
                // Boolean and integer attributes fall back to false or 0 when the value cannot be
                // read as that type.
                this.testMode = attrs.getAttributeBooleanValue(i, false);
            } else if (attrs.getAttributeName(i).equals("debug")) {
                this.debugMode = attrs.getAttributeBooleanValue(i, false);
            } else if (attrs.getAttributeName(i).equals("dimension")) {
                final String dim = attrs.getAttributeValue(i);
                size = Dimension.prepareDimension(dim);
            } else if (attrs.getAttributeName(i).equals("mad_width")) {
                size.setWidth(attrs.getAttributeIntValue(i, 0));
            } else if (attrs.getAttributeName(i).equals("mad_height")) {
                size.setHeigth(attrs.getAttributeIntValue(i, 0));
            } else if (attrs.getAttributeName(i).equals("autoload")) {
                this.autoload = attrs.getAttributeBooleanValue(i, false);
            } else if (attrs.getAttributeName(i).equals("mad_url")) {
                this.madUrl = attrs.getAttributeValue(i);
            }
        }
        // Both sides must be non-zero, otherwise size, adOffset and spacerHeight stay untouched.
        // Scaling truncates: 320x50 at density 1.5 gives 480 and 75, and width 320 at density 1.33
        // gives 425, not 426.
        if (size.getHeigth() != 0 && size.getWidth() != 0) {
            this.size = size;

            final float density = AdSizes.getDensity(this.getContext());
            this.adOffset = (int) (size.getWidth() * density);
            this.spacerHeight = (int) (size.getHeigth() * density);
        }

    }

    /**
     * Applies the same density scaling as the end of applyAttributes, for a given context.
     */
    private void scaleDimension(final Context context, Dimension size) {
        final float density = AdSizes.getDensity(context);
        this.adOffset = (int) (size.getWidth() * density);
        this.spacerHeight = (int) (size.getHeigth() * density);
    }

    private void animateCloseButton() {
        // Same entrance sequence as in onShowableChanged, gated only by customCloseEnabled and not
        // by isAdVisible.
        if (this.customCloseEnabled) {
            final Dimension dim = new Dimension(adOffset, spacerHeight);
            final AnimationFactory animLoader = new AnimationFactory(dim);
            final Animation animation;
            if (adOnTop) {
                animation = animLoader.create(new AnimationConfig(1000, AnimationType.ANIMATION_VERTICAL_DOWN), -1);
            } else {
                animation = animLoader.create(new AnimationConfig(1000, AnimationType.ANIMATION_VERTICAL_UP), -1);
            }
            this.mAdCloseButton.setVisibility(View.VISIBLE);
            if (this.mAdCloseButton.getParent() == null) {
                this.mAdWrapperView.addView(this.mAdCloseButton);
            }
            this.mAdCloseButton.startAnimation(animation);
        }
    }

    /**
     * Builds the close-button animation without attaching or starting it.
     */
    private Animation createCloseButtonAnimation() {
        final Dimension dim = new Dimension(adOffset, spacerHeight);
        final AnimationFactory animLoader = new AnimationFactory(dim);
        final Animation animation;
        if (adOnTop) {
            animation = animLoader.create(new AnimationConfig(1000, AnimationType.ANIMATION_VERTICAL_DOWN), -1);
        } else {
            animation = animLoader.create(new AnimationConfig(1000, AnimationType.ANIMATION_VERTICAL_UP), -1);
        }
        return animation;
    }

    @Override
    protected final void placeCloseButtonEnd(final float density, final RelativeLayout.LayoutParams imageParams) {
        // Anchors the banner below view id 100002 and pushes the close button 14 dp past the
        // bottom with a negative margin. At density 2 this is 14*2+0.5=28.5, truncated to 28,
        // giving a margin of -28 px.
        final RelativeLayout.LayoutParams bannerParams = (RelativeLayout.LayoutParams) this.adView.getLayoutParams();
        bannerParams.addRule(RelativeLayout.BELOW, 100002);
        imageParams.bottomMargin = -(int) (14.0f * density + 0.5f);
    }

    @Override
    protected final void placeCloseButtonStart(final float density, final RelativeLayout.LayoutParams imageParams) {
        // Places the button below the ad view (id 1000001) and overlaps it upward by the same
        // rounded 14 dp.
        imageParams.addRule(RelativeLayout.BELOW, 1000001);
        imageParams.topMargin = -(int) (14.0f * density + 0.5f);
    }

    /**
     * Returns adView only when it is an AdStaticView, else null.
     */
    final AdStaticView getAdStaticView() {
        if (this.adView != null && this.adView instanceof AdStaticView) {
            return (AdStaticView) adView;
        } else {
            return null;
        }
    }

    @Override
    protected final Dimension getAdDimension() {
        // Returns a new Dimension in scaled pixels on each call.
        return new Dimension(adOffset, spacerHeight);
    }

    /**
     * Holds a strong reference to the layout. Message 1 forwards a banner request; message 2
     * replaces adView with a view built from an optional url.
     */
    static final class BannerHandler extends Handler {

        BannerHandler(AdFloatingLayout layout) {
            this.layout = layout;
        }

        @Override
        public final void handleMessage(Message message) {
            if(message.what == 1) {
                // Read from the Bundle under the same key that showBanners writes.
                AdRequest request = (AdRequest)message.getData().getSerializable("request");
                AdStaticView view = this.layout.getAdStaticView();
                if(view != null) {
                    view.showBanners(request);
                }
            }

            if(message.what == 2) {
                String url = message.getData().getString("url");
                // Without a url the four-argument constructor is used, so test, debug and autoload
                // settings are not passed.
                if(url == null) {
                    this.layout.adView = new AdStaticView(this.layout.getContext(), this.layout.size, this.layout.partnerId, this.layout.spaceId);
                } else {
                    this.layout.adView = new AdStaticView(this.layout.getContext(), this.layout.size, this.layout.partnerId, this.layout.spaceId, "", url, true);
                }

                // Order matters: the scroll handler is registered on the new view, the id is set
                // for close-button placement, and then the wrapper attaches the view and requests
                // banners.
                this.layout.registerScrollHandler();
                this.layout.adView.setId(1000001);
                this.layout.createWrapperLayout();
            }

        }

        private AdFloatingLayout layout;
    }
}
