/*
 * Supplies a tool tip on request; NONE is a shared instance returning null.
 */
package nl.ixvodex.util;

public interface ToolTipProvider {
	ToolTipProvider NONE = new ToolTipProvider() {
		@Override
		public String getToolTip() {
			return null;
		}

		@Override
		public String toString() {
			return "NONE";
		}
	};

	String getToolTip();
}
