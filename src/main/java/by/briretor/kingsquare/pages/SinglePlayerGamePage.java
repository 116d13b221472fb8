/*
 * Runs a single-player game against the device. makeMove scores the player's confirmed word, then
 * SolveTask saves the game, gives the turn to the device and asks the processor for a move off the
 * UI thread. The device's move is kept in the result field, and its letter is placed and its word
 * highlighted. The highlight callbacks then reveal the word and the score letter by letter and
 * hand the turn back. skipTurn and the blacklist path run the same task with no word. A full
 * field, or a failed search after a skip, ends the game through dialogs whose ids are offset by
 * getDialogBase.
 */
package by.briretor.kingsquare.pages;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Toast;

import by.briretor.kingsquare.Log;
import by.briretor.kingsquare.R;
import by.briretor.kingsquare.dialogs.InfoDialog;
import by.briretor.kingsquare.processor.BlackListManager;
import by.briretor.kingsquare.records.RecordsManager;
import by.briretor.kingsquare.settings.Settings;
import by.briretor.kingsquare.sound.SoundManager;
import by.briretor.kingsquare.util.PluralFormatter;
import by.briretor.kingsquare.view.field.GameFieldView;

public class SinglePlayerGamePage extends GamePage {

	private static final String TAG = SinglePlayerGamePage.class.getSimpleName();

	/**
	 * The device's last word while it is being revealed; the highlight callbacks read it to show
	 * the prefix and the running score.
	 */
	protected String aiWord;

	/**
	 * Longest word the device may play, taken from the AI level in onPrepare and passed to
	 * processor.solve.
	 */
	private int maxLength;
	/**
	 * True when the current search started from skipTurn and not after a player's word; it decides
	 * whether an empty search ends the game or only shows a toast.
	 */
	private boolean skippedTurn = false;
	/**
	 * The device's last move, or null. The show-word and blacklist dialogs and addToBlackList read
	 * it.
	 */
	private by.briretor.kingsquare.processor.Result result;

	private View btnAccept, btnCancel;

	public SinglePlayerGamePage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onShow() {
		super.onShow();

		// show help dialog on application first start
		if (!Settings.getInstance(context).isHelpShowed()) {
			showDialog(TUTORIAL_DIALOG);
		}
	}

