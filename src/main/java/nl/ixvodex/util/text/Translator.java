/*
 * Turns one text into another and may fail with ParseException; NONE hands back its input
 * unchanged and prints as "none".
 */
package nl.ixvodex.util.text;

import java.text.ParseException;

public interface Translator {
	public String translate(String text) throws ParseException;

	public final static Translator NONE = new Translator() {
		@Override
		public String translate(String text) {
			return text;
		}

		@Override
		public String toString() {
			return "none";
		}
	};
}
