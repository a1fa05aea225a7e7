/*
 * Supplies a title on request; NONE is a shared instance whose title is null.
 */
package nl.ixvodex.util;

public interface TitleProvider {
	TitleProvider NONE = new TitleProvider() {
		@Override
		public String getTitle() {
			return null;
		}

		@Override
		public String toString() {
			return "NONE";
		}
	};

	String getTitle();
}
