/*
 * Lets a component receive the VirtualOutputDir it writes files into.
 */
package nl.ixvodex.util.io;

public interface VirtualOutputDirConsumer {

    void setVirtualOutputDir(VirtualOutputDir outputDir);

}
