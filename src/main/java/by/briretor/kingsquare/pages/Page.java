/*
 * Base view for the app's screens, each a FrameLayout that a PageContainer switches between. The
 * container and the hosting Main activity are injected through setAnimator and setActivity after
 * construction. Most methods delegate to one of them, so both must be set before navigation,
 * dialogs or finish are used. Navigation goes through animateTo, which asks the container to
 * animate and then plays a page-turn sound that matches the direction. The hooks onShow, onResume,
 * onHidden and onStop share pageEnteredTime to measure the seconds spent on the page and report
 * them to TimeOnPage, while onPrepare reports each opening as a statistics event.
 */
package by.briretor.kingsquare.pages;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import by.briretor.kingsquare.Main;
import by.briretor.kingsquare.StatisticsFacade;
import by.briretor.kingsquare.sound.SoundManager;
import by.briretor.kingsquare.statistics.TimeOnPage;
import by.briretor.kingsquare.view.PageContainer;
import by.briretor.kingsquare.view.PageContainer.Direction;

public abstract class Page extends FrameLayout {

	/**
	 * Integer ids for dialogs and related requests used by subclasses. ReloadDictionaryPage passes
	 * LOADING_DIALOG to showDialog and dismissDialog and matches it in onCreateDialog, so ids
	 * handled by one page must not share a value.
	 */
	public static final int SERVER_MESSAGE = 30000;
	public static final String DIALOG = "dialog";
	protected static final int IN_GAME_USER_INFO = 40000;
	public static final int OFFER_FULL_VERSION = 20000;

	public static final int CONNECTING_TO_SERVER_DIALOG = 400;
	public static final int CONNECTING_TO_SERVER_DIALOG_UNEXPECTED = 404;
	public static final int WAITING_FOR_OPPONENTS_DIALOG = 401;
	public static final int INCOMING_OFFER_DIALOG = 402;
	public static final int CONNECTING_TO_SERVER_DIALOG_CANCEL = 405;

	public static final int INCOMING_DRAW_GAME_OFFER = 902;
	protected static final int VOTE_DIALOG_CANCELABLE = 66;
	protected static final int VOTE_DIALOG = 65;
	protected static final int HELP_DIALOG = 67;
	protected static final int ABOUT_DIALOG = 68;
	protected static final int NO_SUCH_WORD_DIALOG = 2;
	protected static final int SKIP_TURN_DIALOG = 19;
	protected static final int NEW_GAME_DIALOG = 56;
	protected static final int DICTIONARY_SELECT_DIALOG = 42;
	protected static final int LOADING_DIALOG = 43;
	protected static final int SIZE_SELECT_DIALOG = 45;
	protected static final int TIMEOUT_SELECT_DIALOG = 46;
	protected static final int AI_SELECT_DIALOG = 44;
	protected static final int PROMPT_USER_1_NAME_DIALOG = 48;
	protected static final int PROMPT_USER_2_NAME_DIALOG = 49;
	protected static final int REMOVE_WORD_DIALOG = 94;
	protected static final int CLEAR_DIALOG = 95;
	protected static final int CLEAR_BLACK_LIST_DIALOG = 96;
	protected static final int ADD_TO_BLACK_LIST_DIALOG = 98;
	protected static final int DELETE_FROM_BLACK_LIST_DIALOG = 97;
	protected static final int MEANING_SEARCH_DIALOG = 47;
	protected static final int SHOW_WORD_DIALOG = 55;
	protected static final int SHOW_USED_WORD_DIALOG = 54;
	protected static final int WORD_SEARCH_CHOOSER = 22;
	protected static final int RETURN_TO_MENU = 500;
	protected static final int RETURN_FROM_NETWORK_GAME = 501;
	protected static final int GAME_FINISHED_DIALOG = 104;
	protected static final int GAME_FINISHED_TWO_PLAYERS_DIALOG = 204;
	protected static final int NOTHING_FOUND_DIALOG = 103;
	protected static final int MAKE_GAME_OFFER_DIALOG = 600;
	protected static final int NETWORK_GAME_FINISHED = 403;
	protected static final int BEST_USER_INFO = 700;
	protected static final int OFFER_DRAW_GAME = 900;
	public static final int OFFER_DRAW_GAME_WAIT = 901;
	protected static final int GAME_HISTORY_INFO = 800;

	public static final int NETWORK_PLAYER_1_NAME = 20001;
	public static final int NETWORK_CHANGE_DICTIONARY = 20002;
	public static final int TUTORIAL_DIALOG = 300;
	public static final int DELETE_CHAT_HISTORY = 14042;

