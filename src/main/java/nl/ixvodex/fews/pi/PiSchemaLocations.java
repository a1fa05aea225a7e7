package nl.ixvodex.fews.pi;

/**
 * Values for the xsi:schemaLocation attribute of PI documents.
 */
public final class PiSchemaLocations {
	public static final String NAMESPACE = "http://www.ixvodex.nl/fews/PI";

	private PiSchemaLocations() {
	}

	/**
	 * @return the namespace and the url of the schema file, separated by a space, e.g.
	 * "http://www.ixvodex.nl/fews/PI http://www.ixvodex.nl/fews/PI/pi_ratingcurves.xsd"
	 */
	public static String get(final String xsdFileName) {
		if (xsdFileName == null) throw new IllegalArgumentException("xsdFileName == null");
		// xsi:schemaLocation holds namespace and schema location pairs separated by whitespace.
		return NAMESPACE + ' ' + NAMESPACE + '/' + xsdFileName;
	}
}
