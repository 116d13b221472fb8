/*
 * Drives one networked two-player word game on top of the single-player game page. Local input is
 * blocked unless it is the local player's turn. Moves and skips go out through the network page
 * controller, and the opponent's moves, the server's verdicts and full status snapshots come back
 * through it. A sent word sets waitingForDecision until onWordAccepted or onWordRejected resolves
 * it, and a timeout that arrives in between is held in timedOut until the verdict comes. Agreed
 * draws, automatic wins or losses and a full board all end in onGameFinished, while onStartNewGame
 * must run first to reset per-game counters and load the start word, timeout, opponent and first
 * turn from the bundle.
 */
package by.briretor.kingsquare.pages;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.Toast;

import by.briretor.kingsquare.Log;
import by.briretor.kingsquare.R;
import by.briretor.kingsquare.dialogs.InfoDialog;
import by.briretor.kingsquare.dialogs.ProgressDialog;
import by.briretor.kingsquare.http.HttpUtil;
import by.briretor.kingsquare.http.UserInfo;
import by.briretor.kingsquare.proto.GameMessageProtos;
import by.briretor.kingsquare.settings.Settings;
import by.briretor.kingsquare.sound.SoundManager;
import by.briretor.kingsquare.view.PageContainer;

import java.util.List;

public class NetworkGamePage extends SinglePlayerGamePage {

	/**
	 * Number of draw offers allowed per game; drawGameOffers counts down from it and
	 * onStartNewGame restores it.
	 */
	private static final int MAX_DRAW_GAME_OFFERS = 3;

	private static final String TAG = NetworkGamePage.class.getSimpleName();

	public static final String EXTRA_FIRST_TURN = "extra_first_turn";
	public static final String EXTRA_SECOND_PLAYER_NAME = "extra_second_player_name";
	public static final String EXTRA_SECOND_PLAYER_TOKEN = "extra_second_player_token";
	public static final String EXTRA_TIMEOUT = "extra_timeout";

	/**
	 * Value that getTimerMinimumAlarm reports to the base timer as its minimum alarm.
	 */
	private static final int TIME_WARN = 10;

	/**
	 * Turn length from the server; it stays -1 until onStartNewGame or handleGameStatus sets it,
	 * and onStartNewGame falls back to -1 when the bundle has no timeout.
	 */
	private int timeout = -1;
	/**
	 * True from the moment makeMove sends a word until onWordAccepted or onWordRejected arrives;
	 * while it is set, skipping, offering a draw and giving up on timeout are held back.
	 */
	private boolean waitingForDecision = false;
	private String secondPlayerName;
	private String secondPlayerToken;
	private ImageButton mailButton;
	private final Animation incomingMessageAnimation;
	/**
	 * Set by autoWin or autoLose and used once when the result dialog is prepared, taking priority
	 * over the score comparison; a non-null autoResultMessage replaces the default text.
	 */
	private AutoResult autoResult;
	private String autoResultMessage;
	/**
	 * Word awaiting the server's verdict; it is cleared once the verdict is applied, so a repeated
	 * verdict changes nothing.
	 */
	private String enteredWord;
	/**
	 * Records that the turn timer ran out while a verdict was pending, so that a rejection gives
	 * up the turn instead of re-enabling the board.
	 */
	private boolean timedOut = false;
	/**
	 * Remaining draw offers; it drops only when the player confirms an offer in the dialog, and at
	 * 0 the draw button shows a limit toast.
	 */
	private int drawGameOffers = MAX_DRAW_GAME_OFFERS;
	/**
	 * Marks a game ended by agreed draw; it is read and cleared when the result dialog is
	 * prepared.
	 */
	private boolean drawGameAccepted = false;
	/**
	 * Opponent statistics fetched in the background by onStartNewGame; while null, tapping the
	 * opponent shows a toast instead of the dialog.
	 */
	private UserInfo opponentInfo;

