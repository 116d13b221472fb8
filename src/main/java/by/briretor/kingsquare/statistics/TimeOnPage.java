/*
 * Accumulates the seconds spent on each page class in a static map shared by all callers, then
 * reports each total as an analytics event and clears the map. addTime may be called many times
 * per page; sendStatistics both sends and resets.
 */
package by.briretor.kingsquare.statistics;

import by.briretor.kingsquare.Log;
import by.briretor.kingsquare.Main;
import by.briretor.kingsquare.StatisticsFacade;
import by.briretor.kingsquare.pages.Page;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TimeOnPage {
	private static final String TAG = TimeOnPage.class.getSimpleName();
	
	private static Map<Class<? extends Page>, Float> pageToTimeMap = new HashMap<Class<? extends Page>, Float>();
	
	public static void reset() {
		pageToTimeMap.clear();
		Log.d(TAG, "time elapsed stats reset");
	}

	public static void addTime(Class<? extends Page> clazz, float secondsElapsed) {
		// Negative durations are dropped, so totals only grow until reset.
		if (secondsElapsed < 0) {
			return;
		}
		
		float oldTime;
		if (pageToTimeMap.containsKey(clazz)) {
			oldTime = pageToTimeMap.get(clazz);
		} else {
			oldTime = 0;
		}
		
		float total = oldTime + secondsElapsed;
		pageToTimeMap.put(clazz, total);
		
		Log.d(TAG, "Summary elapsed on page '" + clazz.getSimpleName() + "': " + total + " seconds");
	}
	
	public static void sendStatistics(Main activity) {
		for (Iterator<Class<? extends Page>> iterator = pageToTimeMap.keySet().iterator(); iterator.hasNext();) {
			Class<? extends Page> clazz = iterator.next();
			
			float total = pageToTimeMap.get(clazz);
			// The total is truncated, not rounded: 12.9 seconds is sent as 12.
			StatisticsFacade.onEvent(activity, "page", "time", clazz.getSimpleName(), (long) total);
			Log.d(TAG, "Total elapsed on page '" + clazz.getSimpleName() + "': " + total + " seconds");
		}
		
		// Clearing after the loop means the next report starts from zero.
		reset();
	}
};
