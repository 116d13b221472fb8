/*
 * Contract for a dictionary back end: it starts a lookup for a word, gives a label, reports
 * whether it can run now and keeps a per-provider enabled flag.
 */
package by.briretor.kingsquare.meaning;

import android.content.Context;

public interface MeaningProvider {
	void findMeaning(Context ctx, String word);
	
	String getDescription();
	
	boolean isAvailable(Context ctx);
	void setEnabled(Context ctx, boolean enabled);
	boolean isEnabled(Context ctx);
}
