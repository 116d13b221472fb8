/*
 * Shows the signed-in player's past games as a list fetched from the server, with a details dialog
 * for a tapped game. onPrepare starts a background fetch unless one is already running; the task
 * shows a spinner, loads history using the stored token, then refills the shared myGamesList and
 * refreshes the adapter on the UI thread. Tapping a row stores that game in gameHistory, which
 * onPrepareDialog reads to fill the dialog built in onCreateDialog. onInflated must set up the
 * views and adapter before updateList runs, since the task uses them at once.
 */
package by.briretor.kingsquare.pages;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import by.briretor.kingsquare.R;
import by.briretor.kingsquare.dialogs.InfoDialog;
import by.briretor.kingsquare.font.FontManager;
import by.briretor.kingsquare.http.GameHistory;
import by.briretor.kingsquare.http.HttpUtil;
import by.briretor.kingsquare.network.client.Credentials;
import by.briretor.kingsquare.pages.adapter.MyGamesAdapter;
import by.briretor.kingsquare.util.StringUtils;
import by.briretor.kingsquare.view.PageContainer;

import java.util.ArrayList;
import java.util.List;

public class MyStatisticsPage extends BaseNetworkPage implements AdapterView.OnItemClickListener {
	private static final int DIALOG_BASE = 40000;
	private static final int GAME_INFO = 800;

	/**
	 * Shown in place of a negative score, which marks a side that has no score yet.
	 */
	public static final String NO_SCORE = "...";
	/**
	 * Fills in the intro message, then an "own - opponent" score line, then the game date, e.g.
	 * "...\n5 - 3\n<date>".
	 */
	private static final String GAME_HISTORY_FORMAT = "%s\n%s - %s\n%s";

	private GetMyStatistics getMyStatistics;
	
	private ListView list;
	private TextView noStatistics;
	private View progress;
	
	private final List<GameHistory> myGamesList = new ArrayList<GameHistory>();
	private MyGamesAdapter myGamesAdapter;
	private GameHistory gameHistory;

	public MyStatisticsPage(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	@Override
	public int getDialogBase() {
		return DIALOG_BASE;
	}
	
	@Override
	public void onPrepare(Bundle data) {
		super.onPrepare(data);
		updateList();
	}
	
	private void updateList() {
		// A non-null task means a fetch is still running, so no second one starts; onPostExecute
		// clears the field.
		if(getMyStatistics==null) {
			getMyStatistics = new GetMyStatistics();
			getMyStatistics.execute();
		}
	}
	
	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case GAME_INFO: {
			// Stays null until a row is tapped; in that case the dialog is left as it is.
			if(gameHistory==null)
				break;
			
			int outgoingScore = gameHistory.getOwnScore();
			int incomingScore = gameHistory.getOpponentScore();
			
			String opponentName = StringUtils.truncateString(gameHistory.getOpponentName());
			String message = getContext().getString(R.string.my_statistics_dialog_message, opponentName);
			
			// With own score 5 and opponent score -1, this gives the line "5 - ...".
			String out = outgoingScore>=0?String.valueOf(outgoingScore):NO_SCORE;
			String in = incomingScore>=0?String.valueOf(incomingScore):NO_SCORE;
			
			message = String.format(GAME_HISTORY_FORMAT, message, out, in, gameHistory.getGameDate());
			
			int titleId;
			// A result title needs both scores to be non-negative: 5 vs 3 gives win, 3 vs 3 gives
			// draw, and any negative score gives not finished.
			if(outgoingScore>=0 && incomingScore>=0) {
				if(outgoingScore>incomingScore)
					titleId = R.string.win_title;
				else if(outgoingScore<incomingScore)
					titleId = R.string.lose_title;
				else
					titleId = R.string.draw_title;
			} else {
				titleId = R.string.not_finished_title;
			}
			
			// The cast holds because onCreateDialog builds an InfoDialog for GAME_INFO.
			InfoDialog infoDialog = (InfoDialog) dialog;
			infoDialog.setMessage(message);
			infoDialog.setTitle(titleId);
			String userToken = gameHistory.getOpponentToken();
			// The opponent icon and user info appear only when the history carries an opponent
			// token.
			if(userToken!=null) {
				infoDialog.setIconVisible(true);
				infoDialog.setUserInfo(gameHistory.getOpponentName(), userToken);
			} else {
				infoDialog.setIconVisible(false);
			}
			break;
		}
		}
	}
	
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case GAME_INFO: {
			InfoDialog infoDialog =  new InfoDialog(getActivity());
			dialog = infoDialog;
			
			// onPrepareDialog replaces this title with the result title each time the dialog is
			// shown.
			infoDialog.setTitle(context.getString(R.string.my_statistics_dialog_title));
			infoDialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissDialog(GAME_INFO);
				}
			});
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	@Override
	public void onInflated() {
		FontManager.applyFont(FontManager.Font.VESNA, this, 
				R.id.my_statistics_updating_text, R.id.my_statistics_empty, 
				R.id.statisticsHeader, R.id.statisticsFooter);

		TextView tv = (TextView) findViewById(R.id.statisticsFooter);
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				animateTo(NetworkLobbyPage.class, PageContainer.Direction.LEFT);
			}
		});
		
		list = (ListView) findViewById(R.id.my_statistics_list);
		noStatistics = (TextView) findViewById(R.id.my_statistics_empty);
		progress = findViewById(R.id.my_statistics_progress);

		myGamesAdapter = new MyGamesAdapter(context, myGamesList);
		list.setAdapter(myGamesAdapter);
		
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes myGamesList, the same list instance that backs the adapter.
		gameHistory = myGamesList.get(position);
		showDialog(GAME_INFO);
	}

	private class GetMyStatistics extends AsyncTask<Void,Void,List<GameHistory>> {

		@Override
		protected void onPreExecute() {
			list.setVisibility(View.GONE);
			noStatistics.setVisibility(View.GONE);
			progress.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected List<GameHistory> doInBackground(Void... args) {
			String userToken = Credentials.getToken(context);
			return HttpUtil.getGameHistory(userToken);
		}

		@Override
		protected void onPostExecute(List<GameHistory> result) {
			// Cleared first so the next onPrepare can start a new fetch.
			getMyStatistics = null;
			progress.setVisibility(View.GONE);
			// On an empty result the list stays hidden, and myGamesList keeps any older entries.
			if(result.isEmpty()) {
				noStatistics.setVisibility(View.VISIBLE);
			} else {
				list.setVisibility(View.VISIBLE);
				// Clearing and refilling keeps the list instance the adapter holds, so
				// notifyDataSetChanged shows the new rows.
				myGamesList.clear();
				myGamesList.addAll(result);
				myGamesAdapter.notifyDataSetChanged();
			}
		}
	}
}
