/*
 * Lets a component receive the VirtualInputDir it reads files from.
 */
package nl.ixvodex.util.io;

public interface VirtualInputDirConsumer {

    void setVirtualInputDir(VirtualInputDir virtualInputDir);

}
