/*
 * Base for pages that reload the word dictionary when the language loaded in WordProcessor differs
 * from the one in Settings, and isCorrectLanguageLoaded compares the two. reloadDictionary blocks
 * the screen with a non-cancelable loading dialog while WordProcessor is destroyed and
 * re-initialised off the UI thread, then calls the subclass's onDictionaryReloaded.
 */
package by.briretor.kingsquare.pages;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;

import by.briretor.kingsquare.R;
import by.briretor.kingsquare.processor.WordProcessor;
import by.briretor.kingsquare.settings.Settings;

public abstract class ReloadDictionaryPage extends Page {

	public ReloadDictionaryPage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public Dialog onCreateDialog(int id) {
		if (Page.LOADING_DIALOG == id) {
			ProgressDialog dialog = new ProgressDialog(context);
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.setTitle(R.string.dictionary_loading_dialog_title);
			dialog.setMessage(context.getString(R.string.dictionary_loading_dialog_text));
			return dialog;
		} else {
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Used language - current loaded language in WordProcessor.
	 */
	protected boolean isCorrectLanguageLoaded() {
		Settings.Language loadedLanguage = WordProcessor.getInstance().getLoadedDictionaryLanguage();
		return isCorrectLanguageLoaded(loadedLanguage);
	}
	
	/**
	 * Compares the given language with the language from Settings.
	 */
	protected boolean isCorrectLanguageLoaded(Settings.Language loadedLanguage) {
		Settings.Language settingsLanguage = Settings.getInstance(context).getLanguage();
		// Enum constants compare by identity, so a null loaded language matches only a null
		// setting.
		return loadedLanguage == settingsLanguage;
	}

	protected void reloadDictionary() {
		new LoadNewDictionaryTask().execute();
	}

	protected abstract void onDictionaryReloaded();

	private class LoadNewDictionaryTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			showDialog(Page.LOADING_DIALOG);
		}

		@Override
		protected void onPostExecute(Void result) {
			// The dialog is dismissed before the callback, so onDictionaryReloaded runs with the
			// screen unblocked.
			dismissDialog(Page.LOADING_DIALOG);
			onDictionaryReloaded();
		}

		@Override
		protected Void doInBackground(Void... params) {
			WordProcessor processor = WordProcessor.getInstance();
			// Destroy comes before init, so the processor is rebuilt from scratch rather than
			// initialised on top of the dictionary it already holds.
			processor.destroyProcessor();
			processor.init(context);
			return null;
		}
	}
}
