/*
 * Opens the app's own WebSearchActivity with a custom action and the word in an extra. It is
 * offered only while the loaded dictionary is Russian. Its enabled flag is kept in Settings and
 * defaults to on.
 */
package by.briretor.kingsquare.meaning;

import android.content.Context;
import android.content.Intent;

import by.briretor.kingsquare.WebSearchActivity;
import by.briretor.kingsquare.processor.WordProcessor;
import by.briretor.kingsquare.settings.Settings;

public class WebSearchProvider implements MeaningProvider {
	private static final String SEARCH_VIA_INTERNET = "Internet";

	private static final String ENABLED_PREF = "web_search_enabled_pref";

	@Override
	public void findMeaning(Context ctx, String word) {
		// An explicit intent to a class of this app, so no resolve check is needed before
		// launching.
		Intent searchIntent = new Intent(ctx, WebSearchActivity.class);
		searchIntent.setAction("by.briretor.kingsquare.SEARCH");
		searchIntent
				.putExtra("by.briretor.kingsquare.WORD", word);
		ctx.startActivity(searchIntent);
	}

	@Override
	public String getDescription() {
		return SEARCH_VIA_INTERNET;
	}

	@Override
	public boolean isAvailable(Context ctx) {
		// The context is not used; the answer follows whichever dictionary WordProcessor has
		// loaded at call time, and any other language gives false.
		Settings.Language lang = WordProcessor.getInstance().getLoadedDictionaryLanguage();
		return lang == Settings.Language.RUSSIAN;
	}

	@Override
	public void setEnabled(Context ctx, boolean enabled) {
		Settings.getInstance(ctx).setEnabled(ENABLED_PREF, enabled);
	}

	@Override
	public boolean isEnabled(Context ctx) {
		return Settings.getInstance(ctx).isEnabled(ENABLED_PREF, true);
	}
}
