/*
 * Shortens text to a maximum length, appending an ellipsis.
 */
package by.briretor.kingsquare.util;

public class StringUtils {

	private final static int MAX_NAME_LENGTH = 30;
	private final static String TRUNCATED_STRING_ENDING = "...";

	public static String truncateString(final String src, final int maxLength) {
		// The result may be up to three characters longer than maxLength; null or a negative
		// maxLength returns src as is.
		return (src != null && maxLength >= 0 && src.length() > maxLength)
				? src.substring(0, maxLength) + TRUNCATED_STRING_ENDING
				: src;
	}

	public static String truncateString(final String src) {
		return truncateString(src, MAX_NAME_LENGTH);
	}

}
