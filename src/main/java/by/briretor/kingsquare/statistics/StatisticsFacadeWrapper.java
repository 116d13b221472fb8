/*
 * Sends analytics hits to Google Analytics through one Tracker configured from the analytics XML
 * resource. Instance methods build event hits whose category, action, label and optional value
 * come from the caller's arguments. The static session methods report activity start and stop to
 * the shared GoogleAnalytics object. Session reporting and onError are skipped when Consts.DEBUG
 * is set, while onEvent sends in both modes.
 */
package by.briretor.kingsquare.statistics;

import android.app.Activity;
import android.content.Context;

import by.briretor.kingsquare.Consts;
import by.briretor.kingsquare.R;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

public class StatisticsFacadeWrapper {
	/**
	 * String keys that callers pass to onEvent as event categories, actions or labels.
	 */
	public static String REFERRER_RECEIVED_EVENT = "referred_received";
	public static String INSTALL_REFERRER = "install_referrer";
	
	public static String PAGE_OPENED_EVENT = "page_opened";
	public static String FULL_SCREEN_AD_EVENT = "full_screen_ad";
	public static String PAGE_PARAM = "page";
	
	public static String GAME_RESULT = "game_result";
	public static String GAME_RESULT_WIN = "win";
	public static String GAME_RESULT_LOSS = "loss";
	public static String GAME_RESULT_DRAW = "draw";
	
	public static String ACHIEVEMENT_EVENT = "achievement";
	
	public static String HINT_EVENT = "hint_used";
	public static String HINT_USED_PARAM = "used";
	public static String HINT_CANCELED_PARAM = "canceled";
	public static String HINT_NOT_ENOUGH_PARAM = "not_enough";

	public static String SCORE_EVENT = "score_used";
	
	public static String SIGN_IN_EVENT = "sign_in";
	public static String SIGN_OUT_EVENT = "sign_out";
	
	public static String SIGNED_IN = "signed_in";

	private final Tracker tracker;

	public StatisticsFacadeWrapper(final Context ctx) {
		// Gets the GoogleAnalytics singleton for the application context and creates a Tracker
		// from its XML configuration; each instance owns its own Tracker.
		tracker = GoogleAnalytics.getInstance(ctx.getApplicationContext()).newTracker(R.xml.analytics);
	}

	/**
	 * Pairs with endSession: reportActivityStart and reportActivityStop bracket the activity's
	 * visible time for the analytics session.
	 */
	public static void startSession(final Activity activity) {
		if (!Consts.DEBUG) {
			onStartSession(activity);
		}
	}

	public static void endSession(final Activity activity) {
		if (!Consts.DEBUG) {
			onStopSession(activity);
		}
	}

	public void onEvent(final String event, final String param, final String label) {
		// Maps event to category, param to action and label to label; e.g.
		// onEvent(PAGE_OPENED_EVENT, PAGE_PARAM, name) becomes category page_opened, action page.
		final Map<String, String> map = new HitBuilders.EventBuilder().setCategory(event).setAction(param).setLabel(label).build();
		tracker.send(map);
	}

	public void onEvent(final String event, final String param, final String label, long value) {
		// Same hit as above with a numeric event value attached.
		final Map<String, String> map = new HitBuilders.EventBuilder().setCategory(event).setAction(param).setLabel(label).setValue(value).build();
		tracker.send(map);
	}

	public void onEvent(String event, String param) {
		// Category and action only; the hit carries no label.
		final Map<String, String> map = new HitBuilders.EventBuilder().setCategory(event).setAction(param).build();
		tracker.send(map);
	}

	public void onError(final String errorId, final String message, final String className) {
		if (!Consts.DEBUG) {
			// Reuses the event hit format: errorId as category, message as action, class name as
			// label.
			final Map<String, String> map = new HitBuilders.EventBuilder().setCategory(errorId).setAction(message).setLabel(className).build();
			tracker.send(map);
		}
	}

	private static void onStartSession(final Activity activity) {
		final GoogleAnalytics analytics = GoogleAnalytics.getInstance(activity.getApplicationContext());
		analytics.reportActivityStart(activity);
	}

	private static void onStopSession(final Activity activity) {
		final GoogleAnalytics analytics = GoogleAnalytics.getInstance(activity.getApplicationContext());
		analytics.reportActivityStop(activity);
	}

}
