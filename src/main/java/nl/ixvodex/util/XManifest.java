/*
 * Extends Manifest with typed readers for main attributes: title, version, build type, sources
 * version, build numbers and build time. Numbers and the build time are parsed leniently. A
 * missing or malformed value gives 0, an empty array or the current time. DEFAULT is parsed from
 * built-in manifest text when the class loads. getBuildTime and toString cache their results in
 * transient fields, and toString builds its text from the other getters.
 */
package nl.ixvodex.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.jar.Manifest;

public class XManifest extends Manifest {
    /**
     * This text has no Build-Time, so DEFAULT.getBuildTime returns a fresh current time on each
     * call. "stable" contains no M, S or colon, so it parses to build number 0.
     */
    private static final String DEFAULT_MANIFEST_CONTENT = "Manifest-Version: 1.0\n" +
            "Implementation-Title: Unknown\n" +
            "Implementation-Version: 0.0\n" +
            "Implementation-Vendor: Unknown\n" +
            "Sources-Version: stable\n" +
            "Build-Type: stable\n";
    public final static XManifest DEFAULT;

    static {
        try {
            final ByteArrayInputStream inputStream = new ByteArrayInputStream(DEFAULT_MANIFEST_CONTENT.getBytes());
            try {
                DEFAULT = new XManifest(inputStream);
            } finally {
                inputStream.close();
            }
        } catch (IOException ex) {
            // Wrapping the IOException makes a read failure abort class initialization.
            throw new RuntimeException(ex);
        }
    }

    private transient String toString = null;
    private transient Date buildTime = null;

    public XManifest(Manifest parent) {
        super(parent);
    }

    public XManifest() {
        super();
    }

    public XManifest(InputStream is) throws IOException {
        super(is);
    }

    public String getSourcesVersion() {
        return getMainAttributes().getValue("Sources-Version");
    }

    public String getBaseSourcesVersions() {
        return getMainAttributes().getValue("Base-Sources-Versions");
    }

    public int getBuildNumber() {
        final String sourcesVersion = getSourcesVersion();
        if (sourcesVersion == null) return 0;
        try {
            // Only the text before the first M, S or colon is parsed, so "1234M" gives 1234 and
            // "1234:1240MS" gives 1234. A leading delimiter leaves an empty first part, which
            // fails and yields 0.
            return Integer.parseInt(sourcesVersion.split("[MS:]")[0]);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int[] getBaseBuildNumbers() {
        final String baseSourcesVersions = getBaseSourcesVersions();
        if (baseSourcesVersions == null) return new int[0];
        try {
            // "100 205" gives {100, 205}. Any non-integer token, including the empty token left by
            // a double space, makes the whole result an empty array.
            final String[] split = baseSourcesVersions.split(" ");
            final int[] res = new int[split.length];
            for (int i = 0; i < res.length; i++)
                res[i] = Integer.parseInt(split[i]);
            return res;
        } catch (Exception e) {
            return new int[0];
        }
    }

    public String getImplementationTitle() {
        return getMainAttributes().getValue("Implementation-Title");
    }

    public String getImplementationVersion() {
        return getMainAttributes().getValue("Implementation-Version");
    }

    public Date getBuildTime() {
        Date res = buildTime;
        if (res != null) return res;
        String s = getMainAttributes().getValue("Build-Time");
        Locale locale = Locale.ENGLISH;
        // The pattern expects a full English month name, a two-digit day, the year, a 12-hour time
        // and an AM/PM marker.
        DateFormat fmt = new SimpleDateFormat("MMMMM dd yyyy, hh:mm aa", locale);
        try {
            res = new UnmodifiableDate(fmt.parse(s).getTime());
            // Only a successful parse is cached; a missing or unparsable value falls through to
            // the current time, which is recomputed on every call.
            buildTime = res;
            return res;
        } catch (Exception e) {
            return new Date();
        }
    }

    public String getBuildType() {
        String value = getMainAttributes().getValue("Build-Type");
        // A missing Build-Type reads as "Unknown" rather than null.
        if (value == null) return "Unknown";
        return value;
    }

    @Override
    public String toString() {
        String res = this.toString;
        if (res != null) return res;
        // "MMMd" prints an abbreviated US month followed directly by the day number, with no
        // separator.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMMd", Locale.US);
        res = "version: " + getImplementationVersion() +
                ", build: " + getBuildNumber() + ' ' + dateFormat.format(getBuildTime()) +
                ", type: " + getBuildType();
        // Once cached, this text stays fixed even if main attributes change later.
        toString = res;
        return res;
    }
}
