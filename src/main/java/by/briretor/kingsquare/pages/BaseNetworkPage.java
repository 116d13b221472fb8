/*
 * Base for network pages that shows two dialogs: a waiting-for-opponent progress dialog with a
 * running timer, and an incoming game offer that shows the Elo change for each outcome. Dialog ids
 * arrive offset by getDialogBase, and ids this page does not handle go on to Page. The waiting
 * dialog's message is refreshed by MSG_TICK messages posted to a Handler that calls back into
 * handleMessage. updateTimeSinceLastGame resyncs the count from an outside value. Button and
 * cancel actions are forwarded to the NetworkPageController.
 */
package by.briretor.kingsquare.pages;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import by.briretor.kingsquare.Log;
import by.briretor.kingsquare.R;
import by.briretor.kingsquare.dialogs.InfoDialog;
import by.briretor.kingsquare.dialogs.ProgressDialog;
import by.briretor.kingsquare.font.FontManager;
import by.briretor.kingsquare.http.UserInfo;
import by.briretor.kingsquare.settings.Settings;
import by.briretor.kingsquare.util.EloRating;
import by.briretor.kingsquare.util.StringUtils;

public abstract class BaseNetworkPage extends Page implements Handler.Callback {

	private static final String TAG = BaseNetworkPage.class.getSimpleName();
	private static final int MSG_TICK = 0;
	private static final String FORMAT = "%02d:%02d";

	private ProgressDialog waitingForOpponentsDialog;
	
	private final Handler handler = new Handler(this);
	
	/**
	 * Count shown in the waiting dialog, advanced by one per tick and only while that dialog is
	 * showing.
	 */
	private int elapsed;
	/**
	 * Opponent whose offer is shown; when it is null, the offer dialog falls back to placeholder
	 * values.
	 */
	private UserInfo user;
	
	public BaseNetworkPage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setUser(UserInfo user) {
		this.user = user;
	}
	
	protected NetworkPageController getNetworkPageController() {
		return animator.getNetworkPageController();
	}
	
	/**
	 * Zero counts as a gain: 12 shows "+12" in green, 0 shows "+0" in green, and -8 shows "-8" in
	 * red.
	 */
	protected void setTextViewColor(TextView view, int score) {
		if(score >= 0) {
			view.setText("+" + String.valueOf(score));
			view.setTextColor(Color.parseColor("#008000"));
		} else {
			view.setText(String.valueOf(score));
			view.setTextColor(Color.RED);
		}
	}
	
	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		
		// Converts the id back to the local dialog constants; ids outside this page's range match
		// neither case and are ignored.
		id -= getDialogBase();
		
