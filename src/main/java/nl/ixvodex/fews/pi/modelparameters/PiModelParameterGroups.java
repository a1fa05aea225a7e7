/*
 * Holds the parameter groups of one model parameters document together with its version. The
 * Castor constructor converts every group and then keeps only unmodified groups, each replaced by
 * a matching modified group when one exists. The lookup methods scan that filtered list in order
 * and return the first match or null. getCastorObject writes the list back with the same version.
 */
package nl.ixvodex.fews.pi.modelparameters;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import nl.ixvodex.fews.castor.pi.ModelParameterGroupComplexType;
import nl.ixvodex.fews.castor.pi.ModelParametersComplexType;
import nl.ixvodex.fews.castor.pi.types.VersionString;
import nl.ixvodex.util.CompoundKey;

public class PiModelParameterGroups {
	private final VersionString version;
	/**
	 * After the Castor constructor this holds only the filtered groups; add appends without
	 * filtering or checking for a duplicate id.
	 */
	private List<PiModelParameterGroup> modifiedOrDefaultList = new ArrayList<PiModelParameterGroup>();

	public PiModelParameterGroups(VersionString version) {
		if (version == null) throw new IllegalArgumentException("version == null");
		this.version = version;
	}

	public PiModelParameterGroups(ModelParametersComplexType castor, TimeZone timeZone, String fileName) throws IOException {
		if (castor == null) throw new IllegalArgumentException("castor == null");
		if (timeZone == null) throw new IllegalArgumentException("timeZone == null");
		if (fileName == null) throw new IllegalArgumentException("fileName == null");

		version = castor.getVersion();

		ArrayList<PiModelParameterGroup> list = new ArrayList<PiModelParameterGroup>();
		for (int i = 0, n = castor.getGroupCount(); i < n; i++) {
			ModelParameterGroupComplexType parameterGroupComplexType = castor.getGroup(i);
			PiModelParameterGroup paramGroup = PiModelParameterGroup.createFromCastor(parameterGroupComplexType, timeZone, fileName);
			list.add(paramGroup);
		}
		// Filtering here means every lookup and any later write see at most one version of each
		// unmodified group.
		this.modifiedOrDefaultList = getModifiedOrDefaultParameterGroups(list);
	}
	public String getVersion() {
		return version.toString();
	}

	public int size() {
		return modifiedOrDefaultList.size();
	}

	public PiModelParameterGroup get(int index) {
		if (index < 0 || index >= modifiedOrDefaultList.size()) throw new IllegalArgumentException("index < 0 or index > " + (modifiedOrDefaultList.size() - 1));
		return modifiedOrDefaultList.get(index);
	}

	public PiModelParameterGroup[] toArray() {
		return modifiedOrDefaultList.toArray(new PiModelParameterGroup[modifiedOrDefaultList.size()]);
	}

	public void add(PiModelParameterGroup piModelParameterGroup) {
		if (piModelParameterGroup == null) throw new IllegalArgumentException("piModelParameterGroup == null");
		modifiedOrDefaultList.add(piModelParameterGroup);
	}

	/**
	 * The time zone goes to each group, which throws for a null zone or for a group whose
	 * parameters were never set.
	 */
	public ModelParametersComplexType getCastorObject(TimeZone timeZone) throws IOException {
		ModelParametersComplexType castor = new ModelParametersComplexType();
		castor.setVersion(version);

		int n = modifiedOrDefaultList.size();
		for (int i = 0; i < n; i++) {
			PiModelParameterGroup group = modifiedOrDefaultList.get(i);
			castor.addGroup(group.getCastorObject(timeZone));
		}
		return castor;
	}

	/**
	 * The group id must match exactly while the parameter name ignores case; every group with that
	 * id is searched in list order before null is returned.
	 */
	public PiModelParameter getParameter(String groupId, String parameterName) {
		for (PiModelParameterGroup group : modifiedOrDefaultList) {
			if (group.getId().equals(groupId))
				for (PiModelParameter parameter : group.getParameters().toList()) {
					if (parameter.getName().equalsIgnoreCase(parameterName))
						return parameter;
				}
		}
		return null;
	}

