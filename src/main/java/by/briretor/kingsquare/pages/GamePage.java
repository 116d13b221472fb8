/*
 * Drives one word-game screen for the concrete game modes. The player taps an empty cell, picks a
 * letter on the alphabet page, selects letters on the field to build a word and confirms it. The
 * word is checked against used words and the word processor, then handed to the subclass's
 * makeMove, or the player is offered to add it to the dictionary. A per-turn countdown runs on a
 * Handler that ticks once a second while the page is visible and focused, and calls skipTurn when
 * it runs out. Game state (start word, both word lists, scores, turn) is restored from or saved
 * through GameManager, and crowns show whose turn it is.
 */
package by.briretor.kingsquare.pages;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import by.briretor.kingsquare.GameManager;
import by.briretor.kingsquare.Log;
import by.briretor.kingsquare.R;
import by.briretor.kingsquare.StatisticsFacade;
import by.briretor.kingsquare.dialogs.InfoDialog;
import by.briretor.kingsquare.font.FontManager;
import by.briretor.kingsquare.processor.WordProcessor;
import by.briretor.kingsquare.settings.Settings;
import by.briretor.kingsquare.view.PageContainer;
import by.briretor.kingsquare.view.field.GameFieldView;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses decide how a move, a skipped turn and the second player's name play out, and supply
 * the base for their dialog ids.
 */
