/*
 * Checks downloaded command text before use and keeps the accepted text in a public static field
 * that other code reads and overwrites.
 */
package unnamed;

/**
 * Checks the SMS command text that SmsConfigLoader downloads, and holds the text in use.
 */
public class CodeValidator {
	/** The SMS command text in use: the last one SmsConfigLoader stored in _SMS_; null after a failed download. */
	public static String loadedContent = null;

	/**
	 * A command text is valid when it holds something besides blanks and has no control
	 * characters other than line breaks and tabs (so a binary reply is refused).
	 */
	public static boolean isValid(String text) {
		if (text == null || text.trim().length() == 0) {
			return false;
		}
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Characters below the space are control characters. Only newline, carriage return and
			// tab are allowed among them, so multi-line text passes.
			if (c < ' ' && c != '\n' && c != '\r' && c != '\t') {
				return false;
			}
		}
		return true;
	}
}
