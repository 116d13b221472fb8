/*
 * Lets pages report statistics through static calls that take the Main activity. Each overload
 * forwards the event name, a parameter and optionally a label and a numeric value to the object
 * from activity.getStatistics(). The constants are the event names callers pass.
 */
package by.briretor.kingsquare;

/**
 * Static entry point for statistics events: hands them to the activity's StatisticsFacadeWrapper.
 * Events sent without an activity are dropped.
 */
public class StatisticsFacade {

    public static final String INSTALL_REFERRER = "install_referrer";
    public static final String PAGE_OPENED_EVENT = "page_opened";
    public static final String GAME_STARTED_EVENT = "game_started";
    public static final String WORD_NOT_FOUND = "word_not_found";
    public static final String GAME_FINISHED_EVENT = "game_finished";

    public static void onEvent(Main activity, String event, String param) {
        // Only the activity is checked; if getStatistics returned null, the call would throw a
        // NullPointerException.
        if (activity != null) {
            activity.getStatistics().onEvent(event, param);
        }
    }

    public static void onEvent(Main activity, String event, String param, String label) {
        if (activity != null) {
            activity.getStatistics().onEvent(event, param, label);
        }
    }

    public static void onEvent(Main activity, String event, String param, String label, long value) {
        if (activity != null) {
            activity.getStatistics().onEvent(event, param, label, value);
        }
    }
}