	public PiModelParameter getParameterByGroupName(String groupName, String parameterName) {
		// Groups without a name are skipped, and the group name comparison ignores case.
		for (PiModelParameterGroup group : modifiedOrDefaultList) {
			if (group.getName() != null && group.getName().equalsIgnoreCase(groupName)) {
				for (PiModelParameter parameter : group.getParameters().toList()) {
					if (parameter.getName().equalsIgnoreCase(parameterName))
						return parameter;
				}
			}
		}
		return null;
	}

	public PiModelParameterGroup getParameterGroup(String groupId) {
		for (PiModelParameterGroup group : modifiedOrDefaultList) {
			if (group.getId().equals(groupId))
				return group;
		}
		return null;
	}

	public PiModelParameterGroup getParameterGroupByName(String groupName) {
		// Returns only the first group whose name matches ignoring case;
		// getAllParameterGroupsByName returns every match.
		for (PiModelParameterGroup group : modifiedOrDefaultList) {
			if (group.getName() != null &&  group.getName().equalsIgnoreCase(groupName))
				return group;
		}
		return null;
	}

	public List<PiModelParameterGroup> getAllParameterGroupsByName(String groupName){
		return getModifiedOrDefaultParameterGroupsByName(groupName);
	}
	
	private List<PiModelParameterGroup> getModifiedOrDefaultParameterGroupsByName(String groupName) {
		// A new list is built on each call, so changing it does not change this collection.
		List<PiModelParameterGroup> groups = new ArrayList<PiModelParameterGroup>();
		for (PiModelParameterGroup group : modifiedOrDefaultList) {
			if (group.getName() != null &&  group.getName().equalsIgnoreCase(groupName))
				groups.add(group);
		}
		return groups;
	}

	// Each unmodified group is replaced by its modified counterpart when one exists
	private List<PiModelParameterGroup> getModifiedOrDefaultParameterGroups(ArrayList<PiModelParameterGroup> list) {		
		List<PiModelParameterGroup> groups = new ArrayList<PiModelParameterGroup>();
		for (PiModelParameterGroup group : list) {
			PiModelParameterGroup modifiedGroup = null;
			for (PiModelParameterGroup group2 :  list)
				if (group.getId().equals(group2.getId()) && group2.isModified() && (group.getName() == null || group.getName().equals(group2.getName()))) {
					modifiedGroup = group2;
					break;
				}
			// Modified groups never enter the result on their own, so a modified group without an
			// unmodified group of the same id is dropped. Example: [g1 unmodified, g1 modified, g2
			// modified] yields [g1 modified].
			if (!group.isModified()) {
				if (modifiedGroup != null) 
					groups.add(modifiedGroup); 
				else
					groups.add(group);
			}
		}
		return groups;
	}

	private PiModelParameter getFirstOccurrence(String parameterId, boolean ignoreCase) {
		PiModelParameter res = null;
		int n = modifiedOrDefaultList.size();
		for (int i = 0; i < n; i++) {
			PiModelParameterGroup group = modifiedOrDefaultList.get(i);
			// The lookup key pairs the parameter id with the group id, so each group is searched
			// for its own key.
			CompoundKey<String, String> key = new CompoundKey<String, String>(parameterId, group.getId());
			if (ignoreCase)
				res = group.getParameters().getIgnoreCase(key);
			else
				res = group.getParameters().get(key);

			if (res != null) return res;
		}
		return res;
	}

	public PiModelParameter getFirstOccurrence(String parameterId) {
		return getFirstOccurrence(parameterId, false);
	}

	public PiModelParameter getFirstOccurrenceIgnoreCase(String parameterId) {
		return getFirstOccurrence(parameterId, true);
	}
}