public abstract class GamePage extends FindMeaningPage implements GameFieldView.SelectionListener,
        GameFieldView.OnEmptyPositionClickListener, LetterChoiceListener {

    private static final String TAG = GamePage.class.getSimpleName();

    /**
     * Bundle boolean keys read in onPrepare; EXTRA_START_WORD optionally fixes the start word of a
     * new game instead of letting the processor pick one.
     */
    public static final String START_NEW_GAME = "start_new_game";
    public static final String CONTINUE_GAME = "continue_game";
    public static final String EXTRA_START_WORD = "extra_start_word";

    protected GameFieldView cellsView;
    protected TextView info;

    protected ImageView crown1, crown2;
    protected TextView name1, name2;

    /**
     * Field position of the empty cell last tapped, kept until the alphabet page returns a letter
     * through onSetUserLetter.
     */
    private int x, y;

    protected TextView droidScore;
    protected TextView brainScore;

    /**
     * ownScore is shown in brainScore and aiScore in droidScore by updateScore.
     */
    protected int ownScore = 0;
    protected int aiScore = 0;

    /**
     * Words each side has played; together with startWord they are what isAlreadyUsed rejects, and
     * both are saved and handed to the processor on resume.
     */
    protected final List<String> ownWords = new ArrayList<String>();
    protected final List<String> aiWords = new ArrayList<String>();

    protected final WordProcessor processor = WordProcessor.getInstance();
    protected final GameManager gameManager = GameManager.getInstance();

    protected final Animation fadeIn;
    protected final Animation fadeOut;

    /**
     * Letters of the current selection in the order picked; cleared when a new cell is tapped or
     * the selection is cleared.
     */
    protected StringBuffer sb = new StringBuffer();
    /**
     * Word that failed the dictionary check, read by the word-not-found dialog's message and
     * buttons and cleared by its yes and no buttons.
     */
    private String unknownWord;

    protected TextView waiting;
    protected Turn turn;
    protected String startWord;

    /**
     * Remaining seconds of the current turn; INVALID_TIME makes the next startTimer load the full
     * timeout, any other value resumes from it.
     */
    protected int time = INVALID_TIME;
    protected TextView timerText;
    /**
     * Uptime in milliseconds at which the next tick message is due.
     */
    private long tickTime;
    private static final int DELAY = 1000; // 1 second

    protected boolean isDestroyed = false;

    public enum Turn {
        FIRST_PLAYER,
        SECOND_PLAYER;
    }

    /**
     * makeMove is reached with a word that passed the checks in onWordConfirmed or was just added
     * to the user dictionary.
     */
    protected abstract void makeMove(String word);

    protected abstract void skipTurn();

    private static final String FORMAT = "%02d:%02d";

    /**
     * Seconds left at which the timer text turns red and onTimerAlarm fires.
     */
    private static final int TIME_WARN = 5;

    /**
     * Subclasses can override this to move the red-text threshold; it is read on every display
     * update.
     */
    protected int getTimerMinimumAlarm() {
        return TIME_WARN;
    };

    private static final int INVALID_TIME = -1;

    /**
     * isTimerTicking lets a focus regain restart the timer only when it is stopped;
     * dontResumeOnFocus suppresses one such restart and is cleared by it.
     */
    private boolean isTimerTicking = false;
    private boolean dontResumeOnFocus = false;

    public GamePage(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both fade animations are loaded once and reused for every crown change in highlightTurn.
        fadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        fadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_out);
    }

    @Override
    public void onInflated() {
        droidScore = (TextView) findViewById(R.id.droid_score);
        droidScore.setTypeface(FontManager.getTypeface(context));

        brainScore = (TextView) findViewById(R.id.brain_score);
        brainScore.setTypeface(FontManager.getTypeface(context));

        cellsView = (GameFieldView) findViewById(R.id.cells_view);
        cellsView.setOnEmptyPositionClickListener(this);
        cellsView.setSelectionListener(this);

        info = (TextView) findViewById(R.id.info);
        info.setTypeface(FontManager.getTypeface(FontManager.Font.SEGOE, context));
        info.setText("");

        // Tapping the word text confirms it the same way as onConfirmed.
        OnClickListener wordClickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isWordEntered()) {
                    onWordConfirmed(sb.toString());
                }
            }
        };

        info.setOnClickListener(wordClickListener);

        timerText = (TextView) findViewById(R.id.timer);
        timerText.setTypeface(FontManager.getTypeface(context));

        ImageButton skipTurn = (ImageButton) findViewById(R.id.game_skip_btn);
        skipTurn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onWantToSkipMove();
            }
        });
        ImageButton menu = (ImageButton) findViewById(R.id.game_menu_btn);
        menu.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onReturnToMenu();
            }
        });
        ImageButton words = (ImageButton) findViewById(R.id.game_words_btn);
        words.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onShowUsedWords();
            }
        });

        crown1 = (ImageView) findViewById(R.id.crown_first);
        crown2 = (ImageView) findViewById(R.id.crown_second);
        name1 = (TextView) findViewById(R.id.first_player_name);
        name1.setTypeface(FontManager.getTypeface(context));
        name2 = (TextView) findViewById(R.id.second_player_name);
        name2.setTypeface(FontManager.getTypeface(context));

        waiting = (TextView) findViewById(R.id.wating);
        waiting.setTypeface(FontManager.getTypeface(context));

        crown1.setVisibility(View.VISIBLE);
        crown2.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onEmptyPositionClick(int x, int y) {
        sb.setLength(0);
        info.setText("");
        this.x = x;
        this.y = y;
        AlphabetPage alphabetPage = animator.getPage(AlphabetPage.class);
        alphabetPage.setLetterResultReceiver(this);
        animateTo(AlphabetPage.class, PageContainer.Direction.RIGHT);
    }

    @Override
    public void onSelection(int x, int y, char c) {
        sb.append(c);
        info.setText(sb.toString());
    }

    @Override
    public void onClear() {
        sb.setLength(0);
        info.setText("");
    }

    @Override
    public void onConfirmed() {
        if (isWordEntered()) {
            onWordConfirmed(sb.toString());
        }
    }

    protected void onShowUsedWords() {
        showUsedWords();
    }

    protected void onReturnToMenu() {
        animateTo(MenuPage.class, PageContainer.Direction.LEFT);
    }

    protected abstract boolean isSingleGame();

    protected void onWantToSkipMove() {
        askToSkipTurn();
    }

    /**
     * Shows the crown of the player whose turn it is and hides the other, touching only crowns
     * whose visibility must change, so each fade runs only on a real switch. A null turn is
     * treated as the first player's, with no animation.
     */
    private void highlightTurn(boolean animate) {
        if (turn == null) {
            turn = Turn.FIRST_PLAYER;
            // no previous turn, nothing to animate from
            animate = false;
        }
        switch (turn) {
        case FIRST_PLAYER:
            if (crown1.getVisibility() == View.INVISIBLE) {
                if (animate) {
                    crown1.startAnimation(fadeIn);
                }
                crown1.setVisibility(View.VISIBLE);
            }
            if (crown2.getVisibility() == View.VISIBLE) {
                if (animate) {
                    crown2.startAnimation(fadeOut);
                }
                crown2.setVisibility(View.INVISIBLE);
            }
            break;
        case SECOND_PLAYER:
            if (crown1.getVisibility() == View.VISIBLE) {
                if (animate) {
                    crown1.startAnimation(fadeOut);
                }
                crown1.setVisibility(View.INVISIBLE);
            }
            if (crown2.getVisibility() == View.INVISIBLE) {
                if (animate) {
                    crown2.startAnimation(fadeIn);
                }
                crown2.setVisibility(View.VISIBLE);
            }
            break;
        default:
            // do nothing - can't happen
        }
    }

    /**
     * Accepts the selection only if it uses the letter newly placed this turn and has at least two
     * letters. If a letter was placed but left out, a toast names it; if no letter was placed, the
     * result is false with no message. A one-letter selection never passes.
     */
    protected boolean isWordEntered() {
        boolean result;
        if (!cellsView.isNewLetterUsed()) {
            Character letter = cellsView.getUserLetter();
            if (letter != null) {
                String message = context.getString(R.string.game_input_error_letter_not_used,
                                                   letter.toString());
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            }
            result = false;
        } else {
            if (sb.length() <= 1) {
                result = false;
            } else {
                result = true;
            }
        }

        return result;
    }

    /**
     * Checks run in order: a repeated word is rejected on the field first, so it never reaches the
     * processor; an acceptable word goes to makeMove; anything else opens the word-not-found
     * dialog.
     */
    protected void onWordConfirmed(String word) {
        if (isAlreadyUsed(word)) {
            Toast.makeText(getContext(), R.string.already_used, Toast.LENGTH_SHORT).show();
            cellsView.reject();
        } else if (processor.isAcceptable(word)) {
            makeMove(word);
        } else {
            onWordNotFound(word);
        }
    }

    protected void onTimeout() {
        // The field is disabled so no selection lands while the turn switches; skipTurn is posted
        // to run after the current handler message returns, and the field is re-enabled after it.
        cellsView.setEnabled(false);
        Toast.makeText(context, R.string.timeout, Toast.LENGTH_SHORT).show();
        hideTimer();
        postDelayed(new Runnable() {
            @Override
            public void run() {
                skipTurn();
                cellsView.setEnabled(true);
            }
        }, 0L);
    }

    protected void hideTimer() {
        timerText.setVisibility(View.INVISIBLE);
    }

    protected void showTimer() {
        timerText.setVisibility(View.VISIBLE);
    }

    /**
     * Removes any pending tick; time keeps its value, so a later startTimer resumes where it
     * stopped.
     */
    protected void stopTimer() {
        Log.d(TAG, "stopTimer");
        handler.removeMessages(0);
        isTimerTicking = false;
    }

    protected void resetTimer() {
        Log.d(TAG, "resetTimer");
        // Dropping the remaining time makes the restart count from the full timeout.
        time = INVALID_TIME;
        startTimer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the pending tick keeps a timeout from firing on a destroyed page.
        stopTimer();
        isDestroyed = true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Only a visible page reacts: losing window focus, as to a dialog, pauses and hides the
        // timer, and regaining it resumes the remaining time unless dontResumeOnFocus suppresses
        // one resume.
        if (getVisibility() == View.VISIBLE) {
            Log.d(TAG, "hasFocus: " + hasWindowFocus + ", isTimerTicking: " + isTimerTicking);
            if (hasWindowFocus) {
                if (dontResumeOnFocus) {
                    Log.d(TAG, "dontResumeOnFocus: " + dontResumeOnFocus);
                    dontResumeOnFocus = false;
                } else {
                    if (!isTimerTicking) {
                        startTimer();
                    }
                }
            } else {
                stopTimer();
                hideTimer();
            }
        }
    }

    /**
     * Always clears a pending tick first so two tick chains never run at once. A timeout of zero
     * or less means no timer and hides it. Otherwise a negative time is replaced by the full
     * timeout, the current value is shown and the first tick is scheduled one second ahead.
     */
    protected void startTimer() {
        int timeout = getTimeout();
        Log.d(TAG, "startTimer: timeout = " + timeout);
        stopTimer();
        if (timeout > 0) {
            Log.d(TAG, "startTimer: time = " + time);
            showTimer();
            if (time < 0) {
                time = timeout;
            }
            setTime(time);
            tickTime = SystemClock.uptimeMillis() + DELAY;
            handler.sendEmptyMessageAtTime(0, tickTime);
            isTimerTicking = true;
        } else {
            hideTimer();
        }
    }

    /**
     * Empty hook, called from setTime when the remaining seconds equal the alarm threshold.
     */
    protected void onTimerAlarm() {
    }

    /**
     * Each tick takes a second off time; after 00:00 is shown one more tick passes before time
     * reaches -1 and onTimeout runs. A 3-second timeout shows 03, 02, 01, 00 and times out about
     * four seconds after start.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            time--;
            if (time >= 0) {
                // The next tick is aimed one second after the previous due time, not after now, so
                // delays don't add up: a message handled 30 ms late gives diff 30 and schedules at
                // the old tickTime plus 1000.
                long diff = SystemClock.uptimeMillis() - tickTime;
                tickTime = SystemClock.uptimeMillis() + DELAY - diff;
                sendEmptyMessageAtTime(0, tickTime);
                setTime(time);
            } else {
                Log.d(TAG, "onTimeout");
                onTimeout();
            }
        }
    };

    /**
     * Formats seconds as minutes and seconds, so 75 gives "01:15". The text is black above the
     * alarm threshold and red at or below it; onTimerAlarm is called only when the value equals
     * the threshold.
     */
    private void setTime(int time) {
        int sec = time % 60;
        int min = time / 60;
        int color;
        if (time == getTimerMinimumAlarm()) {
            // one-time event
            color = Color.RED;
            onTimerAlarm();
        } else if (time < getTimerMinimumAlarm()) {
            color = Color.RED;
        } else {
            color = Color.BLACK;
        }
        String s = String.format(FORMAT, min, sec);
        timerText.setText(s);
        timerText.setTextColor(color);
    }

    @Override
    public void animateTo(Class<? extends Page> clazz, PageContainer.Direction direction, Bundle data) {
        super.animateTo(clazz, direction, data);
        stopTimer();
    }

    @Override
    public void onShow() {
        super.onShow();
        startTimer();
    }

    protected Turn getTurn() {
        return turn;
    }

    /**
     * Does nothing when the turn is unchanged; the crown change is animated only if a turn was
     * already set, so the first assignment switches crowns without fading.
     */
    protected void setTurn(Turn turn) {
        if (this.turn != turn) {
            boolean hadTurn = this.turn != null;
            this.turn = turn;
            highlightTurn(hadTurn);
            Log.d(TAG, "turn = " + turn);
        }
    }

    protected void showUsedWords() {
        // Both word lists are passed as ArrayList casts of the fields, along with the start word
        // and both player names, to the used-words page.
        Bundle data = new Bundle();
        data.putStringArrayList(UsedWordsPage.USER_WORDS, (ArrayList<String>) ownWords);
        data.putStringArrayList(UsedWordsPage.AI_WORDS, (ArrayList<String>) aiWords);
        data.putString(UsedWordsPage.START_WORD, startWord);

        Settings settings = Settings.getInstance(context);
        data.putString(UsedWordsPage.USER_1_NAME, settings.getPlayer1Name());
        data.putString(UsedWordsPage.USER_2_NAME, getSecondPlayerName());
        animateTo(UsedWordsPage.class, PageContainer.Direction.RIGHT, data);
    }

    /**
     * Shown as the second player's name and passed to the used-words page.
     */
    protected abstract String getSecondPlayerName();

    /**
     * The own score goes to brainScore, the opponent's to droidScore.
     */
    protected void updateScore(int ownScore, int aiScore) {
        brainScore.setText(String.valueOf(ownScore));
        droidScore.setText(String.valueOf(aiScore));
    }

    protected void updateScore() {
        updateScore(ownScore, aiScore);
    }

    /**
     * Falls back to a fresh game when there is no saved game or it fails to load. Otherwise it
     * restores letters if present, both scores, both word lists, the start word and the turn, then
     * refreshes the score views and hands the start word and the loaded lists to the processor so
     * it resumes with the same used words.
     */
    protected void continueGame() {
        if (!gameManager.isSavedGameAvailable(context)) {
            Log.e(TAG, "Trying to resume but there is no saved game");
            startNewGame();
        } else {
            GameManager.SavedGame game = gameManager.loadGame(context);
            if (game == null) {
                Log.e(TAG, "Trying to resume but there saved game is null");
                startNewGame();
            } else {
                Character[][] letters = game.getLetters();
                if (letters != null) {
                    cellsView.setLetters(letters);
                }
                int aiScore = game.getAiScore();
                this.aiScore = 0;
                if (aiScore > 0) {
                    this.aiScore = aiScore;
                }

                int ownScore = game.getPlayerScore();
                // make sure score is never below zero
                this.ownScore = 0;
                if (ownScore > 0) {
                    this.ownScore = ownScore;
                }

                List<String> aiWords = game.getAiWords();
                // Each list is cleared before filling, so a missing list in the save leaves that
                // side with no words instead of words from the previous game.
                this.aiWords.clear();
                if (aiWords != null && !aiWords.isEmpty()) {
                    this.aiWords.addAll(aiWords);
                }
                List<String> ownWords = game.getPlayerWords();
                this.ownWords.clear();
                if (ownWords != null && !ownWords.isEmpty()) {
                    this.ownWords.addAll(ownWords);
                }

                startWord = game.getStartWord();
                setTurn(game.getTurn());
                updateScore();
                processor.continueGame(context, startWord, ownWords, aiWords);
            }
        }
    }

    /**
     * Clears the per-game state without touching the field or the processor; the turn returns to
     * the first player with crowns switched unanimated, and time is dropped so the next timer
     * start uses the full timeout.
     */
    protected void reset() {
        Log.d(TAG, "reset");
        time = INVALID_TIME;

        aiWords.clear();
        ownWords.clear();
        ownScore = 0;
        aiScore = 0;
        turn = Turn.FIRST_PLAYER;
        highlightTurn(false);

        updateScore();
    }

    /**
     * Only shows the confirmation; the new game starts from that dialog's yes button.
     */
    public void offerNewGame() {
        showDialog(getDialogBase() + NEW_GAME_DIALOG);
    }

    /**
     * The processor picks the start word for the configured field size, and the game is saved at
     * once, so a later continue request finds it.
     */
    protected void startNewGame() {
        reset();
        int fieldSize = Settings.getInstance(context).getFieldSize();
        startWord = processor.startNewGame(context, fieldSize);
        cellsView.setStartWord(startWord);
        saveGame();
    }

    protected void saveGame() {
        new SaveGameTask().execute();
    }

    /**
     * Saving runs off the main thread and reads the field's letters and this page's lists, scores
     * and turn as they are when it runs; a failed save is only logged.
     */
    private class SaveGameTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            Character[][] letters = cellsView.getLetters();
            Settings.Language language = Settings.getInstance(context).getLanguage();
            boolean saved = gameManager.saveGame(context, letters, startWord, ownWords, aiWords,
                    ownScore, aiScore, language, isSingleGame(), getTurn());
            if (!saved) {
                Log.e(TAG, "Can't save game");
            }
            return null;
        }
    }

    /**
     * Seconds per turn from settings; zero or less turns the timer off in startTimer.
     */
    protected int getTimeout() {
        return Settings.getInstance(context).getTimeout();
    }

    @Override
    public void onPrepare(Bundle data) {
        super.onPrepare(data);
        Settings settings = Settings.getInstance(context);
        name1.setText(settings.getPlayer1Name());
        name2.setText(getSecondPlayerName());

        if (data != null) {
            if (data.getBoolean(START_NEW_GAME)) {
                String word = data.getString(GamePage.EXTRA_START_WORD);
                if (word == null) {
                    startNewGame();
                } else {
                    reset();
                    this.startWord = word;
                    cellsView.setStartWord(word);
                    processor.continueGame(context, word, ownWords, aiWords);
                }

                // Both new-game paths report the start with language, field size and timeout.
                settings = Settings.getInstance(context);
                String language = settings.getLanguage().name();
                String size = String.valueOf(settings.getFieldSize());
                StatisticsFacade.onEvent(getActivity(),
                        StatisticsFacade.GAME_STARTED_EVENT,
                        language,
                        size,
                        settings.getTimeout());
            } else if (data.getBoolean(CONTINUE_GAME)) {
                continueGame();
            }
        }
    }

    @Override
    public void onSetUserLetter(char letter) {
        // '\0' means no letter was chosen and leaves the field unchanged; otherwise the letter
        // goes to the cell remembered in onEmptyPositionClick.
        if (letter != '\0') {
            cellsView.setUserLetter(x, y, letter);
        }
    }

    protected void onWordNotFound(String word) {
        // The word is stored before showDialog because the dialog's message and buttons read it.
        unknownWord = word;
        showDialog(getDialogBase() + NO_SUCH_WORD_DIALOG);
        StatisticsFacade.onEvent(getActivity(), StatisticsFacade.WORD_NOT_FOUND, word);
    }

    /**
     * Returns true at the first null cell. A full field ends the game: a finished event names the
     * winner, with ties counted for player2, and the result is false. With no letters at all it
     * returns false and reports nothing.
     */
    protected boolean isAnyEmptyCell() {
        boolean result = false;
        Character[][] letters = cellsView.getLetters();
        if (letters != null) {
            for (int i = 0; i < letters.length; i++) {
                for (int j = 0; j < letters[i].length; j++) {
                    if (letters[i][j] == null) {
                        return true;
                    }
                }
            }
            String s;
            if (ownScore > aiScore) {
                s = "player1";
            } else {
                s = "player2";
            }

            StatisticsFacade.onEvent(getActivity(), StatisticsFacade.GAME_FINISHED_EVENT, getClass().getSimpleName(), s);
        }
        return result;
    }

    protected boolean isAlreadyUsed(String word) {
        // A null word counts as used, and the start word can never be played.
        return (word == null || ownWords.contains(word) || aiWords.contains(word) || word
                .equals(startWord));
    }

    @Override
    public void onBackPressed() {
        // The timer is hidden before the page slides to the menu.
        hideTimer();
        animateTo(MenuPage.class, PageContainer.Direction.LEFT);
    }

    // dialog ids are offsets from getDialogBase(): 2 - word not found, 19 - skip turn, 56 - new game
    @Override
    public Dialog onCreateDialog(int id) {
        // Each dialog is built once per id; per-word text is filled in by onPrepareDialog before
        // each showing.
        Dialog dialog = null;
        if (getDialogBase() + NO_SUCH_WORD_DIALOG == id) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(R.string.word_not_found_title)
                    .setMessage(R.string.word_not_found_message)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The word is added to the user dictionary before the move, so the
                            // processor knows it; adding reloads the engine, so this game's used
                            // words are given back. The flag keeps the coming focus regain from
                            // restarting the timer.
                            processor.addUserWord(context, unknownWord);
                            processor.continueGame(context, startWord, ownWords, aiWords);
                            makeMove(unknownWord);
                            unknownWord = null;
                            dontResumeOnFocus = true;
                            dismissDialog(getDialogBase() + NO_SUCH_WORD_DIALOG);
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining clears the field selection so the player can build another
                            // word.
                            cellsView.clearSelection();
                            unknownWord = null;
                            dismissDialog(getDialogBase() + NO_SUCH_WORD_DIALOG);
                        }
                    })
                    .setNeutralButton(R.string.dialog_word_find_meaning, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The search runs only for a non-empty word; otherwise the dialog
                            // stays open.
                            if (!TextUtils.isEmpty(unknownWord)) {
                                startSearch(unknownWord);
                                dismissDialog(getDialogBase() + NO_SUCH_WORD_DIALOG);
                            }
                        }
                    });
            dialog = builder.create();
        } else if (getDialogBase() + SKIP_TURN_DIALOG == id) {
            InfoDialog infoDialog = new InfoDialog(context);
            infoDialog.setIconVisible(false);
            infoDialog.setMessage(R.string.skip_turn_message);
            infoDialog.setTitle(R.string.skip_turn_title);
            infoDialog.setPositiveButton(R.string.yes, new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The subclass's skipTurn runs before the dialog closes.
                    skipTurn();
                    dismissDialog(getDialogBase() + SKIP_TURN_DIALOG);
                }
            });
            infoDialog.setNegativeButton(R.string.no, new OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissDialog(getDialogBase() + SKIP_TURN_DIALOG);
                }
            });
            dialog = infoDialog;
        } else if (getDialogBase() + NEW_GAME_DIALOG == id) {
            dialog = new AlertDialog.Builder(context)
                    .setCancelable(true)
                    .setTitle(R.string.start_new_game_title)
                    .setMessage(R.string.start_new_game_message)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startNewGame();
                            dismissDialog(getDialogBase() + NEW_GAME_DIALOG);
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismissDialog(getDialogBase() + NEW_GAME_DIALOG);
                        }
                    }).create();

        } else {
            // Ids outside this page's three offsets go to the parent page.
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    protected void askToSkipTurn() {
        showDialog(getDialogBase() + SKIP_TURN_DIALOG);
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each showing, so the message names the current unknown word and the search
        // button is hidden when search is unavailable.
        super.onPrepareDialog(id, dialog);

        if (getDialogBase() + NO_SUCH_WORD_DIALOG == id) {
            Log.d(TAG, "unknownWord = " + unknownWord);
            String message = context.getString(R.string.word_not_found_message, unknownWord);
            ((AlertDialog) dialog).setMessage(message);
            Button btn = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL);
            btn.setVisibility(isSearchAvailable() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Base added to each dialog offset in showDialog, onCreateDialog, onPrepareDialog and
     * dismissDialog calls.
     */
    @Override
    protected abstract int getDialogBase();
}
