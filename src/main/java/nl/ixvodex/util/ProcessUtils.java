/*
 * Finds the current JVM process id and rebuilds the command that started a process. On Linux it
 * reads the ps output for that pid and takes the text after "/bin/sh" as a script and a region
 * home directory. When either given path does not exist, it is looked up by name relative to the
 * bin directory from App. On other systems it returns SystemUtils.getCommandLine().
 */
package nl.ixvodex.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;

public class ProcessUtils
{
    public static int getCurrentProcessId()
    {
        // The RuntimeMXBean name is commonly "pid@host", so the part before '@' is parsed; a
        // non-numeric prefix throws NumberFormatException.
        String name = ManagementFactory.getRuntimeMXBean().getName(); assert name != null;
        String[] split = name.split("@"); assert split.length > 0;
        return Integer.parseInt(split[0]);
    }

    public static String getStartupCommand(int pid) throws Exception
    {
        if (SystemUtils.IS_LINUX)
            return getLinuxStartupCommand(pid);

        return SystemUtils.getCommandLine();
    }

    private static String getLinuxStartupCommand(int pid) throws IOException
    {
        String cmd = String.format("ps -a %s", pid);
        Process p = Runtime.getRuntime().exec( cmd );
        String startupCmd=null;
        try (BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            String line;
            // the first line that runs a shell script holds "<script> <region home>" after "/bin/sh"
            while ((line = input.readLine()) != null)
            {
                // Because the check is > 0, a line that starts with "/bin/sh" is not matched.
                if (line.indexOf("/bin/sh")>0)
                {
                    String [] elements = line.split("/bin/sh");
                    // If nothing follows "/bin/sh", startupCmd stays null and the method returns
                    // null.
                    if (elements.length > 1)
                        startupCmd = elements[1].trim();
                    break;
                }
            }
        }

        if (startupCmd==null)
            return null;
        // For example, "run.sh /opt/region" splits into the script "run.sh" and the region home
        // "/opt/region".
        String [] cmdItems = startupCmd.split(" ");
        assert cmdItems.length==2;

        File binDir = App.getBinDir();
        String binPath = binDir.getAbsolutePath();
        File shFile = new File(cmdItems[0]);
        if (!shFile.exists())
            shFile = new File(binPath, shFile.getName());
        if (!shFile.exists())
            throw new IOException(String.format("Cannot fine startup script for command argument %s!", cmdItems[0]));
        File regionHomeDir = new File(cmdItems[1]);
        if (!regionHomeDir.exists())
            regionHomeDir = new File(binDir.getParentFile().getAbsolutePath(), regionHomeDir.getName());
        if (!regionHomeDir.exists())
            throw new IOException(String.format("Cannot fine Region Home directory for command argument %s!", cmdItems[1]));

        return shFile.getAbsolutePath() + ' ' + regionHomeDir.getAbsolutePath();
    }
}
