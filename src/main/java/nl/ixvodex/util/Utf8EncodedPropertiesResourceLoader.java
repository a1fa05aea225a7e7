package nl.ixvodex.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * ResourceBundle.Control that reads .properties bundles as UTF-8 text (the JDK's default is
 * ISO-8859-1 in some cases). Class bundles are loaded as usual.
 */
public final class Utf8EncodedPropertiesResourceLoader extends ResourceBundle.Control {
	/**
	 * The class has no fields, so this one shared instance can serve every getBundle call.
	 */
	public static final Utf8EncodedPropertiesResourceLoader INSTANCE = new Utf8EncodedPropertiesResourceLoader();

	private Utf8EncodedPropertiesResourceLoader() {
	}

	@Override
	public ResourceBundle newBundle(final String baseName, final Locale locale, final String format, final ClassLoader loader, final boolean reload)
			throws IllegalAccessException, InstantiationException, IOException {
		// "java.class" and any other format go through the default loading of the superclass.
		if (!format.equals("java.properties")) return super.newBundle(baseName, locale, format, loader, reload);
		// For example base name "app.messages" with locale nl_NL gives the resource
		// "app/messages_nl_NL.properties".
		final String resourceName = toResourceName(toBundleName(baseName, locale), "properties");
		final URL url = loader.getResource(resourceName);
		// Returning null lets ResourceBundle go on to the next candidate locale.
		if (url == null) return null;
		final URLConnection connection = url.openConnection();
		// a reload must see the changed file, not a cached copy
		if (reload) connection.setUseCaches(false);
		// PropertyResourceBundle reads the whole stream in its constructor, so the stream can be
		// closed right after.
		try (InputStream inputStream = connection.getInputStream()) {
			return new PropertyResourceBundle(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
		}
	}
}