	@Override
	public void onInflated() {
		super.onInflated();

		btnAccept = findViewById(R.id.game_accept_btn);
		btnAccept.setVisibility(View.VISIBLE);
		btnAccept.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				onAcceptPressed();
			}
		});
		btnCancel = findViewById(R.id.game_cancel_btn);
		btnCancel.setVisibility(View.VISIBLE);
		btnCancel.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				onCancelPressed();
			}
		});

		// The device's word is highlighted one cell at a time, and these callbacks follow that
		// animation.
		cellsView.setOnHighlightListener(new GameFieldView.HighlightAnimationListener() {

			@Override
			public void onLetterHighlighted(int id) {
				if (aiWord != null) {
					// id is the index of the newly highlighted letter, so the text shows the
					// word's first id + 1 letters.
					String text = aiWord.subSequence(0, id + 1).toString();
					info.setText(text);

					// update score
					updateScore(ownScore, aiScore - aiWord.length() + id + 1);

					// if all letters are highlighted
					if (id == aiWord.length() - 1) {
						// The turn goes back to the player only after the last letter is shown, so
						// the accept and cancel buttons stay inert during the animation.
						setTurn(Turn.FIRST_PLAYER);
						// we no need writing sound at the moment
						SoundManager.getInstance(context).stopWriting();

						// display count-down if needed
						if (isAnyEmptyCell()) {
							showTimer();
							resetTimer();
						}
					}
				}
			}

			@Override
			public void onLetterHighlightCompleted() {
				// if field was completely filled
				if (!isAnyEmptyCell()) {
					onGameFinished();
				}
				// Clears sb, the typed-word buffer that confirmInput reads, so the next input
				// starts empty.
				sb.setLength(0);
			}

		});

		// Tapping the info text works like accept, but it does not check whose turn it is.
		info.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				confirmInput();					
			}
		});
	}
	
	/**
	 * With a word entered, it is confirmed. With nothing entered but a device move on record, the
	 * show-word dialog for that move opens instead.
	 */
	private void confirmInput() {
		if (isWordEntered()) {
			onWordConfirmed(sb.toString());
		} else if (result != null) {
			showDialog(SHOW_WORD_DIALOG + getDialogBase());
		}
	}

	@Override
	protected void makeMove(String word) {
		// A null word does nothing: the score, the turn and the field are left as they are.
		if (word != null) {
			cellsView.confirm();

			ownWords.add(word);

			// update score
			ownScore += word.length();
			updateScore();
			// Clearing the flag means that if the device then finds nothing, it only shows a toast
			// and the player moves again.
			skippedTurn = false;

			// if field is not filled
			if (isAnyEmptyCell()) {
				// run task for computer solution
				new SolveTask().execute(word);
			} else {
				onGameFinished();
			}
		}
	}

	/**
	 * The saved game is deleted even when the page is already destroyed; only the dialog and the
	 * score saving depend on isDestroyed.
	 */
	protected void onGameFinished() {
		gameManager.deleteGame(context);
		if (!isDestroyed) {
			try {
				showDialog(GAME_FINISHED_DIALOG + getDialogBase());				
			} catch (Exception e) {
				// ignore failures showing the dialog
			}
			// task for saving score in database
			new SaveScoreTask().execute(ownScore);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Runs after the superclass teardown.
		cellsView.reject();
	}

	@Override
	public void onPrepare(Bundle bundle) {
		super.onPrepare(bundle);

		// get maximum length of used word in game
		Settings.AILevel level = Settings.getInstance(context).getAILevel();
		// Read on every prepare, so a changed AI level takes effect from the next game shown.
		maxLength = level.getMaxLength();
	}

	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Dialog ids 104, 103, 98 and 55 are offset by getDialogBase().
		// Titles and texts are set here because a created dialog is reused.
		if (GAME_FINISHED_DIALOG + getDialogBase() == id) {
			AlertDialog alert = (AlertDialog) dialog;
			// The outcome comes from comparing the two scores; each message is formatted with the
			// player's score.
			if (aiScore > ownScore) {
				alert.setTitle(R.string.lose_title);
				alert.setMessage(context.getString(R.string.lose_message, ownScore));				
			} else if (aiScore < ownScore) {
				alert.setTitle(R.string.win_title);
				alert.setMessage(context.getString(R.string.win_message, ownScore));				
			} else {
				alert.setTitle(R.string.draw_title);
				alert.setMessage(context.getString(R.string.draw_message, ownScore));				
			}
		} else if (NOTHING_FOUND_DIALOG + getDialogBase() == id) {
			AlertDialog alert = (AlertDialog) dialog;
			// A tie counts as a win here, unlike the game-finished dialog, which has a separate
			// draw text.
			if (aiScore > ownScore) {
				alert.setMessage(context.getString(R.string.nothing_found_lose_message, ownScore));				
			} else {
				alert.setMessage(context.getString(R.string.nothing_found_win_message, ownScore));				
			}
		} else if (ADD_TO_BLACK_LIST_DIALOG + getDialogBase() == id) {
			String word;
			if (result != null) {
				word = result.getWord();
			} else {
				// With no device move on record, the dialogs show an empty word and a score of
				// zero.
				word = "";
			}
			((AlertDialog)dialog).setMessage(context.getString(R.string.add_to_black_list_message, word));
		} else if (SHOW_WORD_DIALOG + getDialogBase() == id) {
			String word;
			if (result != null) {
				word = result.getWord();
			} else {
				word = "";
			}
			int len;
			if (word != null) {
				len = word.length();
			} else {
				len = 0;
			}
			// PluralFormatter picks the plural form for len from R.array.records_score, so the
			// suffix agrees with the number of points.
			String wordScore = PluralFormatter.format(context, R.array.records_score, len);
			((InfoDialog)dialog).setMessage(word + " (" + wordScore + ")");
			
			View btn = ((InfoDialog)dialog).getNegativeButton();
			// The find-meaning button is hidden when isSearchAvailable is false.
			btn.setVisibility(isSearchAvailable() ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		if (NOTHING_FOUND_DIALOG + getDialogBase() == id) {
			// The title and message given here are only initial values; onPrepareDialog replaces
			// the message each time before it is shown.
			dialog = new AlertDialog.Builder(context)
									.setTitle(R.string.nothing_found_title)
									.setMessage(R.string.nothing_found_win_message)
									.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// Yes starts a new game; no only closes the dialog and
											// leaves the finished board in view.
											startNewGame();
										}
									})
									.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dismissDialog(NOTHING_FOUND_DIALOG + getDialogBase());
										}
									})
									.create();
		} else if (GAME_FINISHED_DIALOG + getDialogBase() == id) {
			dialog = new AlertDialog.Builder(context)
									.setTitle(R.string.win_title)
									.setMessage(R.string.win_message)
									.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											startNewGame();
										}
									})
									.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// No leaves the page through onBackPressed.
											onBackPressed();
										}
									})
									.create();
		} else if (ADD_TO_BLACK_LIST_DIALOG + getDialogBase() == id) {
			dialog = new AlertDialog.Builder(context)
									.setTitle(R.string.add_to_black_list_title)
									.setMessage(R.string.add_to_black_list_message)
									.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// The dialog is dismissed after addToBlackList, which
											// has already started the device's next search.
											addToBlackList();
											dismissDialog(ADD_TO_BLACK_LIST_DIALOG + getDialogBase());
										}
									})
									.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dismissDialog(ADD_TO_BLACK_LIST_DIALOG + getDialogBase());
										}
									})
									.create();		
		} else if (SHOW_WORD_DIALOG + getDialogBase() == id) {
			InfoDialog d = new InfoDialog(context);
			d.setIconVisible(false);
			
			d.setPositiveButton(R.string.ok, new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					dismissDialog(SHOW_WORD_DIALOG + getDialogBase());
				}
			});
			d.setNeutralButton(R.string.word_remove, new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					dismissDialog(SHOW_WORD_DIALOG + getDialogBase());
					// Word removal first closes the show-word dialog, then asks for confirmation
					// in the blacklist dialog.
					showDialog(ADD_TO_BLACK_LIST_DIALOG + getDialogBase());
				}
			});
			d.setMessage("");
			d.setTitle(R.string.used_word_dialog_title);
			d.setNegativeButton(R.string.dialog_word_find_meaning, new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					// Nothing happens, and the dialog stays open, when there is no device word to
					// look up.
					if (result != null && result.getWord() != null) {
						startSearch(result.getWord());
						dismissDialog(SHOW_WORD_DIALOG + getDialogBase());
					}
				}
			});
			
			d.getNegativeButton().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			
			dialog = d;
		} else {
			// Ids that this page does not handle are created by the superclass.
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Blacklists the device's last word for the loaded dictionary language, takes its points back
	 * and the word from the device's words,
	 * clears the letter it placed and lets the device move again. The cleared cell guarantees
	 * skipTurn finds an empty cell and starts a new search.
	 */
	private void addToBlackList() {
		if (result != null) {
			BlackListManager manager = BlackListManager.getInstance(context);
			Settings.Language language = processor.getLoadedDictionaryLanguage();
			manager.insert(language, result.getWord());
			
			// The points and the list entry are removed before skipTurn, so the next search and
			// score start from the state without the blacklisted word.
			aiScore -= result.getWord().length();
			aiWords.remove(result.getWord());
			
			cellsView.setLetterOnField(result.getX(), result.getY(), (Character) null);
			
			skipTurn();
		}
	}

	@Override
	protected boolean isSingleGame() {
		return true;
	}

	@Override
	protected int getDialogBase() {
		// Added to every dialog id on this page so that they fall in their own range.
		return 200;
	}
	
	@Override
	protected void skipTurn() {
		// With no empty cell left the device cannot move, so the game ends at once.
		if (isAnyEmptyCell()) {
			cellsView.reject();
			skippedTurn = true;
			// No word is passed, so doInBackground calls solve with a null word.
			new SolveTask().execute();
		} else {
			onGameFinished();
		}
	}
	
	@Override
	protected Turn getTurn() {
		// Always reports FIRST_PLAYER, whatever the turn field holds.
		return Turn.FIRST_PLAYER;
	}
	
	protected void onCancelPressed() {
		// Ignored while the device is moving.
		if (turn == Turn.FIRST_PLAYER) {
			cellsView.clearSelection();
		}
	}
	
	protected void onAcceptPressed() {
		if (turn == Turn.FIRST_PLAYER) {
			confirmInput();
		}
	}
	
	@Override
	protected void setTurn(Turn turn) {
		super.setTurn(turn);
		
		// make an animation of buttons
		if (turn == Turn.FIRST_PLAYER) {
			// The fade-in runs over 500 ms, and the buttons are made visible right after it
			// starts.
			Animation fadeIn = new AlphaAnimation(0, 1);
	        fadeIn.setDuration(500);
	        btnAccept.startAnimation(fadeIn);
	        btnCancel.startAnimation(fadeIn);
	        btnAccept.setVisibility(View.VISIBLE);
	        btnCancel.setVisibility(View.VISIBLE);
		} else {
			// The fade-out runs over 500 ms, and the buttons are marked invisible just before it
			// starts.
			btnAccept.setVisibility(View.INVISIBLE);
			btnCancel.setVisibility(View.INVISIBLE);
			Animation fadeOut = new AlphaAnimation(1, 0);
	        fadeOut.setDuration(500);
	        btnAccept.startAnimation(fadeOut);
	        btnCancel.startAnimation(fadeOut);
		}
	}
	
	@Override
	protected String getSecondPlayerName() {
		return Settings.getInstance(context).getDeviceName();
	}

	private class SolveTask extends AsyncTask<String, Void, by.briretor.kingsquare.processor.Result> {

		@Override
		protected void onPreExecute() {
			// save game
			saveGame();
			
			// Runs on the UI thread before doInBackground. The game is saved before the device
			// moves, and the player's buttons are hidden for the search.
			setTurn(Turn.SECOND_PLAYER);
		}

		@Override
		protected void onPostExecute(by.briretor.kingsquare.processor.Result result) {
			// Stored in the outer field whether or not it is null, so a failed search clears the
			// previous move for the dialogs and the blacklist.
			SinglePlayerGamePage.this.result = result;
			
			// if there is a correct word
			if (result != null) {
				// start writing sound
				SoundManager.getInstance(context).startWriting();
				
				// get result and animate cells on field 
				char letter = result.getLetter().charAt(0);
				// Only the first character of the result's letter string is placed.
				cellsView.setLetterOnField(result.getX(), result.getY(), letter);
				// Starts the highlight animation that drives onLetterHighlighted and
				// onLetterHighlightCompleted.
				cellsView.highlight(result.getWordX(), result.getWordY());
				String word = result.getWord();
				aiWords.add(word);
				aiWord = word;
				// The device's score includes the whole word from this point, before the animation
				// shows it.
				aiScore += aiWord.length();
				
				// save game
				saveGame();
			} else {
				// otherwise computer have not found any correct move
				Log.d(TAG, "nothing was found");
				// Nothing found after a skipped turn means neither side can move, so the game-over
				// dialog 103 is shown; otherwise a toast, and the player moves again.
				if (skippedTurn) {
					showDialog(NOTHING_FOUND_DIALOG + getDialogBase());
				} else {
					// display notification about nothing was found
					Toast.makeText(context, R.string.nothing_found_toast, Toast.LENGTH_SHORT).show();
					// The player gets the turn back, and skippedTurn stays false.
					setTurn(Turn.FIRST_PLAYER);
				}
			}
		}

		@Override
		protected by.briretor.kingsquare.processor.Result doInBackground(String... params) {
			by.briretor.kingsquare.processor.Result result = null;
			try {
				// The letters are read from the field on the worker thread, after onPreExecute has
				// saved the game.
				Character[][] letters = cellsView.getLetters();
				
				String word = null;
				// makeMove passes the player's word; skipTurn passes none, and then word stays
				// null.
				if (params != null && params.length > 0) {
					word = params[0];
				}
				
				// run solution
				result = processor.solve(word, letters, maxLength);
			} catch(Exception e) {
				// ignored
			} catch(Error e) {
				// ignored
			}
			
			// Any Exception or Error becomes null, which onPostExecute treats the same as finding
			// no move.
			return result;
		}
	}

	private class SaveScoreTask extends AsyncTask<Integer, Void, Void> {

		@Override
		protected Void doInBackground(Integer... params) {
			// params[0] is the ownScore value passed by onGameFinished. A failure to save is
			// dropped without any notice.
			try {
				// save score
				RecordsManager.getInstance(context).saveScore(params[0]);
			} catch(Exception e) {
				// ignored
			} catch(Error e) {
				// ignored
			}
			return null;
		}
	}

}
