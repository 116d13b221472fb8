/*
 * Runs a two-player game on one device, where the turn alternates between a first and a second
 * player. The first player's words and points go to ownWords and ownScore, and the second player's
 * go to aiWords and aiScore. After each accepted word the score is updated. When no empty cell is
 * left, the timer stops, the stored game is deleted and a result dialog opens; otherwise the timer
 * restarts and the game is saved. The result dialog is built once and gets its title and message
 * in onPrepareDialog, from the two scores.
 */
package by.briretor.kingsquare.pages;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

import by.briretor.kingsquare.R;
import by.briretor.kingsquare.settings.Settings;

public class TwoPlayersGamePage extends GamePage {

    public TwoPlayersGamePage(final Context context, final AttributeSet attrs) {
	super(context, attrs);
    }

    @Override
    protected boolean isSingleGame() {
	return false;
    }

    @Override
    protected void skipTurn() {
	// Flips the turn to the other player. A turn value other than these two is left unchanged,
	// because the switch has no default.
	switch (getTurn()) {
	case FIRST_PLAYER:
	    setTurn(Turn.SECOND_PLAYER);
	    break;
	case SECOND_PLAYER:
	    setTurn(Turn.FIRST_PLAYER);
	    break;
	}
	saveGame();
	resetTimer();
	cellsView.reject();
	cellsView.clearSelection();
    }

    @Override
    protected void makeMove(final String word) {
	// A null word does nothing: no points are added, the turn stays and the timer keeps running.
	if(word != null) {
	    cellsView.confirm();
	    switch (getTurn()) {
		case FIRST_PLAYER:
		    // A word scores one point per letter, so "house" adds 5.
		    ownScore += word.length();
		    ownWords.add(word);
		    setTurn(Turn.SECOND_PLAYER);
		    break;
		case SECOND_PLAYER:
		    aiScore += word.length();
		    aiWords.add(word);
		    setTurn(Turn.FIRST_PLAYER);
		    break;
	    }
	    updateScore();

	    // The game ends only when the board has no empty cell left. Otherwise play goes on with a
	    // fresh timer and a saved game.
	    if(!isAnyEmptyCell()) {
		// Game is over!
		stopTimer();
		// On finish the stored game is deleted instead of saved, as the else branch would do.
		gameManager.deleteGame(context);
		showDialog(GAME_FINISHED_TWO_PLAYERS_DIALOG);
	    } else {
		resetTimer();
		saveGame();
	    }
	}
    }

    @Override
    public Dialog onCreateDialog(final int id) {
	if(GAME_FINISHED_TWO_PLAYERS_DIALOG == id) {
	    // The title and message set here are replaced in onPrepareDialog, depending on who won.
	    return  new AlertDialog.Builder(context)
		    .setTitle(R.string.win_title)
		    .setMessage(R.string.win_message)
		    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
			    startNewGame();
			}
		    })
		    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
			    onBackPressed();
			}
		    }).create();
	} else
	    return super.onCreateDialog(id);
    }

    @Override
    public void onPrepareDialog(final int id, final Dialog dialog) {
	super.onPrepareDialog(id, dialog);
	if(GAME_FINISHED_TWO_PLAYERS_DIALOG == id) {
	    final AlertDialog alert = (AlertDialog)dialog;
	    // ownScore holds the first player's points and aiScore the second's. With 12 against 9 the
	    // first-player win message shows 12. On a draw both scores are equal, so passing aiScore
	    // shows the shared total.
	    if(ownScore > aiScore) {
		alert.setTitle(R.string.win_title);
		alert.setMessage(context.getString(R.string.win_first_message, ownScore));
	    } else if(ownScore < aiScore) {
		alert.setTitle(R.string.win_title);
		alert.setMessage(context.getString(R.string.win_second_message, aiScore));
	    } else {
		alert.setTitle(R.string.draw_title);
		alert.setMessage(context.getString(R.string.draw_message, aiScore));
	    }
	}
    }

    protected int getDialogBase() {
	return 300;
    }
    
	@Override
	protected String getSecondPlayerName() {
		// The second player's name is read from the settings, not fixed in code.
		Settings settings = Settings.getInstance(context);
		return settings.getPlayer2Name();
	}
    
}
