/*
 * Hosts an AdMob AdView as a floating ad and links it to an AdMobMadAdapter found in the request's
 * custom-event extras. XML attributes or constructor arguments supply the ad unit id, size and
 * extras label before initAdLayout runs. loadAd looks up the adapter under extraLabel, copies its
 * duration and dimension, and registers this layout as its wrapper listener. It then passes the
 * floating position to the adapter, loads the AdView, and animates the AdView on the UI thread
 * once an ad arrives. The close button is anchored to the AdView's id and slides in when the
 * adapter reports that its animation has started.
 */
package com.mad.ad;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.ads.mediation.customevent.CustomEventExtras;

import unnamed.AdSizes;
import unnamed.AnimationFactory;
import unnamed.AnimationParams;
import unnamed.AnimationType;
import unnamed.WrapperCallback;

public final class AdMobFloatingLayout extends BaseFloatingLayout implements WrapperCallback {
	
	private AdSize adSize;
	private String adUnitId;
	/**
	 * Length handed to AnimationParams for the close-button slide. It is 1000 until loadAd
	 * replaces it with the adapter's duration.
	 */
	private Long duration = 1000L;
	
	private String extraLabel;
	/**
	 * Size taken from the adapter's view options in loadAd. When it is set, getAdDimension uses it
	 * instead of the AdView's measured size.
	 */
	private Dimension adapterDimension;

