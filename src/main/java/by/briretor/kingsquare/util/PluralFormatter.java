/*
 * Chooses one of three plural forms for a count and formats the count into it.
 */
package by.briretor.kingsquare.util;

import android.content.Context;

public class PluralFormatter {
	
	/**
	 * @param id - resource array id, array should contain 3 elements
	 */
	public static String format(Context ctx, int id, int value) {
		String[] strings = ctx.getResources().getStringArray(id);
		if (strings == null || strings.length != 3) {
			// Any other array size falls back to the bare number.
			return String.valueOf(value);
		}
		
		String format = strings[0];
		int lastDigit = value % 10;
		
		// Array order is: the form for 0, 5–9 and 10–20 of each hundred, then the form for 2–4,
		// then the form for 1; e.g. 21 uses strings[2], 12 uses strings[0], 23 uses strings[1].
		if (value % 100 >= 10 && value % 100 <= 20) {
			format = strings[0];
		} else if (lastDigit == 1){
			format = strings[2];
		} else if (lastDigit > 1 && lastDigit < 5) {
			format = strings[1]; 
		}
		
		return String.format(format, value);
	}

}