	private enum AutoResult {
		WIN, LOSE
	}

	public NetworkGamePage(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		// Loaded once here and replayed on the mail button by notifyAboutMessage.
		incomingMessageAnimation = AnimationUtils.loadAnimation(context, R.anim.incoming_message);
	}

	@Override
	public void onEmptyPositionClick(final int i, final int j) {
		// Taps are ignored on the opponent's turn and after resetGame; onSelection uses the same
		// turn check.
		if (turn == Turn.FIRST_PLAYER) {
			super.onEmptyPositionClick(i, j);
		} else {
			Log.w(TAG, "empty position clicked but not my turn");
		}
	}

	@Override
	public void onSelection(final int x, final int y, final char letter) {
		if (turn == Turn.FIRST_PLAYER) {
			super.onSelection(x, y, letter);
		} else {
			Log.w(TAG, "letter selected but not my turn");
		}
	}

	@Override
	protected int getTimerMinimumAlarm() {
		return TIME_WARN;
	}

	@Override
	protected void onTimerAlarm() {
		// Sound and vibration warn only the local player; the timer running during the opponent's
		// turn stays silent.
		if (turn == Turn.FIRST_PLAYER) {
			SoundManager.getInstance(context).ring();
			animator.getNetworkPageController().vibrate();
		}
	}

