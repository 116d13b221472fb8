/*
 * Launches a word lookup in an external dictionary app through an implicit lookup action, passing
 * the word in the HEADWORD extra and no layout hints. Availability comes from resolving that
 * action with the package manager. The enabled flag is kept in Settings under its own key and
 * defaults to on.
 */
package by.briretor.kingsquare.meaning;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import by.briretor.kingsquare.settings.Settings;

import java.util.List;

public class ForaProvider implements MeaningProvider {
	private static final String FORA_LOOKUP_ACTION = "com.ngc.fora.action.LOOKUP";
	private static final String EXTRA_WORD = "HEADWORD";
	
	private static final String SEARCH_VIA_FORA = "Fora Dictionary";

	private static final String ENABLED_PREF = "fora_enabled_pref";

	@Override
	public void findMeaning(Context ctx, String word) {
		Intent intent = new Intent(FORA_LOOKUP_ACTION);
		intent.putExtra(EXTRA_WORD, word);
		// There is no availability check here, so an uninstalled app makes startActivity throw
		// ActivityNotFoundException.
		ctx.startActivity(intent);
	}
	
	@Override
	public String getDescription() {
		return SEARCH_VIA_FORA;
	}
	
	@Override
	public boolean isAvailable(Context ctx) {
		return isForaAvailable(ctx);
	}
	
	private static boolean isForaAvailable(Context context) {
		PackageManager packageManager = context.getPackageManager();
		Intent intent = new Intent(FORA_LOOKUP_ACTION);
		List<ResolveInfo> list = packageManager.queryIntentActivities(
				intent, PackageManager.MATCH_DEFAULT_ONLY);
		// Only activities matching under MATCH_DEFAULT_ONLY count, as an implicit launch needs.
		return list.size() > 0;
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
