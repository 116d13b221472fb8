package com.zalvotix.adv;

/**
 * Listener for adv events
 */
public interface AdvListener {

	/**
	 * Called when an ad is displayed
	 */
	void onDisplayAd();

	/**
	 * Called when an ad fails to load
	 * 
	 * @param error
	 *            error code
	 */
	void onFailedToReceiveAd(AdvView.ErrorCode error);


	/**
	 * Called when an ad is clicked
	 */
	void onAdClick(String advId);

	/**
	 * Called when an ad is closed
	 * 
	 * @param reason
	 *            close reason
	 */
	void onCloseAd(int reason);
}
