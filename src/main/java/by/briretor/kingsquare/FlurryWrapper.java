/*
 * Forwards analytics sessions, events and errors to FlurryAgent, doing nothing at all while
 * Consts.DEBUG is true. The string constants give callers shared event names, parameter keys and
 * error ids, and onEvent turns key-value pairs into Flurry's parameter map.
 */
package by.briretor.kingsquare;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class FlurryWrapper {

	public static String REFERRER_RECEIVED_EVENT = "referred_received";
	public static String PAGE_OPENED_EVENT = "page_opened";
	public static String FULL_SCREEN_AD_EVENT = "full_screen_ad";
	public static String SETTING_EVENT = "setting";
	public static String GAME_STARTED_EVENT = "game_started";
	public static String GAME_FINISHED_EVENT = "game_finished";
	
	public static String WORD_NOT_FOUND = "word_not_found";
	
	public static String PAGE_PARAM = "page";
	public static String GAME_RESULT_PARAM = "result";
	public static String SOUND_PARAM = "sound";
	public static String ANIMATION_PARAM = "animation";
	public static String DICTIONARY_PARAM = "dictionary_language";
	public static String FIELD_SIZE_PARAM = "field_size";
	public static String TIMEOUT_PARAM = "timeout";
	
	public static String SOLVE_ERROR = "solve_error";
	public static String SAVE_RECORDS_ERROR = "save_records_error";
	public static String INSTALL_REFERRER = "install_referrer";

	public static String UNKNOWN_WORD = "unknown_word";
	
	public static void onStartSession(Context context, String api_key) {
		if(Consts.DEBUG == false) {
			FlurryAgent.onStartSession(context, api_key);
		}
	}
	
	public static void onEndSession(Context context) {
		if(Consts.DEBUG == false) {
			FlurryAgent.onEndSession(context);
		}
	}
	
	/**
	 * Each params entry is a pair: index 0 is the key, index 1 the value; a shorter entry throws
	 * ArrayIndexOutOfBoundsException and extra elements are ignored.
	 */
	public static void onEvent(String event_name, String[]... params) {
		if(Consts.DEBUG == false) {
			// Calling with no pairs yields an empty array, so the parameterless overload is used.
			if(params == null || params.length == 0) {
				FlurryAgent.onEvent(event_name);
			}
			else {
				Map<String, String> param_map = new HashMap<String, String>();
				for(String[] param: params) {
					// A repeated key keeps its last value, e.g. {"page","a"},{"page","b"} sends
					// page=b.
					param_map.put(param[0], param[1]);
				}
				FlurryAgent.onEvent(event_name, param_map);
			}
		}
	}
	
	public static void onError(String error_id, String message, String error_class) {
		if(Consts.DEBUG == false) {
			FlurryAgent.onError(error_id, message, error_class);
		}
	}
}
