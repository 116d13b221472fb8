/*
 * A RelativeLayout that floats an ad over a ListView. It wraps the ad view in its own layout and
 * adds a spacer row of spacerHeight pixels to the list, as header or footer depending on adOnTop.
 * It receives the list's scroll callbacks, passes them on to an optional client listener, and when
 * animation is enabled slides the ad out on idle and in while scrolling. An optional close button
 * is added once, and close clicks go either to a close listener that must later call
 * onCloseApproved or straight to dismissAd. Subclasses supply the ad view, attributes, scroll
 * handler wiring, close-button placement, ad size and relayout.
 */
package com.mad.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import unnamed.AdSization;
import unnamed.AnimationFactory;
import unnamed.AnimationSpec;
import unnamed.AnimationType;

public abstract class BaseFloatingLayout extends RelativeLayout implements View.OnClickListener, AbsListView.OnScrollListener {


    public static final int IN_HEADER = 1;
    public static final int IN_FOOTER = 2;

	private static String LOG_TAG = "BaseFloatingLayout";

	/**
	 * Fixed view ids: the wrapper's id, and the anchor id that the close button's ALIGN_RIGHT rule
	 * refers to.
	 */
	private static int LAYOUT_WRAPPER_ID = 1000000;
	private static int CLOSE_ANCHOR_ID = 1000001;

	private static float defaultTextSize = 14.0f;
	private static float CLOSE_BUTTON_SIZE = 32;

	/**
	 * Lets onClick tell the close button apart from any other view it is registered on.
	 */
	private static int CLOSE_BUTTON_ID = 100002;

    protected boolean adOnTop = true;
    protected boolean isAdVisible = false;
    protected View adView;
    /**
     * Height in pixels of the list spacer; it is read only when the spacer is built, so
     * applyAttributes must set it before initAdLayout runs.
     */
    protected int spacerHeight;
    protected int adOffset;

    private ListView listView;
	private AbsListView.OnScrollListener scrollListener;
	private String adTag;
    public RelativeLayout mAdWrapperView;
    public ImageButton mAdCloseButton;
    private View spacerView;

    protected boolean animationEnabled = true;
    protected boolean customCloseEnabled;

	/**
	 * Set true when a slide-in starts and false when a slide-out starts; keeps repeated non-idle
	 * scroll states from restarting the slide-in.
	 */
	private boolean isExpanded;

	private AdStaticView$OnCloseListener closeListener;

	/**
	 * The close button is built only once, not every time a new banner is taken.
	 */
	private boolean closeButtonPending = true;


	/**
	 * Attached to every slide-in and slide-out animation respectively in animateAdView.
	 */
	private Animation.AnimationListener showListener = new BaseFloatingLayout$1(this);

	private Animation.AnimationListener hideListener = new BaseFloatingLayout$2(this);

	/**
	 * Builds nothing, so a subclass using this constructor must call initAdLayout itself before
	 * the layout is used.
	 */
	public BaseFloatingLayout(Context context) {
		super(context);
	}

