/*
 * Shows a letter picker whose alphabet comes from a string-array resource chosen by the current
 * language, and reloads it when the language changes. A chosen letter goes to the receiver set
 * through setLetterResultReceiver, and then the page goes back.
 */
package by.briretor.kingsquare.pages;

import android.content.Context;
import android.util.AttributeSet;

import by.briretor.kingsquare.R;
import by.briretor.kingsquare.settings.Settings;
import by.briretor.kingsquare.view.AlphabetView;

public class AlphabetPage extends Page implements Settings.LanguageChangeListener {
	
	private AlphabetView view;
	private LetterChoiceListener letterResultReceiver;
	
	public AlphabetPage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void onInflated() {
		view = (AlphabetView) findViewById(R.id.alphabet_view);
		view.setOnLetterSelectedListener(new AlphabetView.OnLetterSelectedListener() {
			@Override
			public void onLetterSelected(char c) {
				// The receiver must be set before a letter is tapped, because it is used here
				// without a null check.
				letterResultReceiver.onSetUserLetter(c);
				onBackPressed();
			}
		});
		
		String[] alphabet = loadAlphabet();
		
		view.setAlphabet(alphabet);
		
		Settings.getInstance(context).addLanguageChangeListener(this);
	}
	
	private String[] loadAlphabet() {
		Settings.Language language = Settings.getInstance(context).getLanguage();
		String[] alphabet;
		
		// English is the fallback for any language the switch does not list.
		int id = R.array.alphabet_en;
		switch(language) {
		case RUSSIAN: id = R.array.alphabet_ru; break;
		case ENGLISH: id = R.array.alphabet_en; break;
		default: break;
		}
		
		alphabet = context.getResources().getStringArray(id);
		
		return alphabet;
	}

	@Override
	public void onLanguageChanged(Settings.Language newLanguage) {
		// Guards against a language change that arrives before onInflated has found the view.
		if(view != null) {
			String[] alphabet = loadAlphabet();
			view.setAlphabet(alphabet);
		}
	}
	
	public void setLetterResultReceiver(LetterChoiceListener letterResultReceiver) {
		this.letterResultReceiver = letterResultReceiver;
	}
	
}
