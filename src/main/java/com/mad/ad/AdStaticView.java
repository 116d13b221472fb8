/*
 * A banner view that adds an optional close button and close listener on top of BannerLayout,
 * passing load, pause and option calls to the inherited controller and options objects. A close
 * click goes to the close listener's onCloseRequested when one is set, and otherwise straight to
 * dismiss. dismiss reports onCloseSuccess to that listener before the base dismissal runs. The
 * listener can only be installed through setFeatureListener after its feature name has been
 * registered with addFeature, so addFeature has to come first.
 */
package com.mad.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.mad.ad.simple.BannerLayout;
import com.mad.ad.simple.BannerLayout$AdListener;
import com.mad.view.OrmmaView;

import unnamed.AdSization;
import unnamed.FeatureManager;
import unnamed.StateHandler;

public final class AdStaticView extends BannerLayout{

	private static final String TAG = "AdStaticView";
	private static final float closeButtonSize = 32;

	private boolean useInternalBrowser = true;

	private StateHandler stateHandler = new StateHandler(this);
	/**
	 * Field initializers run after the superclass constructor, so mOptions already exists here,
	 * and the manager receives the space id as it stands at that moment.
	 */
	private FeatureManager featureManager = new FeatureManager(stateHandler, mOptions.spaceId);

	/**
	 * Stays null unless setFeatureListener accepts a listener; while it is null, close clicks
	 * dismiss the view directly.
	 */
	AdStaticView$OnCloseListener closeListener;


	/**
	 * Used as the click handler for close buttons built by createCloseButton; when a listener is
	 * set, the view is not dismissed here, only a request is sent.
	 */
	private View.OnClickListener closeClickListener = new View.OnClickListener() {

		@Override
		public final void onClick(final View v) {
			if (closeListener != null) {
				closeListener.onCloseRequested(v);
			}
			else {
				dismiss();
			}
		}
	};

	public AdStaticView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdStaticView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AdStaticView(Context c, Dimension dim, String spaceKey, String appKey) {
		super(c, dim, spaceKey, appKey);

	}

	/**
	 * @deprecated use the constructors that do not have the geoOn param.
	 */
	@Deprecated
	public AdStaticView(Context c, Dimension dim, String spaceKey, String appKey, String geoOn,
						String design, boolean checkSD) {
		super(c, dim, spaceKey, appKey, design, checkSD);
	}

	public AdStaticView(Context c, Dimension dim, String spaceKey, String appKey,
						boolean xmlEnabled, boolean design) {
		super(c, dim, spaceKey, appKey, xmlEnabled, design);
	}

	protected AdStaticView(Context c, Dimension dim, String spaceKey, String appKey,
						   boolean xmlEnabled, boolean design, boolean linearCheckSD) {
		super(c, dim, spaceKey, appKey, xmlEnabled, design, linearCheckSD);
	}

	public void showBanners(AdRequest adRequest) {
		// The request is stored first so that it is already in the options when the load is
		// scheduled with zero delay.
		mOptions.adRequest = adRequest;
		mController.scheduleLoad(0L);
	}

	public boolean isPaused() {
		return mController.paused;
	}

	public void pause() {
		mController.pause();
	}

	public void resume() {
		mController.resume();
	}

	public Long getDuration() {
		return mOptions.duration;
	}

	public String getSpaceId() {
		return mOptions.spaceId;
	}

	public void setSpaceId(String spaceId) {
		mOptions.spaceId = spaceId;
	}

	public String getPartnerId() {
		return mOptions.partnerId;
	}

	public void setPartnerId(String partnerId) {
		mOptions.partnerId = partnerId;

	}

	public boolean isTestmode() {
		return mOptions.testMode;
	}

	public void setTestmode(boolean testmode) {
		mOptions.testMode = testmode;

	}

	public boolean isDebugMode() {
		return mOptions.debugMode;
	}

	public void setDebugMode(boolean debugMode) {
		mOptions.debugMode = debugMode;

	}

	public boolean isCurrentlyAnimated() {
		return isAnimationInProgress();
	}

	public void setUseInternalBrowser(boolean bUseInternalBrowser) {
		this.useInternalBrowser = bUseInternalBrowser;

		((OrmmaView) mFirstAdView).setUseInternalBrowser(bUseInternalBrowser);
		((OrmmaView) mSecondAdView).setUseInternalBrowser(bUseInternalBrowser);
	}

	public boolean isUseInternalBrowser() {
		return useInternalBrowser;
	}


	public void setDuration(Long duration) {
		// clamp the duration to the range 1..5000
		if (duration < 1) duration = 1L;
		if (duration.longValue() > 5000L) duration = 5000L;
		// For example 7000 is stored as 5000 and 0 as 1; the comparisons unbox the argument, so it
		// must not be null.
		mOptions.duration = duration.longValue();
	}

	@Override
	public void setListener(BannerLayout$AdListener listener) {
		super.setListener(listener);
	}

	@Override
	public void clearListener() {
		super.clearListener();
	}

	public boolean setFeatureListener(String featureName, Object listener) {
		// Both conditions must hold: a listener of another type, or one for a feature not yet
		// added with addFeature, is refused with false and the current close listener is kept.
		if (listener instanceof AdStaticView$OnCloseListener && featureManager.hasFeature(featureName)) {
			this.closeListener = (AdStaticView$OnCloseListener) listener;
			return true;
		}
		return false;
	}

	public void addFeature(String featureName) {
		featureManager.addFeature(featureName);
	}

	private ImageButton createCloseButton() {

		StateListDrawable xStates = new StateListDrawable();
		Bitmap xbm = AdSization.loadBitmap(this.getContext(), "close.png");
		// Only the not-pressed state gets the image, so no background is drawn while the button is
		// pressed.
		xStates.addState(new int[]{-android.R.attr.state_pressed},
				new BitmapDrawable(xbm));

		ImageButton xButton = new ImageButton(this.getContext());
		xButton.setBackgroundDrawable(xStates);
		xButton.setOnClickListener(this.closeClickListener);
		// Starts hidden and shows only once something sets it visible.
		xButton.setVisibility(View.GONE);

		return xButton;
	}

	private RelativeLayout.LayoutParams createCloseLayoutParams() {
		// The 32 dp size is scaled by screen density, so a density of 2.0 gives a 64 by 64 pixel
		// button anchored to the right edge.
		int buttonSize = (int) (AdSization.getDensity(this.getContext())
				* closeButtonSize);
		RelativeLayout.LayoutParams xCloseLayout = new RelativeLayout.LayoutParams(
				buttonSize, buttonSize);
		xCloseLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		return xCloseLayout;
	}

	@Override
	public void dismiss() {

		// The listener is notified before super.dismiss runs; with no listener only the base
		// dismissal happens.
		if (closeListener != null) {
			closeListener.onCloseSuccess(this) ;
		}
		super.dismiss();

	}
}
