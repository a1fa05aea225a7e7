package nl.ixvodex.util;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.xml.validation.Schema;

import org.xml.sax.SAXException;

/**
 * Finds XML schemas (.xsd) by file name under one base location, a directory or a class path
 * folder, and keeps each compiled schema. Schemas it includes or imports are found relative to it.
 */
public class SchemaFactory {
	private final URL baseUrl;
	private final ConcurrentMap<String, Schema> schemas = new ConcurrentHashMap<String, Schema>();

	/**
	 * @param baseUrl the folder holding the schema files, e.g. dir.toURI().toURL() or
	 *                getClass().getResource("xsd/")
	 */
	public SchemaFactory(final URL baseUrl) {
		if (baseUrl == null) throw new IllegalArgumentException("baseUrl == null");
		// URL(base, name) resolves against the base's directory. Without the slash, ".../xsd" with
		// "a.xsd" would give ".../a.xsd".
		if (!baseUrl.getPath().endsWith("/")) throw new IllegalArgumentException("baseUrl should end with / " + baseUrl);
		this.baseUrl = baseUrl;
	}

	/**
	 * @throws SAXException when the schema file is missing or not a valid schema
	 */
	public Schema getSchema(final String schemaFileName) throws SAXException {
		// Cached schemas skip both the URL building and the compilation.
		final Schema cached = schemas.get(schemaFileName);
		if (cached != null) return cached;
		final URL url;
		try {
			url = new URL(baseUrl, schemaFileName);
		} catch (final MalformedURLException e) {
			throw new SAXException("Invalid schema file name " + schemaFileName, e);
		}
		final Schema res = XmlUtils.newSchema(url);
		// Two threads may compile the same schema at once; putIfAbsent keeps the first, and both
		// callers return it.
		final Schema previous = schemas.putIfAbsent(schemaFileName, res);
		return previous == null ? res : previous;
	}
}
