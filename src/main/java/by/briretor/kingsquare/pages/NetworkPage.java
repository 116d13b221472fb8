/*
 * Network menu page. Six text entries get the default font and a click listener each, and two of
 * them show the session's current language and user name. rememberSettings takes a snapshot of
 * both values and marks the page for refresh. When the window next regains focus on this page, the
 * labels are redrawn and the network manager is told if either value changed. Showing and hiding
 * the page are passed on to the network manager, and a cancelable connecting dialog is built on
 * request.
 */
package by.briretor.kingsquare.pages;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.TextView;

import by.briretor.kingsquare.R;
import by.briretor.kingsquare.dialogs.ConnectingDialog;
import by.briretor.kingsquare.fonts.FontLoader;
import by.briretor.kingsquare.settings.AppLanguage;
import by.briretor.kingsquare.settings.UserSession;

public class NetworkPage extends BaseNetworkPage {

	private TextView languageView;
	private TextView userNameView;
	/**
	 * Set by rememberSettings and cleared on the next focus gain, so the label refresh and change
	 * check run once per snapshot.
	 */
	boolean needsRefresh;
	/**
	 * Snapshot values from rememberSettings, compared with the session's current values once focus
	 * returns.
	 */
	String lastUserName;
	AppLanguage lastLanguage;
	private final DialogInterface.OnCancelListener cancelListener = new NetworkCancelListener(
			this);

	public NetworkPage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public final void onShow() {
		super.onShow();
		getNetworkManager().onPageShown();
	}

	@Override
	public final void onHide() {
		getNetworkManager().onPageHidden();
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		updateLabels();
	}

	@Override
	public final Dialog createDialog(int id) {
		final Dialog dialog;
		switch (id) {
		// The dialog is cancelable, so a cancel such as the back key reaches cancelListener.
		case CONNECTING_TO_SERVER_DIALOG:
			final ConnectingDialog connectingDialog = new ConnectingDialog(getActivityContext());
			dialog = connectingDialog;
			dialog.setCancelable(true);
			connectingDialog.setTitle(context.getString(R.string.connecting_title));
			connectingDialog.setMessage(context.getString(R.string.connecting_message));
			connectingDialog.setOnCancelListener(cancelListener);
			break;
		// Any other dialog id is left to the base page.
		default:
			dialog = super.createDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public final void initViews() {
		final TextView usersListView = (TextView) findViewById(R.id.network_users_list);
		usersListView.setTypeface(FontLoader.getDefaultTypeface(getContext()));
		usersListView.setOnClickListener(new UsersClickListener(this));

		final TextView bestUsersListView = (TextView) findViewById(R.id.network_best_users_list);
		bestUsersListView.setTypeface(FontLoader.getDefaultTypeface(getContext()));
		bestUsersListView.setOnClickListener(new BestUsersClickListener(this));

		final TextView myStatisticsView = (TextView) findViewById(R.id.my_statistics);
		myStatisticsView.setTypeface(FontLoader.getDefaultTypeface(getContext()));
		myStatisticsView.setOnClickListener(new StatisticsClickListener(this));

		final TextView myMessagesView = (TextView) findViewById(R.id.my_messages);
		myMessagesView.setTypeface(FontLoader.getDefaultTypeface(getContext()));
		myMessagesView.setOnClickListener(new MessagesClickListener(this));

		// Only the language and user-name views are kept in fields, because updateLabels rewrites
		// their text later.
		languageView = (TextView) findViewById(R.id.language);
		languageView.setTypeface(FontLoader.getDefaultTypeface(getContext()));
		languageView.setOnClickListener(new LanguageClickListener(this));

		userNameView = (TextView) findViewById(R.id.user_name);
		userNameView.setTypeface(FontLoader.getDefaultTypeface(getContext()));
		userNameView.setOnClickListener(new UserNameClickListener(this));
		// updateLabels does nothing until both views are assigned, so it runs again here once they
		// are.
		updateLabels();
	}

	// remembers the current settings so that a change can be detected on return
	static void rememberSettings(NetworkPage page) {
		page.needsRefresh = true;
		page.lastLanguage = UserSession.getInstance(page.context).getLanguage();
		page.lastUserName = UserSession.getInstance(page.context).getUserName();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Acts once per snapshot, and only when this page is current, has focus and has
		// needsRefresh set.
		if (getCurrentPage() == this && hasFocus && needsRefresh) {
			updateLabels();
			needsRefresh = false;

			final AppLanguage lang = UserSession.getInstance(this.context).getLanguage();
			final String userName = UserSession.getInstance(this.context).getUserName();

			// Returns unless the language or user name differs from the snapshot; languages
			// compare by identity as enum constants.
			if (!(lang != lastLanguage || !userName.equals(lastUserName))) {
				return;
			}

			getNetworkManager().onSettingsChanged();
		}
	}

	private void updateLabels() {
		// Returns until initViews has assigned both views.
		if (languageView == null || userNameView == null) {
			return;
		}

		// Any language other than RUSSIAN is labelled as English.
		int langResId = UserSession.getInstance(context).getLanguage() == AppLanguage.RUSSIAN ? R.string.russian
				: R.string.english;
		final String langName = context.getString(langResId);

		final String langString = context.getString(R.string.network_language,
				langName);

		languageView.setText(langString);

		final String userName = UserSession.getInstance(context).getUserName();
		final String userNameString = context.getString(R.string.network_user_name,
				userName);
		userNameView.setText(userNameString);
	}

	@Override
	public final int getTimeout() {
		return 10000;
	}
}
