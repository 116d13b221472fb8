/*
 * Script bridge between the page shown in an AdvView and the view itself. The page reports the end
 * of a display through showEnd and passes config through setConfig, and these become AdvListener
 * callbacks and AdvView calls.
 */
package com.zalvotix.adv;

import android.util.Log;
import android.webkit.JavascriptInterface;

/**
 * JS-Java interface
 */

public class AdvClientAPI {

	private AdvView mWebView;

	/**
	 * @param webView
	 *            webview
	 */
	public AdvClientAPI(AdvView webView) {
		mWebView = webView;
	}

	/**
	 * Close by user event
	 */
	public static final int CLOSE_PRESS = 0;
	/**
	 * No ad to show
	 */
	public static final int NO_AD = 1;
	/**
	 * Close by timer
	 */
	public static final int TIMER_END = 2;

	/**
	 * Hide webview
	 * 
	 * @param reason
	 *            hide reason
	 */
	@JavascriptInterface
	public void showEnd(int reason) {
		// Cleared before any callback, so the view no longer counts a banner as requested.
		mWebView.bannerRequested = false;
		// NO_AD is reported as NO_FILL; every other reason, including unknown values, goes to
		// onCloseAd unchanged.
		if (reason == NO_AD) {
			if (mWebView.mAdvListener != null) {
				mWebView.mAdvListener.onFailedToReceiveAd(AdvView.ErrorCode.NO_FILL);
			}
		} else {
			if (mWebView.mAdvListener != null) {
				mWebView.mAdvListener.onCloseAd(reason);
			}
		}
		// Only the three known reasons call hide; an unknown reason notifies the listener but
		// hides nothing.
		switch (reason) {
		case CLOSE_PRESS:
			mWebView.hide(AdvView.HIDE_BY_USER);
			break;
		case NO_AD:
			mWebView.hide(AdvView.HIDE_BY_ERROR);
			break;
		case TIMER_END:
			mWebView.hide(AdvView.HIDE_BY_TIMEOUT);
			break;
		}

	}

	@JavascriptInterface
	public void setTimer() {
	}

	@JavascriptInterface
	public void showPassKey() {
	}

	public void setURN(String urn) {
		if (mWebView != null) {
			mWebView.setMarketUrl(urn);
		}
		Log.d("AdvView", "setURN : " + urn);
	}

	public void showBanner() {
		if (mWebView != null) {
			mWebView.showBanner();
		}
	}

	@JavascriptInterface
	public void setConfig(String config) {
		if (mWebView != null) {
			mWebView.setConfig(config);
		}
	}

}
