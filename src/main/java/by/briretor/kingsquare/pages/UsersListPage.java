/*
 * Fetches the online users on a background task, sorts them and shows them in a list, with a
 * progress view while loading and a no-users view when the list is empty. Tapping a user opens an
 * offer dialog with their stats and the rating changes for a win, draw or loss. From there the
 * user can start a game, open a message page or cancel. A broadcast receiver is registered in
 * onResume and removed in onStop, and it redraws the list when an attitude-change broadcast
 * arrives. The getUsersList field lets only one fetch run at a time, and the refresh button stays
 * disabled from the start of a fetch until 5 seconds after its result.
 */
package by.briretor.kingsquare.pages;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import by.briretor.kingsquare.R;
import by.briretor.kingsquare.dialogs.InfoDialog;
import by.briretor.kingsquare.font.FontManager;
import by.briretor.kingsquare.http.HttpUtil;
import by.briretor.kingsquare.http.UserInfo;
import by.briretor.kingsquare.pages.adapter.UsersListAdapter;
import by.briretor.kingsquare.settings.Settings;
import by.briretor.kingsquare.util.EloRating;
import by.briretor.kingsquare.util.StringUtils;
import by.briretor.kingsquare.view.PageContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class UsersListPage extends BaseNetworkPage implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * When this broadcast action is received, the list rows are redrawn.
     */
    public static final String ATTITUDE_CHANGED_ACTION = "by.briretor.kingsquare.pages.ATTITUDE_CHANGED_ACTION";

    /**
     * 5000 ms, counted from when a fetch result arrives, before refresh can be tapped again.
     */
    private static final int LIST_UPDATE_MIN_PERIOD = 5 * 1000;

    private static final int DIALOG_BASE = 20000;

    private View progress;
    private View list;
    private View noUsers;

    private TextView refreshButton;

    /**
     * The single list instance behind usersAdapter. Updates clear it and refill it rather than
     * replacing it, so the adapter keeps seeing the same list.
     */
    private List<UserInfo> usersList;
    private ArrayAdapter<UserInfo> usersAdapter;
    /**
     * The running fetch, or null when none is running.
     */
    private GetUsersList getUsersList;
    /**
     * Set on item click and cleared when the offer dialog is dismissed.
     */
    private UserInfo selectedUser;

    public UsersListPage(final Context context, final AttributeSet attrs) {
	super(context, attrs);
    }

    @Override
    public void onInflated() {
	FontManager.applyFont(FontManager.Font.VESNA, this, R.id.usersListHeader, R.id.users_list_no_users, 
		R.id.users_list_updating_text);
	refreshButton = (TextView)findViewById(R.id.usersListFooter);
	refreshButton.setOnClickListener(this);

	progress = findViewById(R.id.users_list_progress);
	noUsers = findViewById(R.id.users_list_no_users);
	list = findViewById(R.id.users_list);

	usersList = new ArrayList<UserInfo>();
	usersAdapter = new UsersListAdapter(context, usersList);
	((ListView)list).setAdapter(usersAdapter);
	((ListView)list).setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
	super.onResume();
	registerReceiver();
    }

    @Override
    public void onStop() {
	super.onStop();
	unregisterReceiver();
    }

    private void registerReceiver() {
	IntentFilter filter = new IntentFilter(ATTITUDE_CHANGED_ACTION);
	context.registerReceiver(receiver, filter);
    }

    private void unregisterReceiver() {
	// Any exception is swallowed, such as the one Android throws when the receiver is not
	// registered.
	try {
	    context.unregisterReceiver(receiver);
	} catch(Exception ignored) {
	}
    }

    @Override
    public void onPrepare(final Bundle data) {
	super.onPrepare(data);
	updateList();
    }

    private void updateList() {
	// A refresh while a fetch is running is ignored, because the field is reset only in
	// onPostExecute.
	if(getUsersList == null) {
	    getUsersList = new GetUsersList();
	    getUsersList.execute();
	}
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
	selectedUser = (UserInfo)parent.getAdapter().getItem(position);
	showDialog(MAKE_GAME_OFFER_DIALOG);
    }

    @Override
    public void onPrepareDialog(final int id, final Dialog dialog) {
	super.onPrepareDialog(id, dialog);
	switch(id) {
	    case MAKE_GAME_OFFER_DIALOG:
		// These defaults are shown when no user is selected: an empty name, zero stats, a null
		// token and no rating changes.
		int wins = 0;
		int loses = 0;
		int elo = 0;
		String name = "";
		String token = null;
		int eloWin = 0;
		int eloLose = 0;
		int eloDraw = 0;
        if(selectedUser != null) {
    		wins = selectedUser.getWins();
    		loses = selectedUser.getLoses();
    		elo = selectedUser.getElo();
    		token = selectedUser.getToken();
    		name = StringUtils.truncateString(selectedUser.getName());

		Settings settings = Settings.getInstance(context.getApplicationContext());
		int myElo = settings.getMyElo();
		// The three calls differ only in their second and fourth arguments. Subtracting myElo
		// turns each result into a change: if calcRating returns 1490 for a rating of 1500,
		// eloLose is -10.
		eloLose = EloRating.calcRating(myElo, 0, elo, 1) - myElo;
		eloDraw = EloRating.calcRating(myElo, 0, elo, 0) - myElo;
		eloWin = EloRating.calcRating(myElo, 1, elo, 0) - myElo;

        }
		InfoDialog infoDialog = (InfoDialog)dialog;
		// The message is filled with the name, rating, wins and losses, in that order.
		final String message = context.getString(R.string.network_game_offer_info, name, elo, wins, loses);
		infoDialog.setMessage(message);
		infoDialog.setUserInfo(name, token);

		TextView lose = (TextView)dialog.findViewById(R.id.message_lose);
		setTextViewColor(lose, eloLose);
		TextView win = (TextView)dialog.findViewById(R.id.message_win);
		setTextViewColor(win, eloWin);
		TextView draw = (TextView)dialog.findViewById(R.id.message_draw);
		setTextViewColor(draw, eloDraw);
		break;
	    default:
		break;
	}
    }

    @Override
    public Dialog onCreateDialog(final int id) {
	Dialog dialog;
	switch(id) {
	    case MAKE_GAME_OFFER_DIALOG:
        	// The dialog uses a custom layout, and fonts are applied to the views inside its
        	// content.
        	final InfoDialog infoDialog = new InfoDialog(getActivity(), R.layout.game_offer_custom_dialog);
        	dialog = infoDialog;
        	FontManager.applyFont(FontManager.Font.SEGOE, (ViewGroup)infoDialog.findViewById(R.id.content), R.id.message_win, 
        		R.id.message_lose, R.id.message_draw, R.id.message_title_win, R.id.message_title_lose, 
        		R.id.message_title_draw);
        	infoDialog.setTitle(context.getString(R.string.network_play_title));
        	infoDialog.setPositiveButton(R.string.network_play, new View.OnClickListener() {
        	    @Override
        	    public void onClick(final View view) {
        		// The null check covers the case where a dismiss has already cleared the
        		// selection.
        		if(selectedUser != null)
        		    getNetworkPageController().play(selectedUser.getToken());
        		dismissDialog(MAKE_GAME_OFFER_DIALOG);
        	    }
        	});
        	infoDialog.setNegativeButton(R.string.network_cancel, new View.OnClickListener() {
        	    @Override
        	    public void onClick(final View view) {
        		dismissDialog(MAKE_GAME_OFFER_DIALOG);
        	    }
        	});
        	infoDialog.setNeutralButton(R.drawable.mail_btn, new View.OnClickListener() {
        	    @Override
        	    public void onClick(final View view) {
        		if(selectedUser != null) {
        		    // Opens MessagePage for the selected user with their token and name, marked as
        		    // online.
        		    final Bundle data = new Bundle();
        		    data.putString(MessagePage.TOKEN_EXTRA, selectedUser.getToken());
        		    data.putString(MessagePage.NAME_EXTRA, selectedUser.getName());
			    data.putBoolean(MessagePage.ONLINE_EXTRA, true);
        		    animateTo(MessagePage.class, PageContainer.Direction.RIGHT, data);
        		}
        		dismissDialog(MAKE_GAME_OFFER_DIALOG);
        	    }
        	});
        	// Clearing the selection on dismiss keeps a later dialog from acting on the previous
        	// user.
        	infoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        	    @Override
        	    public void onDismiss(final DialogInterface dialog) {
        		selectedUser = null;
        	    }
        	});
        	break;
	    default:
	        dialog = super.onCreateDialog(id);
		break;
	}
	return dialog;
    }

    @Override
    public void onClick(final View v) {
	updateList();
    }

    @Override
    public int getDialogBase() {
	return DIALOG_BASE;
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
	@Override
	public void onReceive(final Context context, final Intent intent) {
	    // Rows are redrawn only when the list has entries.
	    if(usersAdapter != null && usersAdapter.getCount() != 0)
		usersAdapter.notifyDataSetInvalidated();
	}
    };

    @Override
    public void onBackPressed() {
	animateTo(NetworkLobbyPage.class, PageContainer.Direction.LEFT);
    }

    private class GetUsersList extends AsyncTask<Void, Void, List<UserInfo>> {

	@Override
	protected void onPreExecute() {
	    // Runs on the UI thread before the fetch: it disables refresh and shows only the progress
	    // view.
	    refreshButton.setEnabled(false);
	    list.setVisibility(View.GONE);
	    noUsers.setVisibility(View.GONE);
	    progress.setVisibility(View.VISIBLE);
	}

	@Override
	protected List<UserInfo> doInBackground(final Void... params) {
	    // Runs off the UI thread. Collections.sort orders the users by UserInfo's natural
	    // ordering.
	    final List<UserInfo> users = HttpUtil.getOnlineUsers(getContext());
	    Collections.sort(users);
	    return users;
	}

	@Override
	protected void onPostExecute(final List<UserInfo> result) {

	    // Refresh is enabled again 5 seconds after the result, not at once.
	    postDelayed(new Runnable() {
		@Override
		public void run() {
		    refreshButton.setEnabled(true);
		}
	    }, LIST_UPDATE_MIN_PERIOD);

	    // Resetting the field lets the next updateList start a new fetch.
	    getUsersList = null;
	    progress.setVisibility(View.GONE);

	    // An empty result shows the no-users view and keeps the list hidden.
	    if(result.isEmpty()) {
		noUsers.setVisibility(View.VISIBLE);
	    } else {
		list.setVisibility(View.VISIBLE);

		// The existing list is cleared and refilled, then the adapter is notified.
		usersList.clear();
		usersList.addAll(result);
		usersAdapter.notifyDataSetChanged();
	    }
	}
    }
    
    /**
     * Removes the first user whose token matches. A null token or an empty list returns at once.
     * If the list ends up empty, the no-users view replaces it.
     */
    public void removeUserFromList(String token) {
	if(token == null || usersList == null || usersList.isEmpty())
	    return;
	Iterator<UserInfo> i = usersList.iterator();
	while (i.hasNext()) {
	    UserInfo info = i.next();
	    if(token.equals(info.getToken())) {
		i.remove();
		usersAdapter.notifyDataSetChanged();
		break;
	    }
	}
	if(usersList.isEmpty()) {
	    list.setVisibility(View.GONE);
	    noUsers.setVisibility(View.VISIBLE);
	}
    }
}
