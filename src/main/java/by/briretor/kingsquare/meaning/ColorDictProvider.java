/*
 * Launches a word lookup in an external dictionary app through an implicit intent, asking for a
 * non-fullscreen window centred on screen with a margin of 15 on each side. Availability is judged
 * by whether the package manager resolves any activity for the search action. The enabled flag is
 * kept in Settings under this provider's own key and counts as on when never set.
 */
package by.briretor.kingsquare.meaning;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.Gravity;

import by.briretor.kingsquare.settings.Settings;

import java.util.List;

public class ColorDictProvider implements MeaningProvider {
	private static final String SEARCH_ACTION = "colordict.intent.action.SEARCH";
	private static final String EXTRA_QUERY = "EXTRA_QUERY";
	private static final String EXTRA_FULLSCREEN = "EXTRA_FULLSCREEN";
	private static final String EXTRA_GRAVITY = "EXTRA_GRAVITY";

	private static final String EXTRA_MARGIN_LEFT = "EXTRA_MARGIN_LEFT";
	private static final String EXTRA_MARGIN_RIGHT = "EXTRA_MARGIN_RIGHT";
	private static final String EXTRA_MARGIN_TOP = "EXTRA_MARGIN_TOP";
	private static final String EXTRA_MARGIN_BOTTOM = "EXTRA_MARGIN_BOTTOM";

	private static final String SEARCH_VIA_COLORDICT = "ColorDict";

	private static final String ENABLED_PREF = "color_dict_enabled_pref";

	@Override
	public void findMeaning(Context ctx, String word) {
		Intent intent = new Intent(SEARCH_ACTION);
		intent.putExtra(EXTRA_QUERY, word);
		intent.putExtra(EXTRA_FULLSCREEN, false);
		intent.putExtra(EXTRA_GRAVITY, Gravity.CENTER);
		intent.putExtra(EXTRA_MARGIN_LEFT, 15);
		intent.putExtra(EXTRA_MARGIN_RIGHT, 15);
		intent.putExtra(EXTRA_MARGIN_TOP, 15);
		intent.putExtra(EXTRA_MARGIN_BOTTOM, 15);
		// Nothing here checks for a matching activity first, so callers should rely on
		// isAvailable; with no handler installed, startActivity throws ActivityNotFoundException.
		ctx.startActivity(intent);
	}
	
	@Override
	public String getDescription() {
		return SEARCH_VIA_COLORDICT;
	}
	
	@Override
	public boolean isAvailable(Context ctx) {
		return isColorDictAvailable(ctx);
	}
	
	private static boolean isColorDictAvailable(Context context) {
		PackageManager packageManager = context.getPackageManager();
		Intent intent = new Intent(SEARCH_ACTION);
		List<ResolveInfo> list = packageManager.queryIntentActivities(
				intent, PackageManager.MATCH_DEFAULT_ONLY);
		// True when at least one activity answers the action under MATCH_DEFAULT_ONLY, which is
		// the set an implicit startActivity can reach.
		return list.size() > 0;
	}
	
	@Override
	public void setEnabled(Context ctx, boolean enabled) {
		Settings.getInstance(ctx).setEnabled(ENABLED_PREF, enabled);
	}

	@Override
	public boolean isEnabled(Context ctx) {
		// A missing preference reads as enabled, so an installed dictionary is offered until the
		// user turns it off.
		return Settings.getInstance(ctx).isEnabled(ENABLED_PREF, true);
	}
}
