package nl.ixvodex.fews.pi;

/**
 * Versions of the PI format. The int ids follow the version order, so newer versions compare
 * higher: 1.2 < 1.10 < 1.12.
 */
public enum PiVersion {
	VERSION_1_2(2),
	VERSION_1_10(10),
	VERSION_1_12(12);

	private final int intId;

	PiVersion(final int intId) {
		this.intId = intId;
	}

	public int getIntId() {
		return intId;
	}

	@Override
	public String toString() {
		// Gives the version text from the id, e.g. 10 gives "1.10".
		return "1." + intId;
	}
}