	/**
	 * Elapsed-realtime timestamp of when timing started. The value -1 means timing has not
	 * started, and the > 0 checks in onHidden and onStop skip reporting until onShow or onResume
	 * has set it.
	 */
	private long pageEnteredTime = -1;

	protected PageContainer animator;
	private Main activity;
	/**
	 * Page class that onBackPressed returns to; it is null until setPreviousPage sets it.
	 */
	protected Class<? extends Page> previousPage;
	
	protected final Context context;

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Runs once the layout's children exist, so subclasses can look them up with findViewById
		// in onInflated.
		onInflated();
	}

	public Page(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public void setAnimator(final PageContainer animator) {
		this.animator = animator;
	}

	public void setActivity(Main activity) {
		this.activity = activity;
	}

	public Main getActivity() {
		return activity;
	}

	public void setPreviousPage(Class<? extends Page> page) {
		previousPage = page;
	}

	public abstract void onInflated();

	public void animateTo(Class<? extends Page> pageClass, Direction direction, Bundle data) {
		animator.animateTo(pageClass, direction, data);
		// RIGHT plays the forward page-turn sound; every other direction, including the LEFT used
		// by animateBackTo, plays the backward one.
		if (direction == Direction.RIGHT) {
			SoundManager.getInstance(context).turnPage();
		} else {
			SoundManager.getInstance(context).turnPageBack();
		}
	}

	public void animateBackTo(Class<? extends Page> pageClass) {
		animateTo(pageClass, Direction.LEFT);
	}

	public void animateBackTo(Class<? extends Page> pageClass, Bundle data) {
		animateTo(pageClass, Direction.LEFT, data);
	}

	public void animateTo(Class<? extends Page> pageClass, Direction direction) {
		animateTo(pageClass, direction, null);
	}

	protected void show(Class<? extends Page> pageClass) {
		animator.show(pageClass);
	}

	protected void finish() {
		activity.finish();
		SoundManager.getInstance(context).close();
	}

	public void onBackPressed() {
		// Goes back with the LEFT animation and sound to whatever previousPage holds at the time
		// of the call.
		animateBackTo(previousPage);
	}

	public void onShow() {
		pageEnteredTime = SystemClock.elapsedRealtime();
	}

	public void onHidden() {
		if (pageEnteredTime > 0) {
			// Converts milliseconds to seconds as a float, so 2500 ms on the page gives 2.5.
			float timeOnPage = (SystemClock.elapsedRealtime() - pageEnteredTime) / 1000.0f;
			TimeOnPage.addTime(getClass(), timeOnPage);
		}
	}

	public void onStop() {
		// Only the page currently shown records its time when the app stops; hidden pages are
		// skipped.
		if (animator.getCurrent() == this && pageEnteredTime > 0) {
			float timeOnPage = (SystemClock.elapsedRealtime() - pageEnteredTime) / 1000.0f;
			TimeOnPage.addTime(getClass(), timeOnPage);
		}
	}

	/**
	 * The previous page class is ignored here; subclasses that need it override this overload.
	 */
	public void onPrepare(Class<? extends Page> previousPageClass, Bundle data) {
		onPrepare(data);
	}

	public void onPrepare(Bundle data) {
		StatisticsFacade.onEvent(getActivity(), StatisticsFacade.PAGE_OPENED_EVENT, getClass().getSimpleName());
	}

	/**
	 * Default for pages without dialogs. Subclasses return a Dialog for the ids they own and defer
	 * to super for the rest, as ReloadDictionaryPage does.
	 */
	public Dialog onCreateDialog(int id) {
		return null;
	}

	public void onPrepareDialog(int id, Dialog dialog) {
	}

	public void dismissDialog(int dialog) {
		activity.dismissDialog(dialog);
	}

	protected void removeDialog(int dialog) {
		activity.removeDialog(dialog);
	}

	public void showDialog(int id) {
		// The guard keeps a page callback that arrives after the activity is destroyed from
		// opening a dialog on it.
		if (!activity.isActivityDestroyed()) {
			activity.showDialog(id);
		}
	}

	public void onDestroy() {
	}

	protected Page getCurrent() {
		return animator.getCurrent();
	}
	
	@Override
	public String toString() {
		return getClass().getSimpleName();
	}

	public void onResume() {
		// Timing restarts on resume only for the page currently shown, so the time spent stopped
		// is not counted.
		if (animator.getCurrent() == this) {
			pageEnteredTime = SystemClock.elapsedRealtime();
		}
	}
}