	@Override
	public void onInflated() {
		super.onInflated();
		// The draw button opens the confirmation dialog only on the player's own turn and only
		// when no word is awaiting its verdict; once drawGameOffers reaches 0 it shows a limit
		// toast instead.
		final ImageButton offerDraw = (ImageButton) findViewById(R.id.offer_draw_game);
		offerDraw.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (turn == Turn.FIRST_PLAYER && !waitingForDecision) {
					if (drawGameOffers > 0) {
						showDialog(OFFER_DRAW_GAME);
					} else {
						Toast.makeText(context, R.string.network_game_offer_draw_limit, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		mailButton = (ImageButton) findViewById(R.id.network_game_mail_button);
		mailButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Opens MessagePage for the current opponent only after onStartNewGame has
				// supplied both the name and the token.
				if (secondPlayerToken != null && secondPlayerName != null) {
					final Bundle data = new Bundle();
					data.putString(MessagePage.TOKEN_EXTRA, secondPlayerToken);
					data.putString(MessagePage.NAME_EXTRA, secondPlayerName);
					data.putBoolean(MessagePage.ONLINE_EXTRA, true);

					animateTo(MessagePage.class, PageContainer.Direction.RIGHT, data);
				}
			}
		});

		name2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				showSecondPlayerStats();
			}
		});

		// The opponent's score is made clickable so that it opens the same statistics as tapping
		// the name.
		droidScore.setClickable(true);
		droidScore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				showSecondPlayerStats();
			}
		});
	}

	private void showSecondPlayerStats() {
		if (opponentInfo == null) {
			Toast.makeText(context, R.string.network_in_game_no_statistics, Toast.LENGTH_SHORT).show();
		} else {
			showDialog(IN_GAME_USER_INFO);
		}
	}

	@Override
	public void onBackPressed() {
		showDialog(RETURN_FROM_NETWORK_GAME);
	}

	/**
	 * Clearing turn makes every turn-guarded handler ignore input until the next setTurn;
	 * forceStopTimer is required because stopTimer is a no-op here.
	 */
	public void resetGame() {
		turn = null;
		forceStopTimer();
	}

	@Override
	public String getSecondPlayerName() {
		// Falls back to the device name from Settings when no opponent name is known, and caches
		// it in secondPlayerName.
		if (secondPlayerName == null) {
			secondPlayerName = Settings.getInstance(context).getDeviceName();
		}
		return secondPlayerName;
	}

	@Override
	protected void onReturnToMenu() {
		showDialog(RETURN_TO_MENU);
	}

	@Override
	protected void onWantToSkipMove() {
		// A skip is passed on only on the player's own turn and only when no word is awaiting the
		// server's verdict.
		if (turn == Turn.FIRST_PLAYER && !waitingForDecision) {
			super.onWantToSkipMove();
		}
	}

	@Override
	protected int getTimeout() {
		return timeout;
	}

	@Override
	protected void onWordConfirmed(final String word) {
		// Words already played are rejected locally without a server round trip; any other word
		// goes to makeMove.
		if (isAlreadyUsed(word)) {
			Toast.makeText(getContext(), R.string.already_used, Toast.LENGTH_SHORT).show();
			cellsView.reject();
		} else {
			makeMove(word);
		}
	}

	@Override
	protected void makeMove(final String word) {
		// The move is sent only when the placed letter, its coordinates and a non-empty selection
		// all exist; otherwise nothing happens and the board stays enabled.
		final Character letter = cellsView.getUserLetter();
		if (letter != null) {
			final Point point = cellsView.getUserLetterCoords();
			if (point != null) {
				final List<Point> selected = cellsView.getSelected();
				if (selected != null && !selected.isEmpty()) {
					final GameMessageProtos.TransportMessage.MoveInfo.Builder builder = GameMessageProtos.TransportMessage.MoveInfo.newBuilder().setWord(word).setLetter(letter.toString()).setX(point.x).setY(point.y);

					// Word cells are sent as two parallel lists in selection order; for example,
					// the selection (1,2),(1,3) gives wordX [1,1] and wordY [2,3].
					for (int i = 0; i < selected.size(); i++) {
						final Point coordinate = selected.get(i);
						builder.addWordX(coordinate.x);
						builder.addWordY(coordinate.y);
					}

					final GameMessageProtos.TransportMessage.MoveInfo moveInfo = builder.build();
					// The board is disabled without fading and the waiting indicator is shown
					// until the verdict arrives; enteredWord keeps the word for that verdict.
					setWaiting(true);
					enteredWord = word;

					animator.getNetworkPageController().makeMove(moveInfo);

					setCellsEnabled(false, false);

					waitingForDecision = true;
				}
			}

		}
	}

	/**
	 * Server verdict that the word is refused. It shows the word in a toast near the top of the
	 * screen, then either gives up the turn, if the timer ran out during the wait, or re-enables
	 * the board with the selection cleared so the player can try another word.
	 */
	void onWordRejected() {
		waitingForDecision = false;

		if (enteredWord != null) {
			final String message = getContext().getString(R.string.multiplayer_word_not_found, enteredWord);
			final Toast toast = Toast.makeText(getContext().getApplicationContext(), message, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP, 0, 10);
			toast.show();

			enteredWord = null;
		}

		if (timedOut) {
			timedOut = false;
			giveUpTurnOnTimeout();
		} else {
			setCellsEnabled(true, false);
			cellsView.clearSelection();
			setWaiting(false);
		}
	}

	/**
	 * Server verdict that the word is accepted. It confirms the placed letter, hands the turn to
	 * the opponent with a fresh timer and adds the word's length to the player's score, so a
	 * five-letter word adds 5. The game finishes when no empty cell is left. A stale timedOut flag
	 * is dropped because the turn passes anyway.
	 */
	void onWordAccepted() {
		waitingForDecision = false;

		if (timedOut) {
			timedOut = false;
		}

		if (enteredWord != null) {
			setTurn(Turn.SECOND_PLAYER);

			cellsView.confirm();
			ownWords.add(enteredWord);
			ownScore += enteredWord.length();
			updateScore();

			enteredWord = null;

			if (!isAnyEmptyCell()) {
				onGameFinished();
			}
		}
	}

	@Override
	protected void setTurn(final Turn turn) {
		// The one-argument form always restarts the timer; handleGameStatus uses the two-argument
		// form so that it can keep the server's elapsed time.
		setTurn(turn, true);
	}

	/**
	 * Sets the turn to one of the players
	 *
	 * @param turn
	 *            player
	 * @param restartTimer
	 *            whether turn timer must be restarted
	 */
	protected void setTurn(final Turn turn, final boolean restartTimer) {
		super.setTurn(turn);

		// The player's own turn enables the board without fade and hides the waiting indicator;
		// the opponent's turn disables the board with fade and shows the indicator.
		switch (turn) {
			case FIRST_PLAYER:
				setCellsEnabled(true);
				setWaiting(false);
				break;
			case SECOND_PLAYER:
				setCellsEnabled(false);
				setWaiting(true);
				break;
		}

		// forceStopTimer must come before resetTimer because the overridden stopTimer does
		// nothing.
		if (restartTimer) {
			forceStopTimer();
			resetTimer();
		}
	}

	/**
	 * Showing the indicator clears the info text and fades it in; hiding it takes effect
	 * immediately.
	 */
	private void setWaiting(final boolean value) {
		if (value) {
			info.setText("");
			waiting.setVisibility(View.VISIBLE);
			waiting.startAnimation(fadeIn);
		} else {
			waiting.setVisibility(View.INVISIBLE);
		}

	}

	private void setCellsEnabled(final boolean value) {
		setCellsEnabled(value, true);
	}

	/**
	 * When fade is false the board keeps its active look while disabled; makeMove uses this while
	 * a sent word awaits its verdict.
	 */
	private void setCellsEnabled(final boolean value, final boolean fade) {
		cellsView.setEnabled(value);
		if (fade) {
			cellsView.setFade(!value);
		}
	}

	@Override
	public void onPrepare(final Class<? extends Page> clazz, final Bundle data) {
		super.onPrepare(data);
		// Opening the message page stops the mail button's incoming-message animation.
		if (clazz == MessagePage.class) {
			mailButton.clearAnimation();
		}
	}

	/**
	 * Timer keeps running; use forceStopTimer to stop it
	 */
	@Override
	protected void stopTimer() {
	}

	/**
	 * Network game is not saved locally
	 */
	@Override
	protected void saveGame() {
	}

	/**
	 * Call this method to really stop timer
	 */
	public void forceStopTimer() {
		// Calls the base class's stop directly, bypassing this class's empty stopTimer override.
		super.stopTimer();
	}

	/**
	 * Timer should not be started when page appears on screen
	 */
	@Override
	public void onShow() {
	}

	/**
	 * In multiplayer game there is no pause
	 */
	@Override
	public void onWindowFocusChanged(final boolean hasWindowFocus) {
	}

	@Override
	protected void skipTurn() {
		// A null move is what this page sends for a passed turn; onOpponentMove likewise treats a
		// null info as the opponent passing.
		if (turn == Turn.FIRST_PLAYER) {
			cellsView.reject();
			animator.getNetworkPageController().makeMove(null);

			setTurn(Turn.SECOND_PLAYER);
		}
	}

	@Override
	protected int getDialogBase() {
		return 500;
	}

	/**
	 * Applies the opponent's move. The turn comes back with a fresh timer; a non-null info adds
	 * the word to the opponent's list and its length to aiScore, places the letter and highlights
	 * the word's cells. A move that arrives during the player's own turn is only logged.
	 */
	void onOpponentMove(final GameMessageProtos.TransportMessage.MoveInfo info) {
		if (turn == Turn.FIRST_PLAYER) {
			Log.d(TAG, "opponent move received while own move is in progress");
		} else {
			Log.d(TAG, "opponent move received");
			setTurn(Turn.FIRST_PLAYER);

			if (info != null) {
				SoundManager.getInstance(context).startWriting();

				final String word = info.getWord();

				aiWords.add(word);
				aiWord = word;
				aiScore += aiWord.length();
				// Both setLetterOnField and highlight take the y values first.
				cellsView.setLetterOnField(info.getY(), info.getX(), info.getLetter());
				cellsView.highlight(info.getWordYList(), info.getWordXList());
			}
		}
	}

	@Override
	protected void onTimeout() {
		Log.d(TAG, "onTimeout, turn - " + turn);
		// On the player's own turn with no pending verdict the turn is given up at once; with a
		// verdict pending, the give-up is deferred through timedOut to onWordRejected. On the
		// opponent's turn the flag is simply cleared.
		if (turn == Turn.FIRST_PLAYER) {
			if (!waitingForDecision) {
				giveUpTurnOnTimeout();
				timedOut = false;
			} else {
				// here server should give us decision
				timedOut = true;
				Log.d(TAG, "turn wasn't skipped, waiting for decision from server");
			}
		} else {
			timedOut = false;
		}
	}

	/**
	 * If another page is showing, this page is brought back before the turn is given up: after a
	 * running transition it is queued unless that transition already leads here, and otherwise it
	 * is started at once. The selection is then rejected, a null move is sent, a timeout toast is
	 * shown and the turn passes.
	 */
	private void giveUpTurnOnTimeout() {
		if (animator.isInTransition()) {
			Log.d(TAG, "giveUpTurnOnTimeout: animation in transition");
			final Page next = animator.getNext();
			if (!(next instanceof NetworkGamePage)) {
				Log.d(TAG, "animated transition is runnung but next page is not NetworkGamePage");
				animator.pendingAnimateTo(NetworkGamePage.class, PageContainer.Direction.LEFT);
			}
		} else {
			final Page current = animator.getCurrent();
			if (!(current instanceof NetworkGamePage)) {
				animator.animateTo(NetworkGamePage.class, PageContainer.Direction.LEFT);
				Log.d(TAG, "no animated transition now but current page is not NetworkGamePage");
			}
		}

		cellsView.reject();
		animator.getNetworkPageController().makeMove(null);

		Toast.makeText(context, R.string.timeout, Toast.LENGTH_SHORT).show();

		setTurn(Turn.SECOND_PLAYER);
	}

	@Override
	public Dialog onCreateDialog(final int which) {
		final Dialog dialog;

		switch (which) {
			case NETWORK_GAME_FINISHED:
				final InfoDialog gameOverInfo = new InfoDialog(context);
				gameOverInfo.setIconVisible(false);
				gameOverInfo.setPositiveButton(R.string.ok, new OnClickListener() {

					@Override
					public void onClick(final View v) {
						dismissDialog(NETWORK_GAME_FINISHED);
					}
				});

				dialog = gameOverInfo;

				break;

			case RETURN_TO_MENU:
				final InfoDialog returnToMenu = new InfoDialog(context);
				returnToMenu.setIconVisible(false);
				returnToMenu.setTitle(R.string.network_return_to_menu_title);
				returnToMenu.setMessage(R.string.network_return_to_menu_message);
				returnToMenu.setPositiveButton(R.string.yes, new OnClickListener() {
					@Override
					public void onClick(final View v) {
						dismissDialog(RETURN_TO_MENU);
						// The menu path calls stopGameAndExit, while the back-button dialog below
						// calls quitGame.
						animator.getNetworkPageController().stopGameAndExit();
					}
				});

				returnToMenu.setNegativeButton(R.string.no, new OnClickListener() {
					@Override
					public void onClick(final View v) {
						dismissDialog(RETURN_TO_MENU);
					}
				});

				dialog = returnToMenu;

				break;

			case RETURN_FROM_NETWORK_GAME:
				final InfoDialog returnFromNetwork = new InfoDialog(context);
				returnFromNetwork.setTitle(R.string.network_return_to_menu_title);
				returnFromNetwork.setMessage(R.string.network_return_to_menu_message);
				returnFromNetwork.setIconVisible(false);
				returnFromNetwork.setPositiveButton(R.string.yes, new OnClickListener() {
					@Override
					public void onClick(final View v) {
						// The draw-wait dialog may not be showing, so any exception from
						// dismissing it is ignored.
						try {
							dismissDialog(OFFER_DRAW_GAME_WAIT);
						} catch (final Exception e) {
						}
						dismissDialog(RETURN_FROM_NETWORK_GAME);
						animator.getNetworkPageController().quitGame();
					}
				});

				returnFromNetwork.setNegativeButton(R.string.no, new OnClickListener() {
					@Override
					public void onClick(final View v) {
						dismissDialog(RETURN_FROM_NETWORK_GAME);
					}
				});

				dialog = returnFromNetwork;

				break;

			case OFFER_DRAW_GAME:
				final InfoDialog offerDrawGame = new InfoDialog(context);
				offerDrawGame.setIconVisible(false);
				offerDrawGame.setTitle(R.string.draw_title);
				offerDrawGame.setMessage(R.string.network_game_offer_draw);
				offerDrawGame.setPositiveButton(R.string.yes, new OnClickListener() {
					@Override
					public void onClick(final View v) {
						dismissDialog(OFFER_DRAW_GAME);
						animator.getNetworkPageController().offerDrawGame();
						// The counter drops only after the offer has actually been sent.
						drawGameOffers--;
					}
				});

				offerDrawGame.setNegativeButton(R.string.no, new OnClickListener() {
					@Override
					public void onClick(final View v) {
						dismissDialog(OFFER_DRAW_GAME);
					}
				});

				dialog = offerDrawGame;

				break;
			case OFFER_DRAW_GAME_WAIT:
				final ProgressDialog waitDialog = new ProgressDialog(context);
				waitDialog.setTitle(R.string.waiting_opponent_title);
				waitDialog.setMessage(context.getString(R.string.network_game_draw_waiting));
				// Cancelable so the player can stop waiting; onDrawGameAccepted and
				// onDrawGameDeclined dismiss it otherwise.
				waitDialog.setCancelable(true);
				dialog = waitDialog;
				break;
			case INCOMING_DRAW_GAME_OFFER:
				final InfoDialog receiveDrawOffer = new InfoDialog(context);
				receiveDrawOffer.setIconVisible(false);
				// Not cancelable, so the player has to answer the incoming offer with yes or no.
				receiveDrawOffer.setCancelable(false);
				receiveDrawOffer.setTitle(R.string.draw_title);
				receiveDrawOffer.setMessage(R.string.network_game_draw_incoming_offer);
				receiveDrawOffer.setPositiveButton(R.string.yes, new OnClickListener() {
					@SuppressWarnings("deprecation")
					@Override
					public void onClick(final View v) {
						dismissDialog(INCOMING_DRAW_GAME_OFFER);
						// Set before onGameFinished so that the result dialog shows the
						// agreed-draw text.
						drawGameAccepted = true;
						animator.getNetworkPageController().acceptDrawGameOffer();
						onGameFinished();
					}
				});

				receiveDrawOffer.setNegativeButton(R.string.no, new OnClickListener() {
					@SuppressWarnings("deprecation")
					@Override
					public void onClick(final View v) {
						dismissDialog(INCOMING_DRAW_GAME_OFFER);
						animator.getNetworkPageController().declineDrawGameOffer();
					}
				});

				dialog = receiveDrawOffer;
				break;
			case IN_GAME_USER_INFO:
				final InfoDialog opponentInfoDialog = new InfoDialog(getActivity());
				dialog = opponentInfoDialog;
				opponentInfoDialog.setTitle(context.getString(R.string.network_best_user_info_title));
				opponentInfoDialog.setPositiveButton(R.string.ok, new OnClickListener() {
					@Override
					public void onClick(final View view) {
						dismissDialog(IN_GAME_USER_INFO);
					}
				});

				break;
			default:
				dialog = super.onCreateDialog(which);
				break;
		}

		return dialog;
	}

	@Override
	public void onPrepareDialog(final int which, final Dialog dialog) {
		super.onPrepareDialog(which, dialog);
		switch (which) {
			case NETWORK_GAME_FINISHED:
				final InfoDialog info = (InfoDialog) dialog;
				// An automatic result takes priority over everything else and is cleared after
				// use; otherwise an accepted draw comes next, and then the score comparison
				// decides, so ownScore 12 against aiScore 9 gives the win title.
				if (autoResult != null) {
					switch (autoResult) {
						case LOSE:
							info.setTitle(R.string.lose_title);
							info.setMessage(autoResultMessage == null ? context.getString(R.string.network_lose_message, ownScore) : autoResultMessage);
							break;
						case WIN:
							info.setTitle(R.string.win_title);

							String message;
							if (autoResultMessage == null) {
								message = context.getString(R.string.network_win_message, ownScore);
							} else {
								message = autoResultMessage;
							}
							info.setMessage(message);
							break;
					}

					autoResult = null;
				} else {
					if (drawGameAccepted) {
						drawGameAccepted = false;
						info.setTitle(R.string.draw_title);
						info.setMessage(context.getString(R.string.network_draw_accepted, ownScore));
					} else if (aiScore > ownScore) {
						info.setTitle(R.string.lose_title);
						info.setMessage(context.getString(R.string.network_lose_message, ownScore));
					} else if (aiScore < ownScore) {
						info.setTitle(R.string.win_title);
						info.setMessage(context.getString(R.string.network_win_message, ownScore));
					} else {
						info.setTitle(R.string.draw_title);
						info.setMessage(context.getString(R.string.network_draw_message, ownScore));
					}
				}
				break;
			case OFFER_DRAW_GAME:
				final InfoDialog offerDraw = (InfoDialog) dialog;
				// The message is filled in with the number of draw offers still left.
				offerDraw.setMessage(context.getString(R.string.network_game_offer_draw, drawGameOffers));
				break;
			case IN_GAME_USER_INFO:
				// Stats default to zero and the token to null when opponentInfo is missing; the
				// name passed to setUserInfo is always empty.
				String name = "";
				String token = null;
				int wins = 0;
				int losses = 0;
				int elo = 0;
				int score = 0;

				if (opponentInfo != null) {
					wins = opponentInfo.getWins();
					losses = opponentInfo.getLoses();
					elo = opponentInfo.getElo();
					score = opponentInfo.getScore();
					token = opponentInfo.getToken();
				}

				final InfoDialog infoDialog = (InfoDialog) dialog;

				final String msg = context.getString(R.string.network_best_user_info, secondPlayerName, elo, wins, losses, score);
				infoDialog.setMessage(msg);
				infoDialog.setUserInfo(name, token);

				break;
		}
	}

	@Override
	protected void onGameFinished() {
		// resetGame comes first so that no input or timeout acts on the finished game; the
		// controller is told next, the result dialog is then prepared from the current scores and
		// flags, and finally the page returns to the lobby.
		resetGame();
		animator.getNetworkPageController().gameFinished();
		showDialog(NETWORK_GAME_FINISHED);
		animateTo(NetworkLobbyPage.class, PageContainer.Direction.LEFT);
	}

	public void onDrawGameOffer() {
		showDialog(INCOMING_DRAW_GAME_OFFER);
	}

	/**
	 * Called when the opponent accepts this player's offer; the flag makes the result dialog show
	 * a draw.
	 */
	public void onDrawGameAccepted() {
		try {
			dismissDialog(OFFER_DRAW_GAME_WAIT);
		} catch (final Exception ignore) {
		}

		drawGameAccepted = true;

		onGameFinished();
	}

	public void onDrawGameDeclined() {
		try {
			dismissDialog(OFFER_DRAW_GAME_WAIT);
		} catch (final Exception ignore) {
		}
		Toast.makeText(context, R.string.network_game_offer_draw_refused, Toast.LENGTH_SHORT).show();
	}

	public void notifyAboutMessage() {
		mailButton.startAnimation(incomingMessageAnimation);
	}

	/**
	 * A null message makes the result dialog use the default text with the player's own score;
	 * autoWin below works the same way.
	 */
	public void autoLose(final String message) {
		autoResultMessage = message;
		autoResult = AutoResult.LOSE;

		onGameFinished();
	}

	public void autoWin(final String message) {
		autoResultMessage = message;
		autoResult = AutoResult.WIN;

		onGameFinished();
	}

	/**
	 * Replaces local state with the server snapshot: the timeout, the turn without a timer
	 * restart, the remaining time, the scores, both word lists and every letter on the board.
	 */
	public void handleGameStatus(final GameMessageProtos.TransportMessage.StatusMessage statusMessage) {
		Log.d(TAG, "handleGameStatus");

		timeout = statusMessage.getTimeout();
		setTurn(statusMessage.getMyTurn() ? Turn.FIRST_PLAYER : Turn.SECOND_PLAYER, false);

		// Remaining time is the timeout minus the elapsed time, so a timeout of 60 with 15 elapsed
		// leaves 45.
		time = getTimeout() - statusMessage.getEllapsed();

		startTimer();

		ownScore = statusMessage.getFirstScore();
		aiScore = statusMessage.getSecondScore();
		updateScore();

		// update words sets
		ownWords.clear();
		ownWords.addAll(statusMessage.getFirstUserWordsList());

		aiWords.clear();
		aiWords.addAll(statusMessage.getSecondUserWordsList());

		// update field
		cellsView.setFieldSize(statusMessage.getLinesList().size());

		final List<GameMessageProtos.TransportMessage.Line> lines = statusMessage.getLinesList();
		for (int x = 0; x < lines.size(); x++) {
			final GameMessageProtos.TransportMessage.Line line = lines.get(x);

			for (int y = 0; y < line.getLettersCount(); y++) {
				final String letter = line.getLetters(y);
				cellsView.setLetterOnField(x, y, letter);
			}
		}
	}

	@SuppressLint("NewApi")
	public void onStartNewGame(final Bundle data) {
		Log.d(TAG, "onStartNewGame");

		// clear the board and the input
		reset();
		sb.setLength(0);
		info.setText("");

		// Per-game flags and the offer counter are reset so that state from a previous game does
		// not carry over.
		waitingForDecision = false;
		timedOut = false;
		drawGameOffers = MAX_DRAW_GAME_OFFERS;

		final String word = data.getString("extra_start_word");
		startWord = word;
		cellsView.setStartWord(word);

		timeout = data.getInt(EXTRA_TIMEOUT, -1);

		secondPlayerName = data.getString(EXTRA_SECOND_PLAYER_NAME);

		// The turn defaults to the player's own when the extra is missing, and the timer is
		// restarted.
		setTurn(data.getBoolean(EXTRA_FIRST_TURN, true) ? Turn.FIRST_PLAYER : Turn.SECOND_PLAYER, true);

		secondPlayerToken = data.getString(EXTRA_SECOND_PLAYER_TOKEN);

		opponentInfo = null;
		// Captures this game's token so that the background result can be compared with whoever
		// the opponent is when the fetch ends.
		final String destToken = secondPlayerToken;

		@SuppressWarnings("deprecation")
		final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(final Void... params) {
				final UserInfo info = HttpUtil.getUserInfo(destToken);
				// A later game's opponent keeps its own statistics.
				if (TextUtils.equals(destToken, secondPlayerToken)) {
					opponentInfo = info;
				}
				return null;
			}
		};
		// executeOnExecutor exists only from Honeycomb on; there the thread pool is chosen
		// explicitly so that the fetch does not wait on the default serial executor.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			task.execute();
		} else {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

}