    public BaseFloatingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
		Log.d(LOG_TAG, "child count = " + getChildCount());
		// Attributes are applied before initAdLayout so that the spacer built there takes the
		// spacerHeight they set.
		applyAttributes(attrs);
        initAdLayout(null);
    }

	public BaseFloatingLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Log.d(LOG_TAG, "child count = " + getChildCount());
		applyAttributes(attrs);
		initAdLayout(null);
	}

	protected final void initAdLayout(String adSpace) {
		// Order matters: the wrapper must exist before attachAdToWrapper adds the ad view into it.
		RelativeLayout wrapperView = createWrapperLayout();
		mAdWrapperView = wrapperView;

		adView = createAdView(adSpace);
		// Scroll animation is switched off after setup, so onScrollStateChanged does not slide the
		// ad until animationEnabled is set true again.
		animationEnabled = false;
		registerScrollHandler();

		spacerView = createSpacerView();

		attachAdToWrapper();
    }

	private RelativeLayout createWrapperLayout() {
		Context context = super.getContext();
		RelativeLayout wrapperView = new RelativeLayout(context);

		// Layout instruction
		RelativeLayout.LayoutParams wrapperLayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		wrapperLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		wrapperView.setLayoutParams(wrapperLayout);
		wrapperView.setId(LAYOUT_WRAPPER_ID);

		return wrapperView;
	}

	protected abstract View createAdView(String adSpace);

    protected abstract void applyAttributes(AttributeSet attrs);

	protected final void registerScrollHandler() {
		setScrollHandler(new BaseFloatingLayout$WrapperListener(this));
	}


	protected abstract void setScrollHandler(BaseFloatingLayout$WrapperListener wrapperListener);

	public abstract void onReadyFired();

	public RelativeLayout.LayoutParams getCloseButtonLayoutParams() {

		float density = AdSization.getDensity(getContext());

		// For example a density of 1.5 gives a 48 by 48 pixel button whose right edge lines up
		// with the view carrying CLOSE_ANCHOR_ID; vertical placement is left to the subclass
		// hooks.
		int buttonSize = (int) (CLOSE_BUTTON_SIZE * density);
		RelativeLayout.LayoutParams xCloseLayout = new RelativeLayout.LayoutParams(
				buttonSize, buttonSize);

		xCloseLayout.addRule(RelativeLayout.ALIGN_RIGHT, CLOSE_ANCHOR_ID);

		if (adOnTop) {
			placeCloseButtonStart(density, xCloseLayout);
		} else {
			placeCloseButtonEnd(density, xCloseLayout);
		}
		return xCloseLayout;
	}

	protected abstract void placeCloseButtonStart(float density, RelativeLayout.LayoutParams layoutParams);

	protected abstract void placeCloseButtonEnd(float density, RelativeLayout.LayoutParams layoutParams);

	protected abstract Dimension getAdDimension();


	private View createSpacerView() {

		View v = new View(getContext());
		v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, spacerHeight));
		return v;
	}


	private void attachAdToWrapper() {
		LayoutParams adWrapperLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		adWrapperLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		mAdWrapperView.addView(adView, adWrapperLayoutParams);
	}

	private void animateAdView(boolean show, boolean isOnTopPosition) {

		Animation animation = null;
		Dimension dim = getAdDimension();
		if (show) {
			// isExpanded changes when the animation starts, not when it ends, so a call made
			// during the 200 ms animation already sees the new state.
			isExpanded = true;

			animation = createSlideInAnimation(dim, isOnTopPosition);

			animation.setAnimationListener(showListener);
		} else {

			isExpanded = false;

			animation = createSlideOutAnimation(dim, isOnTopPosition);


			animation.setAnimationListener(hideListener);
		}

		mAdWrapperView.startAnimation(animation);

	}


	/**
	 * Top-placed ads slide in with the upward animation and out with the downward one;
	 * bottom-placed ads use the opposite pair, each lasting 200 ms.
	 */
	private static Animation createSlideInAnimation(Dimension dim, boolean isOnTopPosition){
		AnimationFactory animationFactory = new AnimationFactory(dim);
		Animation animation;

			if(isOnTopPosition){
				animation = animationFactory.create(
						new AnimationSpec(200L, AnimationType.ANIMATION_VERTICAL_UP), 0);
			}else{
				animation = animationFactory.create(
						new AnimationSpec(200L, AnimationType.ANIMATION_VERTICAL_DOWN), 0);
			}
		return animation;
	}

	private static Animation createSlideOutAnimation(Dimension dim, boolean isOnTopPosition){
		AnimationFactory animationFactory = new AnimationFactory(dim);
		Animation animation;

		if(isOnTopPosition){
			animation = animationFactory.create(
				new AnimationSpec(200L,
					AnimationType.ANIMATION_VERTICAL_DOWN), -1);
		}else animation = animationFactory.create(
				new AnimationSpec(200L,
						AnimationType.ANIMATION_VERTICAL_UP), -1);

		return animation;
	}

    private void addCloseButton() {
        StateListDrawable xStates = new StateListDrawable();
        Bitmap xbm = AdSization.loadBitmap(this.getContext(), "close.png");
        xStates.addState(new int[]{-android.R.attr.state_pressed},
                new BitmapDrawable(xbm));

        ImageButton xButton = new ImageButton(this.getContext());
        xButton.setBackgroundDrawable(xStates);
        xButton.setOnClickListener(this);

		xButton.setId(CLOSE_BUTTON_ID);
        xButton.setVisibility(View.GONE);
        mAdCloseButton = xButton;

        RelativeLayout.LayoutParams xCloseLayout = getCloseButtonLayoutParams();

		// Appended as the wrapper's last child, so it is drawn over the ad view; it stays GONE
		// until made visible.
		mAdWrapperView.addView(mAdCloseButton, mAdWrapperView.getChildCount(), xCloseLayout);

    }

	private ImageButton createCloseButton() {
		StateListDrawable xStates = new StateListDrawable();
		Bitmap xbm = AdSization.loadBitmap(this.getContext(), "close.png");
		xStates.addState(new int[]{-android.R.attr.state_pressed},
				new BitmapDrawable(xbm));

		ImageButton xButton = new ImageButton(this.getContext());
		xButton.setBackgroundDrawable(xStates);
		xButton.setOnClickListener(this);

		xButton.setId(CLOSE_BUTTON_ID);
		xButton.setVisibility(View.GONE);

		return xButton;
	}

	public void attachAdViewToContainer() {

		// Adding at the current child count puts the wrapper last, drawn above the container's
		// other children; the wrapper must not already have a parent, so this runs again only
		// after dismissAd has removed it.
		int index = getChildCount();

		// attach the ad view
		LayoutParams xAdViewLayout = new LayoutParams(mAdWrapperView.getLayoutParams());
		if(adOnTop){
			xAdViewLayout.addRule(ALIGN_PARENT_TOP);
		}else{
			xAdViewLayout.addRule(ALIGN_PARENT_BOTTOM);
		}

		addView(mAdWrapperView, index, xAdViewLayout);

        // useCustomClose(true) must have been called before this point, or no button is added on
        // this attachment.
        if (customCloseEnabled){
			if(closeButtonPending) {
				addCloseButton();
				closeButtonPending = false;
			}

        }

	}

	/**
	 * Helper method to return the proper layout params for the ad.
	 */
	private RelativeLayout.LayoutParams createAdLayoutParams() {
		// Same placement as in attachAdViewToContainer: aligned to the container's top when
		// adOnTop, otherwise to its bottom.
		LayoutParams xAdViewLayout = new LayoutParams(mAdWrapperView.getLayoutParams());
		if(adOnTop){
			xAdViewLayout.addRule(ALIGN_PARENT_TOP);
		}else{
			xAdViewLayout.addRule(ALIGN_PARENT_BOTTOM);
		}


		return xAdViewLayout;
	}

	protected final void dismissAd(){
		// The spacer is hidden rather than removed, so the list stops reserving its space but
		// keeps it as header or footer.
		hideSpacer();

		removeView(mAdWrapperView);

		// An AdStaticView ad gets its own dismiss, which reports onCloseSuccess to its close
		// listener.
		if(adView instanceof AdStaticView){
			//notify exterior about AD closing
			((AdStaticView) adView).dismiss();
		}

	}

	private void hideSpacer() {
		spacerView.setVisibility(GONE);
	}

	public void setListView(ListView listView) {
		this.listView = listView;

		// Placement is read once here: a top ad gets the spacer as list header, a bottom ad as
		// footer, with the divider next to it turned off.
		if(adOnTop) {
            this.listView.addHeaderView(spacerView);
            this.listView.setHeaderDividersEnabled(false);
        }else{
            this.listView.addFooterView(spacerView);
            this.listView.setFooterDividersEnabled(false);
        }
	}

	private void attachListView(ListView listView) {
		this.listView = listView;

		if(adOnTop) {
			this.listView.addHeaderView(spacerView);
			this.listView.setHeaderDividersEnabled(false);
		}else{
			this.listView.addFooterView(spacerView);
			this.listView.setFooterDividersEnabled(false);
		}

	}

    public void setAdViewPlace(int place){
        // Any value other than IN_HEADER, including IN_FOOTER, places the ad at the bottom;
        // relayoutAd then lets the subclass apply the change.
        if(place == IN_HEADER){
            adOnTop = true;
        }else{
            adOnTop = false;
        }

		relayoutAd();
    }

	protected abstract void relayoutAd();

	public void useCustomClose(boolean enabled) {
		customCloseEnabled = enabled;
	}


	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (scrollListener != null) {
			scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		// Only when animation is enabled: reaching idle always starts a slide-out, while touch
		// scrolling or flinging starts a slide-in only if the ad is not expanded, so a fling
		// followed by idle gives one slide-in and then one slide-out.
		if (animationEnabled){
			switch (scrollState) {
				case SCROLL_STATE_IDLE:
					animateAdView(false, adOnTop);
					break;
				default:
					if (!isExpanded) {
						animateAdView(true, adOnTop);
					}
			}
		}

		// The client's scroll listener is called for every state, after any animation has been
		// started.
		if (scrollListener != null) {
			scrollListener.onScrollStateChanged(view, scrollState);
		}

	}

	public void setOnListScrollListener(AbsListView.OnScrollListener onScrollListener) {
		this.scrollListener = onScrollListener;
	}


	@Override
	public void onClick(View view) {
		// With a listener only a request is sent and the ad stays until onCloseApproved is called;
		// without one it is dismissed at once.
		if(view.getId() == CLOSE_BUTTON_ID){
			Log.w(LOG_TAG, "onCLick onCloseButton click");
			if (closeListener != null) {
				closeListener.onCloseRequested(this);
			}else{
				dismissAd();
			}
		}
	}

	public void onCloseApproved(){
		// Does nothing when no listener is set; otherwise the listener is told of success before
		// dismissAd removes the ad.
		if (closeListener != null) {
			closeListener.onCloseSuccess(this);
			dismissAd();
		}
	}


	public void setOnFloatingCloseListener(AdStaticView$OnCloseListener onCloseListener) {
		this.closeListener = onCloseListener;
	}
}