	public AdMobFloatingLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		// Attributes are parsed before initAdLayout, so anything it builds from adUnitId, adSize
		// or extraLabel sees the parsed values.
		applyAttributes(attrs);
		initAdLayout(null);
	}

	public AdMobFloatingLayout(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
		applyAttributes(attrs);
		initAdLayout(null);
	}
	
	public AdMobFloatingLayout(Context context, AdSize adSize, String adUnitId, String extraLabel) {
		super(context);
		this.adSize = adSize;
		this.adUnitId = adUnitId;
		this.extraLabel = extraLabel;
		initAdLayout(null);
	}
	
	public final void loadAd(com.google.ads.AdRequest request) {
		Log.w("BaseFloatingLayout", "load ad =" + request);
		// With no CustomEventExtras on the request, or nothing under extraLabel, loadAd does
		// nothing and the AdView is never loaded.
		CustomEventExtras networkExtras = request.getNetworkExtras(CustomEventExtras.class);
		if (networkExtras != null) {
			Object extra = networkExtras.getExtra(extraLabel);
			if (extra != null) {
				AdMobMadAdapter adapter = null;
				// An extra of any other type leaves adapter null, so the whole load is skipped.
				if (extra instanceof AdMobMadAdapter) {
					adapter = (AdMobMadAdapter)extra;
					duration = adapter.getDuration();
					// After this registration the adapter's view calls onMadAnimationStart on this
					// layout, which reveals the close button.
					adapter.adView.addWrapperListener(this);
					adapterDimension = adapter.adView.getOptions().dimension;
				}
				if (adapter != null) {
					// adOnTop decides whether the adapter's view uses the toast-down or toast-up
					// animation.
					adapter.setFloatingPosition(adOnTop);
					AdView adView = null;
					if (this.adView != null && this.adView instanceof AdView) {
						adView = (AdView)this.adView;
					}
					if (adView != null) {
						adView.loadAd(request);
						// Only onReceiveAd acts. The animation is posted to the UI thread, and
						// only when the layout's context is an Activity.
						adView.setAdListener(new AdListener() {

							@Override
							public void onReceiveAd(Ad arg0) {
								Context context = AdMobFloatingLayout.this.getContext();
								if (context != null && context instanceof Activity) {
									((Activity)context).runOnUiThread(new Runnable(){
										@Override
										public void run() {
											animateAdView();
										}
									});
								}
							}

							@Override
							public void onFailedToReceiveAd(Ad arg0, com.google.ads.AdRequest.ErrorCode arg1) {
							}

							@Override
							public void onPresentScreen(Ad arg0) {
							}

							@Override
							public void onDismissScreen(Ad arg0) {
							}

							@Override
							public void onLeaveApplication(Ad arg0) {
							}
						});
					}
				}
			}
		}
	}
	
	@Override
	protected final void onReadyFired() {
		// The button is shown only while the ad is visible. Its layout params are rebuilt on each
		// call so they follow the current adOnTop.
		if(isAdVisible && mAdCloseButton != null) {
			mAdCloseButton.requestLayout();
			mAdCloseButton.setVisibility(VISIBLE);
			RelativeLayout.LayoutParams layoutParams = getCloseButtonLayoutParams();
			mAdCloseButton.setLayoutParams(layoutParams);
		}
	}
	
	@Override
	protected final void setScrollHandler(final ScrollHandler scrollHandler) {
		// Scroll handling is switched off for this layout: the handler is ignored.
		return;
	}

	public final void dismiss() {
		dismissAd();
	}
	
	@Override
	protected final View createAdView(final String adId) {
		// The context must be an Activity, or the cast throws ClassCastException. The id 1000001
		// is what the close button's ALIGN_RIGHT rule refers to.
		adView = new AdView((Activity)(getContext()), adSize, adUnitId);
		adView.setId(1000001);
		return adView;
	}
	
	@Override
	protected final void applyAttributes(AttributeSet attrs) {
        adUnitId = attrs.getAttributeValue("http://schemas.android.com/apk/lib/com.google.ads", "adUnitId");
        String adSize = attrs.getAttributeValue("http://schemas.android.com/apk/lib/com.google.ads", "adSize");
        Log.d("View", "adId =" + adUnitId + " adSizeString = " + adSize);
        extraLabel = attrs.getAttributeValue("http://schemas.android.com/apk/lib/com.mad.ad", "admobExtraLabel");
        // The adSize attribute is required: if it is missing, the string is null and
        // equalsIgnoreCase throws NullPointerException. Matching ignores case, so "smart_banner"
        // gives SMART_BANNER, and any unknown name such as "FULL" falls back to BANNER.
        this.adSize = adSize.equalsIgnoreCase("BANNER") ? AdSize.BANNER
                : adSize.equalsIgnoreCase("IAB_BANNER") ? AdSize.IAB_BANNER
                : adSize.equalsIgnoreCase("IAB_LEADERBOARD") ? AdSize.IAB_LEADERBOARD
                        : adSize.equalsIgnoreCase("IAB_MRECT") ? AdSize.IAB_MRECT
                                : adSize.equalsIgnoreCase("IAB_WIDE_SKYSCRAPER") ? AdSize.IAB_WIDE_SKYSCRAPER
                                        : adSize.equalsIgnoreCase("SMART_BANNER") ? AdSize.SMART_BANNER
                                                : AdSize.BANNER;
    }

    /**
     * Same name-to-size mapping as applyAttributes, with the same BANNER fallback, as a static
     * helper.
     */
    private static AdSize toAdSize(String adSize) {
        return adSize.equalsIgnoreCase("BANNER") ? AdSize.BANNER
                : adSize.equalsIgnoreCase("IAB_BANNER") ? AdSize.IAB_BANNER
                        : adSize.equalsIgnoreCase("IAB_LEADERBOARD") ? AdSize.IAB_LEADERBOARD
                                : adSize.equalsIgnoreCase("IAB_MRECT") ? AdSize.IAB_MRECT
                                        : adSize.equalsIgnoreCase("IAB_WIDE_SKYSCRAPER") ? AdSize.IAB_WIDE_SKYSCRAPER
                                                : adSize.equalsIgnoreCase("SMART_BANNER") ? AdSize.SMART_BANNER
                                                        : AdSize.BANNER;
    }
    
    private void animateCloseButton() {
		if (customCloseEnabled) {
			// An ad on top slides the button down; an ad at the bottom slides it up.
			AnimationType type = adOnTop ? AnimationType.ANIMATION_VERTICAL_DOWN : AnimationType.ANIMATION_VERTICAL_UP;
			Dimension adSize = getAdDimension();
			AnimationFactory animator = new AnimationFactory(adSize);
			Animation anim = animator.createAnimation(new AnimationParams(duration, type), -1); 
			mAdCloseButton.setVisibility(VISIBLE);
			mAdCloseButton.startAnimation(anim);
		}
    }
    
    private Animation createCloseButtonAnimation() {
		AnimationType type = adOnTop ? AnimationType.ANIMATION_VERTICAL_DOWN : AnimationType.ANIMATION_VERTICAL_UP;
		Dimension adSize = getAdDimension();
		AnimationFactory animator = new AnimationFactory(adSize);
		return animator.createAnimation(new AnimationParams(duration, type), -1);
    }
	
	@Override
	protected final RelativeLayout.LayoutParams getCloseButtonLayoutParams() {
		float pixelDensity = AdSizes.getDensity(getContext());
		// The button is a 32 dp square: at density 2.0 it is 64 px on each side.
		int size = (int)(32 * pixelDensity);
		RelativeLayout.LayoutParams closeButtonLayoutParams = new RelativeLayout.LayoutParams(size, size);
		closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, 1000001);
		if (adOnTop) {
			placeCloseButtonStart(pixelDensity, closeButtonLayoutParams);
		} else {
			placeCloseButtonEnd(pixelDensity, closeButtonLayoutParams);
		}
		return closeButtonLayoutParams;
	}
	
	@Override
	protected final void placeCloseButtonEnd(final float pixelDensity, final RelativeLayout.LayoutParams closeButtonLayoutParams) {
		// This rule goes on the AdView's own params and places the ad below view 100002. The
		// button itself gets only a bottom margin.
		RelativeLayout.LayoutParams adParams = (RelativeLayout.LayoutParams)(adView.getLayoutParams());
		adParams.addRule(RelativeLayout.BELOW, 100002);
		// A negative 14 dp margin, rounded: at density 1.5 it is -(int)(21.5) = -21, which pulls
		// the button 21 px past the edge so it overlaps the ad.
		int margin = -(int)(14 * pixelDensity + 0.5f);
		closeButtonLayoutParams.bottomMargin = margin;
	}
	
	@Override
	protected final void placeCloseButtonStart(final float pixelDensity, final RelativeLayout.LayoutParams closeButtonLayoutParams) {
		// The button goes below view 1000000, and the same negative 14 dp top margin lets it
		// overlap that edge.
		closeButtonLayoutParams.addRule(RelativeLayout.BELOW, 1000000);
		int margin = -(int)(14 * pixelDensity + 0.5f);
		closeButtonLayoutParams.topMargin = margin;
	}
	
	@Override
	protected final Dimension getAdDimension() {
		// A view that has not been laid out reports 0 by 0, so the adapter's dimension from loadAd
		// is used whenever it exists.
		if (adapterDimension != null) {
			return adapterDimension;
		} else {
			return new Dimension(adView.getWidth(), adView.getHeight());
		}
	}

	@Override
	protected final void relayoutAd() {
	}
	
	@Override
	public final void onBannerLoaded() {
		
	}
	
	@Override
	public final void onShowableChanged(boolean show) {
		
		
	}
	
	@Override
	public final void onMadAnimationStart() {
		// The guard makes the reveal run once: later animation starts are ignored while
		// isAdVisible stays true.
		if (!isAdVisible) {
			isAdVisible = true;
			if (customCloseEnabled) {
				AnimationType type = adOnTop ? AnimationType.ANIMATION_VERTICAL_DOWN : AnimationType.ANIMATION_VERTICAL_UP;
				Dimension adSize = getAdDimension();
				AnimationFactory animator = new AnimationFactory(adSize);
				Animation anim = animator.createAnimation(new AnimationParams(duration, type), -1); 
				mAdCloseButton.setVisibility(VISIBLE);
				mAdCloseButton.startAnimation(anim);
			}
		}
	}
	
	@Override
	public final void onMadAnimationEnd() {
	}
	
	/**
	 * Returns null when no view exists yet or when the view is not an AdView.
	 */
	private AdView getAdMobView() {
		AdView adView = null;
		if (this.adView != null && this.adView instanceof AdView) {
			adView = (AdView)this.adView;
		}
		return adView;
	}
}
