/*
 * Groups a location id and config file names with a list of model parameter groups, and the groups
 * are read by count and index.
 */
package nl.ixvodex.fews.pi.modifiers;

import java.util.ArrayList;

import nl.ixvodex.fews.pi.modelparameters.PiModelParameterGroup;

public class PiModuleParameterModifiers {


    private String locationId;
    private String[] configFiles;
    /**
     * Must be non-null, since groupCount calls size() on it and getPiModelParameterGroup calls
     * get(i), which throws for i outside 0 to size minus one.
     */
    private ArrayList<PiModelParameterGroup> parameterGroups;

    public PiModuleParameterModifiers(final String locationId, final String[] configFiles, ArrayList<PiModelParameterGroup> parameterGroups) {

        this.locationId = locationId;
        this.configFiles = configFiles;
        this.parameterGroups = parameterGroups;
    }

    public String getLocationId() {
        return locationId;
    }

    public String[] getConfigFiles() {
        return configFiles;
    }

    public int groupCount() {
        return parameterGroups.size();
    }

    public PiModelParameterGroup getPiModelParameterGroup(int i) {
        return parameterGroups.get(i);
    }

}
