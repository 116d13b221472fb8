/*
 * Start screen for a new game. It sets the app font on its controls and preselects the saved field
 * size. The optional start word must be empty, or four to MAX_LENGTH letters from the chosen
 * language's alphabet. If the loaded dictionary is wrong, it reloads it first, and singlePlayer
 * carries the player choice into onDictionaryReloaded. startGame saves the size and opens the
 * single-player or two-player page with a bundle that asks for a new game.
 */
package by.briretor.kingsquare.pages;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import by.briretor.kingsquare.R;
import by.briretor.kingsquare.font.FontManager;
import by.briretor.kingsquare.settings.Settings;
import by.briretor.kingsquare.view.PageContainer;

public class StartGamePage extends ReloadDictionaryPage {
	
	private RadioGroup fieldSizeGroup;
	private RadioGroup secondPlayerGroup;
	private EditText edit;
	
	/**
	 * Set in onStartGame and read again in onDictionaryReloaded, so the choice survives the
	 * dictionary reload.
	 */
	private boolean singlePlayer;
	
	private static final int MAX_LENGTH = 7;
	/**
	 * Each character of the start word must lie between these bounds by code point, inclusive, for
	 * the current language; digits, spaces and other characters are rejected.
	 */
	private static final char ENG_START = 'A', ENG_END = 'Z', RUS_START = 'А', RUS_END = 'Я';
	
	public StartGamePage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void onPrepare(Bundle bundle) {
		super.onPrepare(bundle);
		// Keeps the soft keyboard hidden when the page opens and pans the window rather than
		// resizing it when the keyboard appears.
		getActivity().getWindow().setSoftInputMode(
	              WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN 
	              | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}
	
	@Override
	public void onInflated() {
		Button startButton = (Button)findViewById(R.id.start_button);
		startButton.setTypeface(FontManager.getTypeface(context));
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onStartGame();
			}
		});
		
		TextView tv = (TextView) findViewById(R.id.start_field_size_title);
		tv.setTypeface(FontManager.getTypeface(context));
		
		tv = (TextView) findViewById(R.id.start_second_player_title);
		tv.setTypeface(FontManager.getTypeface(context));
		
		tv = (TextView) findViewById(R.id.start_first_word_title);
		tv.setTypeface(FontManager.getTypeface(context));
		
		RadioButton rb = (RadioButton) findViewById(R.id.size_4);
		rb.setTypeface(FontManager.getTypeface(context));
		rb = (RadioButton) findViewById(R.id.size_5);
		rb.setTypeface(FontManager.getTypeface(context));
		rb = (RadioButton) findViewById(R.id.size_6);
		rb.setTypeface(FontManager.getTypeface(context));
		rb = (RadioButton) findViewById(R.id.size_7);
		rb.setTypeface(FontManager.getTypeface(context));
		
		rb = (RadioButton) findViewById(R.id.player_human);
		rb.setTypeface(FontManager.getTypeface(context));
		rb = (RadioButton) findViewById(R.id.player_device);
		rb.setTypeface(FontManager.getTypeface(context));
		
		edit = (EditText)findViewById(R.id.word);
		edit.setTypeface(FontManager.getTypeface(context));
		// Input is forced to upper case and cut off at MAX_LENGTH characters as it is typed.
		edit.setFilters(new InputFilter[] {new InputFilter.AllCaps(), new InputFilter.LengthFilter(MAX_LENGTH)});
		
		fieldSizeGroup = (RadioGroup) findViewById(R.id.start_field_size_group);
		int id = getFieldSizeRadioButtonId();
		fieldSizeGroup.check(id);
		
		secondPlayerGroup = (RadioGroup) findViewById(R.id.start_second_player_group);
	}
	
	private int getFieldSizeRadioButtonId() {
		// A saved size other than 4 to 7 falls back to the size-5 button.
		int id = R.id.size_5;
		Settings settings = Settings.getInstance(context);
		int size = settings.getFieldSize();
		switch (size) {
		case 4: id = R.id.size_4; break;
		case 5: id = R.id.size_5; break;
		case 6: id = R.id.size_6; break;
		case 7: id = R.id.size_7; break;
		default: break;
		}
		return id;
	}
	
	private int getFieldSize() {
		// If no button is checked, getCheckedRadioButtonId returns -1, and the size stays 5.
		int size = 5;
		int id = fieldSizeGroup.getCheckedRadioButtonId();
		if (id == R.id.size_4) {
			size = 4;
		} else if (id == R.id.size_5) {
			size = 5;
		} else if (id == R.id.size_6) {
			size = 6;
		} else if (id == R.id.size_7) {
			size = 7;
		}
		return size;
	}
	
	@Override
	public void onShow() {
		super.onShow();
		
		// The start word is cleared every time the page is shown.
		edit.setText("");
	}
	
	private void onStartGame() {
		// check if there is start word
		String word = edit.getText().toString();
		// An empty word skips the length checks and passes the alphabet loop, so the game starts
		// without a start word. Example: "CAT" has length 3 and gets the too-short toast.
		if (word.length() > 0) {
			if (word.length() < 4) {
				Toast.makeText(context, R.string.start_word_too_short, Toast.LENGTH_SHORT).show();
				return;
			} else if (word.length() > MAX_LENGTH) {
				Toast.makeText(context, R.string.start_word_too_long, Toast.LENGTH_SHORT).show();
				return;
			}
		}
		// Upper-casing again is needed because the range check below only accepts capital letters.
		word = word.toUpperCase();
		
		// checks the word
		char start, end;
		Settings.Language language = Settings.getInstance(context).getLanguage();
		if (language == Settings.Language.RUSSIAN) {
			start = RUS_START;
			end = RUS_END;
		} else {
			start = ENG_START;
			end = ENG_END;
		}
		for (int i = 0; i < word.length(); i++) {
			char c = word.charAt(i);
			if (c < start || c > end) {
				Toast.makeText(context, R.string.start_word_wrong, Toast.LENGTH_SHORT).show();
				return;
			}
		}
		
		int id = secondPlayerGroup.getCheckedRadioButtonId();
		singlePlayer = id == R.id.player_device;
		
		// If the loaded dictionary does not match, the game starts from onDictionaryReloaded once
		// the reload finishes.
		if (isCorrectLanguageLoaded()) {
			startGame(singlePlayer);
		} else {
			reloadDictionary();
		}	
	}
	
	private void startGame(boolean singlePlayer) {
		
		// save field size to settings
		Settings settings = Settings.getInstance(context);
		int size = getFieldSize();
		// The chosen size is saved to settings before the game page opens.
		settings.setFieldSize(size);
		
		// prepare data
		Bundle bundle = new Bundle();
		bundle.putBoolean(GamePage.START_NEW_GAME, true);
		// The word is read again from the field rather than taken from onStartGame, and it is put
		// in the bundle only if it has between 1 and MAX_LENGTH characters.
		String word = edit.getText().toString();
		if (word.length() > 0 && word.length() <= MAX_LENGTH) {
			bundle.putString(GamePage.EXTRA_START_WORD, word);
		}
		
		if (singlePlayer) {
			animateTo(SinglePlayerGamePage.class, PageContainer.Direction.RIGHT, bundle);
		} else {
			animateTo(TwoPlayersGamePage.class, PageContainer.Direction.RIGHT, bundle);						
		}		
	}
	
	@Override
	protected void onDictionaryReloaded() {
		startGame(singlePlayer);
	}

}
