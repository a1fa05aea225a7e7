/*
 * Maps positional command-line arguments to names supplied by the caller and offers typed,
 * validated getters. These getters report problems as IllegalArgumentException, naming the
 * argument's position. The constructor fills a name-to-value map; each getter first checks that
 * the name is known, getString then enforces presence, and the File, int and Date getters build on
 * it. Overloads taking a default return that default when the argument was not given, using
 * isSpecified before delegating.
 */
package nl.ixvodex.util;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@Deprecated
public class MainMethodArgs {
    /**
     * Copy of the names; their order defines each argument's position in messages and in toString.
     */
    private final String[] argsNames;
    private final Map<String, String> args;

    public MainMethodArgs(String[] args, String[] argNames) {
        this.argsNames = argNames.clone();
        this.args = new HashMap<String, String>(args.length);

        // More values than names is rejected; fewer values is allowed.
        if (args.length > argNames.length)
            throw new IllegalArgumentException("A maximum of " + argNames.length + " arguments is allowed");

        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            // A null value leaves its name out of the map; with duplicate names, the later
            // position's value wins.
            if (arg != null) this.args.put(argNames[i], arg);
        }
        // Trailing names get an explicit null so they are known but unspecified; for example,
        // names {in, out} with args {a.txt} give out -> null.
        for (int i = args.length; i < argNames.length; i++)
            this.args.put(argNames[i], null);
    }

    public boolean isSpecified(String argName) {
        // An unknown name is reported as a programming error rather than bad user input.
        if (!args.containsKey(argName)) throw new IllegalArgumentException("Program error, " + argName + " is a unknown argument");
        return args.get(argName) != null;
    }

    public String getString(String argName) {
        if (!args.containsKey(argName)) throw new IllegalArgumentException("Program error, " + argName + " is a unknown argument");
        String res = args.get(argName);
        // A known name with a null value means the user omitted a required argument.
        if (res == null) throw new IllegalArgumentException("Required " + getArgId(argName) + " not specified");
        return res;
    }

    public Date getDateTime(String argName, SimpleDateFormat dateFormat) {
        String dateTimeText = getString(argName);
        try {
            return dateFormat.parse(dateTimeText);
        } catch (ParseException e) {
            throw new IllegalArgumentException(getArgId(argName) + " should be date time with format " + dateFormat.toPattern());
        }
    }

    public String getString(String argName, String defaultString) {
        if (!isSpecified(argName)) return defaultString;
        return getString(argName);
    }

    public File getFile(String argName, String extension) {
        File res = new File(getString(argName));
        if (res.isDirectory())
            throw new IllegalArgumentException("File argument specified for " + getArgId(argName) + " is directory instead of a file " + res);
        // The comparison ignores case, and a null extension skips the check.
        if (extension != null && !extension.equalsIgnoreCase(FileUtils.getFileExt(res)))
            throw new IllegalArgumentException("Argument " + argName + " should be a file with extension " + extension + " and not " + res);
        return res;
    }

    public File getDir(String argName) {
        File res = new File(getString(argName));
        // Only an existing regular file is rejected; a path that does not exist is accepted here.
        if (res.isFile())
            throw new IllegalArgumentException("File specified for " + getArgId(argName) + " is a file instead of a directory " + res);
        return res;
    }

    public File getExistingDir(String argName, File defaultDir) {
        if (!isSpecified(argName)) return defaultDir;
        return getExistingDir(argName);
    }

    public File getExistingDir(String argName) {
        File res = getDir(argName);
        if (!res.exists())
            throw new IllegalArgumentException("File specified for " + getArgId(argName) + " not found " + res);
        return res;
    }

    public File getNewFile(String argName, String extension) throws IOException {
        File res = getFile(argName, extension);
        // Deletes any existing file, then creates and deletes an empty one to check the file can
        // be created. The returned File therefore names a path that does not exist.
        FileUtils.deleteIfExists(res);
        boolean successful = res.createNewFile();
        if (!successful) throw new IOException("Can not create file " + res);
        res.delete();
        return res;
    }

    public File getExistingFile(String argName, String extension) {
        File res = getFile(argName, extension);
        if (!res.exists())
            throw new IllegalArgumentException(getArgId(argName) + " should be an existing file " + res);
        return res;
    }

    public int getInt(String argName) {
        try {
            return Integer.parseInt(getString(argName));
        } catch (NumberFormatException e) {
            // getString is called again only to quote the rejected text in the message.
            throw new IllegalArgumentException(getArgId(argName) + " should be 32 bit integer and not " + getString(argName));
        }
    }

    public int getNonNegativeInt(String argName) {
        int res = getInt(argName);
        if (res < 0)
            throw new IllegalArgumentException(getArgId(argName) + " should be non negative integer and not " + getString(argName));
        return res;
    }

    public int getNonNegativeInt(String argName, int defaultValue) {
        if (!isSpecified(argName)) return defaultValue;
        return getNonNegativeInt(argName);
    }

    public int getInt(String argName, int defaultInt) {
        if (!isSpecified(argName)) return defaultInt;
        return getInt(argName);
    }

    private String getArgId(String argName) {
        // For example, names {in, out} with argName out give "args[1] (out)".
        int argIndex = ObjectArrayUtils.indexOf(argsNames, argName);
        return "args[" + argIndex + "] (" + argName + ')';
    }

    public String toString(int argIndex) {
        String argsName = argsNames[argIndex];
        // An unspecified argument shows as [missing] instead of throwing.
        return getArgId(argsName) + " = " + getString(argsName, "[missing]");
    }

    @Override
    public String toString() {
        ArrayList<String> res = new ArrayList<String>(args.size());
        // Iterates over the names rather than the map entries, so the output lines follow argument
        // order.
        int n = size();
        for (int i = 0; i < n; i++) res.add(toString(i));
        return TextUtils.join(res.toArray(), '\n');
    }

    public int size() {
        return argsNames.length;
    }
}