		switch (id) {
		case WAITING_FOR_OPPONENTS_DIALOG: {
			ProgressDialog progress = (ProgressDialog) dialog;
			progress.setMessage(context.getString(R.string.waiting_opponent_message));
			break;
		}
		case INCOMING_OFFER_DIALOG: {
			String opponentName = "";
			String token = null;
			int opponentElo = 0;
			int opponentWins = 0;
			int opponentLoses = 0;
			int eloWin = 0;
			int eloLose = 0;
			int eloDraw = 0;
			
			// With no user, the dialog shows an empty name, zeros and three green "+0" deltas.
			if(user != null) {
				opponentName = StringUtils.truncateString(user.getName());
				opponentWins = user.getWins();
				opponentLoses = user.getLoses();
				opponentElo = user.getElo();
				token = user.getToken();
				
				Settings settings = Settings.getInstance(context.getApplicationContext());
				
				int myElo = settings.getMyElo();
				
				// The three calls differ only in the two result arguments. Each delta is the
				// returned rating minus the current one, so it can be negative.
				int rating = EloRating.calcRating(myElo, 0, opponentElo, 1);
				eloLose = rating - myElo;
				
				rating = EloRating.calcRating(myElo, 0, opponentElo, 0);
				eloDraw = rating - myElo;
				
				rating = EloRating.calcRating(myElo, 1, opponentElo, 0);
				eloWin = rating - myElo;
			}
			
			String message = context.getString(R.string.network_incoming_offer_message, 
					opponentName, opponentElo, opponentWins, opponentLoses);
			
			InfoDialog info = (InfoDialog) dialog;
			info.setMessage(message);
			info.setUserInfo(opponentName, token);
			
			TextView lose = (TextView) dialog.findViewById(R.id.message_lose);
			setTextViewColor(lose, eloLose);
			
			TextView win = (TextView) dialog.findViewById(R.id.message_win);
			setTextViewColor(win, eloWin);
			
			TextView draw = (TextView) dialog.findViewById(R.id.message_draw);
			setTextViewColor(draw, eloDraw);
			break;
		}
		}
	}

	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id - getDialogBase()) {
		case WAITING_FOR_OPPONENTS_DIALOG: {
			waitingForOpponentsDialog = new ProgressDialog(getActivity());
			waitingForOpponentsDialog.setTitle(context.getString(R.string.waiting_opponent_title));
			waitingForOpponentsDialog.setMessage(context.getString(R.string.waiting_opponent_message));
			// Cancelling the wait rejects the request through the controller, while any dismissal,
			// including a cancel, stops the timer.
			waitingForOpponentsDialog.setOnCancelListener(playOnCancelListener);
			waitingForOpponentsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					stopTimer();
				}
			});
			dialog = waitingForOpponentsDialog;
			break;
		}
		case INCOMING_OFFER_DIALOG: {
			InfoDialog info = new InfoDialog(getActivity(), R.layout.game_offer_custom_dialog);
			
			dialog = info;
			
			FontManager.applyFont(FontManager.Font.SEGOE, (ViewGroup) info.findViewById(R.id.content), 
					R.id.message_win, R.id.message_lose, R.id.message_draw, R.id.message_title_win,
					R.id.message_title_lose, R.id.message_title_draw);
			
			info.setTitle(context.getString(R.string.network_incoming_offer_title));
			
			info.setPositiveButton(R.string.network_incoming_offer_accept, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getNetworkPageController().acceptOffer();
				}
			});
			
			info.setNegativeButton(R.string.network_incoming_offer_refuse, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The refuse button passes true, whereas a cancel of the dialog passes false.
					getNetworkPageController().declineOffer(true);
				}
			});
			
			info.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					getNetworkPageController().declineOffer(false);
				}
			});
			
			break;
		}
		default: {
			dialog = super.onCreateDialog(id);
		}
		}
		
		return dialog;
	}
	
	private final DialogInterface.OnCancelListener playOnCancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			getNetworkPageController().rejectOffer();
		}
	};
	
	/**
	 * elapsed is in seconds. For example, 125 gives "02:05". Minutes are not capped, so 3600
	 * gives "60:00".
	 */
	private void updateElapsedTime() {
		int sec = (elapsed % 60);
		int min = (elapsed / 60);
		
		String timeText = String.format(FORMAT, min, sec);
		
		String message = context.getString(R.string.waiting_opponent_message_with_time, timeText);
		
		// Callers check that the dialog exists and is showing before calling this.
		waitingForOpponentsDialog.setMessage(message);
	}
	
	private void startTimer() {
		Log.d(TAG, "start random game ellapsed timer");
		handler.sendEmptyMessageDelayed(MSG_TICK, 1000);
	}
	
	private void stopTimer() {
		Log.d(TAG, "stop random game ellapsed timer");
		handler.removeMessages(MSG_TICK);
	}
	
	public void updateTimeSinceLastGame(int elapsed) {
		if(waitingForOpponentsDialog != null && waitingForOpponentsDialog.isShowing()) {
			this.elapsed = elapsed;
			updateElapsedTime();
			// Removing any pending tick before posting a new one keeps a single tick in flight, so
			// the count does not advance twice per second.
			stopTimer();
			startTimer();
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean handled = false;
		
		switch (msg.what) {
		case MSG_TICK: {
			
			// The tick is consumed either way, but once the dialog is gone no next tick is posted,
			// which ends the chain.
			if(waitingForOpponentsDialog != null && waitingForOpponentsDialog.isShowing()) {
				//only schedule next tick if dialog is showing
				
				elapsed++;
				updateElapsedTime();
				//make tick every second
				handler.sendEmptyMessageDelayed(MSG_TICK, 1000);
			}
			
			handled = true;
			
			break;
		}
		}
		
		return handled;
	}
	
	/**
	 * Offset that onPrepareDialog and onCreateDialog subtract from incoming ids before matching
	 * the local dialog constants.
	 */
	public abstract int getDialogBase();
}
