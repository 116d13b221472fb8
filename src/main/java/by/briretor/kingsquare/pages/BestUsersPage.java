/*
 * Shows a ranking of top users, fetched over HTTP in a background task, with a progress view while
 * loading and an empty-state view when nothing comes back. Tapping a user opens an info dialog
 * whose OK button starts a game against that user's token. Each onPrepare refetches unless a fetch
 * is still running, and both the footer and the back action return to the lobby. Dialogs not
 * handled here fall through to BaseNetworkPage, using this page's base of 30000.
 */
package by.briretor.kingsquare.pages;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import by.briretor.kingsquare.R;
import by.briretor.kingsquare.dialogs.InfoDialog;
import by.briretor.kingsquare.font.FontManager;
import by.briretor.kingsquare.http.HttpUtil;
import by.briretor.kingsquare.http.UserInfo;
import by.briretor.kingsquare.pages.adapter.BestUsersAdapter;
import by.briretor.kingsquare.util.StringUtils;
import by.briretor.kingsquare.view.PageContainer;

import java.util.ArrayList;
import java.util.List;

public class BestUsersPage extends BaseNetworkPage implements AdapterView.OnItemClickListener, View.OnClickListener {

	private static final int DIALOG_BASE = 30000;
	
	private GetBestUsers getBestUsers;
	
	/**
	 * List passed to the adapter at creation; onPostExecute refills it in place and then calls
	 * notifyDataSetChanged.
	 */
	private List<UserInfo> bestUsersList;
	private ArrayAdapter<UserInfo> bestUsersAdapter;
	private View list;
	private View progress;
	private View noUsers;
	
	/**
	 * The user last tapped, read when the info dialog is prepared and by its OK button.
	 */
	private UserInfo selectedUser;
	
	public BestUsersPage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void onInflated() {
		final int ids[] = {R.id.bestUsersFooter, R.id.bestUsersHeader, 
				R.id.best_users_empty, R.id.best_users_updating_text};
		FontManager.applyFont(FontManager.Font.VESNA, this, ids);
		View footer = findViewById(R.id.bestUsersFooter);
		footer.setOnClickListener(this);
		
		progress = findViewById(R.id.best_users_progress);
		noUsers = findViewById(R.id.best_users_empty);
		list = findViewById(R.id.best_users_list);
		
		bestUsersList = new ArrayList<UserInfo>();
		bestUsersAdapter = new BestUsersAdapter(context, bestUsersList);
		((ListView) list).setAdapter(bestUsersAdapter);
		((ListView) list).setOnItemClickListener(this);
	}
	
	@Override
	public void onPrepare(Bundle args) {
		super.onPrepare(args);
		updateList();
	}
	
	private void updateList() {
		// A non-null task means a fetch is running, so repeated onPrepare calls do not start a
		// second one.
		if(getBestUsers == null) {
			getBestUsers = new GetBestUsers();
			getBestUsers.execute();
		}
	}
	
	private class GetBestUsers extends AsyncTask<Void, Void, List<UserInfo>> {
		
		@Override
		protected void onPreExecute() {
			list.setVisibility(View.GONE);
			noUsers.setVisibility(View.GONE);
			progress.setVisibility(View.VISIBLE);
		}

		@Override
		protected List<UserInfo> doInBackground(Void... args) {
			return HttpUtil.getBestUsers(context);
		}

		@Override
		protected void onPostExecute(List<UserInfo> result) {
			// Clearing the field first lets the next onPrepare start a new fetch.
			getBestUsers = null;
			
			progress.setVisibility(View.GONE);
			
			// An empty result keeps the list hidden and leaves its old contents as they were.
			if(result.isEmpty()) {
				noUsers.setVisibility(View.VISIBLE);
			} else {
				list.setVisibility(View.VISIBLE);
				
				bestUsersList.clear();
				bestUsersList.addAll(result);
				bestUsersAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
		selectedUser = (UserInfo) adapter.getAdapter().getItem(position);
		showDialog(BEST_USER_INFO);
	}
	
	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		// The base class matches its own dialogs only after subtracting 30000, while
		// BEST_USER_INFO is compared here against the id as given.
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
		case BEST_USER_INFO: {
			int wins = 0;
			int loses = 0;
			int elo = 0;
			int score = 0;
			String userName = "";
			String token = null;
			
			// With no selection, the dialog shows an empty name and zeros.
			if(selectedUser != null) {
				wins = selectedUser.getWins();
				loses = selectedUser.getLoses();
				elo = selectedUser.getElo();
				score = selectedUser.getScore();
				userName = StringUtils.truncateString(selectedUser.getName());
				
				token = selectedUser.getToken();
			}
			
			InfoDialog info = (InfoDialog) dialog;
			
			String message = context.getString(R.string.network_best_user_info, 
					userName, elo, wins, loses, score);
			
			info.setMessage(message);
			info.setUserInfo(userName, token);
			
			break;
		}
		}
	}
	
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
		case BEST_USER_INFO: {
			InfoDialog info = new InfoDialog(getActivity());
			
			dialog = info;
			
			info.setTitle(context.getString(R.string.network_best_user_info_title));
			
			info.setPositiveButton(R.string.ok, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// With a null selection the button only closes the dialog, without starting a
					// game.
					if(selectedUser != null) {
						getNetworkPageController().play(selectedUser.getToken());
					}
					dismissDialog(BEST_USER_INFO);
				}
			});
			
			break;
		}		
		// Other ids, including the base page's offset ones, go to BaseNetworkPage.
		default: {
			dialog = super.onCreateDialog(id);
		}
		}
		
		return dialog;
	}

	@Override
	public void onClick(View v) {
		// The footer is the only view given this listener, so a footer tap acts like back.
		onBackPressed();
	}
	
	@Override
	public int getDialogBase() {
		return DIALOG_BASE;
	}
	
	@Override
	public void onBackPressed() {
		animateTo(NetworkLobbyPage.class, PageContainer.Direction.LEFT);
	}
}
