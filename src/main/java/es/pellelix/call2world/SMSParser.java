package es.pellelix.call2world;

import android.content.Context;

/**
 * Turns the body of the validation SMS into the code sent to the server.
 */
public class SMSParser {

	public SMSParser(Context context) {
		// The context is not needed to parse the text.
	}

	/**
	 * Keeps only the digit characters of the text, e.g. "Code: 12 34" gives "1234".
	 */
	public String stripNonDigits(String input) {
		StringBuilder sb = new StringBuilder(input.length());
		for (int i = 0; i < input.length(); i++) {
			char c = input.charAt(i);
			if (c >= '0' && c <= '9') {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
