/*
 * Loads a model parameters document into PiModelParameterGroups from a file, from XML text, or
 * from an already unmarshalled Castor object. All of the work happens in the constructor, and
 * getModelParameterGroups then returns the result. close releases nothing, since no stream stays
 * open after construction.
 */
package nl.ixvodex.fews.pi.modelparameters;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.TimeZone;

import nl.ixvodex.fews.castor.pi.ModelParametersComplexType;
import nl.ixvodex.fews.pi.PiCastorUtils;

public class PiModelParametersReader implements Closeable {
	private PiModelParameterGroups modelParameterGroups = null;

	public PiModelParametersReader(File file, TimeZone defaultTimeZone) throws IOException {
		if (file == null) throw new IllegalArgumentException("file == null");
		if (defaultTimeZone == null) throw new IllegalArgumentException("defaultTimeZone == null");

		ModelParametersComplexType castor = PiCastorUtils.unmarshal(file, ModelParametersComplexType.class);
		// The absolute path goes through as the file name, which group creation only checks for
		// null.
		this.modelParameterGroups = new PiModelParameterGroups(castor, defaultTimeZone, file.getAbsolutePath());
	}

	public PiModelParametersReader(String xmlText, TimeZone defaultTimeZone) throws IOException {
		if (xmlText == null) throw new IllegalArgumentException("xmlText == null");
		if (defaultTimeZone == null) throw new IllegalArgumentException("defaultTimeZone == null");

		ModelParametersComplexType castor = (ModelParametersComplexType)PiCastorUtils.createCastorFromXmlText(xmlText, ModelParametersComplexType.class);
		// With no file, the fixed label "<xmlText>" is passed in place of a file name.
		this.modelParameterGroups = new PiModelParameterGroups(castor, defaultTimeZone, "<xmlText>");
	}

	public PiModelParametersReader(ModelParametersComplexType castor, TimeZone defaultTimeZone) throws IOException {
		if (castor == null) throw new IllegalArgumentException("castor == null");
		if (defaultTimeZone == null) throw new IllegalArgumentException("defaultTimeZone == null");

		// The same label is used here even though the input is already a Castor object rather than
		// text.
		this.modelParameterGroups = new PiModelParameterGroups(castor, defaultTimeZone, "<xmlText>");
	}	

	public PiModelParameterGroups getModelParameterGroups() {
		// Every constructor either sets the field or throws, so a reader that was constructed
		// never fails this check.
		if (modelParameterGroups == null) throw new IllegalStateException("modelParameterGroups == null");
		return modelParameterGroups;
	}

	public void close() throws IOException {

	}
}
