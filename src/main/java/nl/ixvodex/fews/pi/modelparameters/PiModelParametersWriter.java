/*
 * Writes PiModelParameterGroups to a file, with nothing written until close. The required order is
 * construct, call setModelParameterGroups, then close. close converts the groups with the chosen
 * time zone and marshals them with root element "parameters" and schema "pi_modelparameters.xsd".
 */
package nl.ixvodex.fews.pi.modelparameters;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.TimeZone;

import nl.ixvodex.fews.castor.pi.ModelParametersComplexType;
import nl.ixvodex.fews.pi.PiCastorUtils;
import nl.ixvodex.util.TimeZoneUtils;

public class PiModelParametersWriter implements Closeable {
	private File file = null;
	private PiModelParameterGroups modelParameterGroups = null;
	/**
	 * The GMT default is always replaced, because the only constructor requires a non-null time
	 * zone.
	 */
	private TimeZone timeZone = TimeZoneUtils.GMT;

	public PiModelParametersWriter(File file, TimeZone timeZone) {
		if (file == null) throw new IllegalArgumentException("file == null");
		if (timeZone == null) throw new IllegalArgumentException("timeZone == null");

		this.file = file;
		this.timeZone = timeZone;
	}

	public void setModelParameterGroups(PiModelParameterGroups modelParameterGroups) {
		if (modelParameterGroups == null) throw new IllegalArgumentException("modelParameterGroups == null");

		this.modelParameterGroups = modelParameterGroups;
	}

	public void close() throws IOException {
		// The constructor always sets file, so in practice only the groups check below can fail,
		// when setModelParameterGroups was never called.
		if (file == null) throw new IllegalStateException("this.file == null ! File must be set first.");
		if (modelParameterGroups == null) throw new IllegalStateException("this.modelParameterGroups == null ! PiModelParameterGroups  must be set first.");

		// Conversion runs before marshalling, so a group without parameters throws before the file
		// is written.
		ModelParametersComplexType castor = modelParameterGroups.getCastorObject(timeZone);
		PiCastorUtils.marshal(file, castor, "parameters", "pi_modelparameters.xsd");
	}
}
