/*
 * Holds one model parameter group as read from or written to the Castor-bound parameters XML: its
 * id, descriptive fields, flags, a valid period and its parameters. createFromCastor builds the
 * group first, then builds each parameter with that group as its owner, and attaches the parameter
 * collection last. getCastorObject reverses the conversion and requires the parameters to have
 * been set. The period given at construction is kept so that restoreValidPeriod can undo
 * setValidPeriod. equals and hashCode use the id alone, so groups with the same id compare equal
 * whatever their other fields.
 */
package nl.ixvodex.fews.pi.modelparameters;

import java.io.IOException;
import java.util.TimeZone;

import nl.ixvodex.fews.castor.pi.ModelParameterComplexType;
import nl.ixvodex.fews.castor.pi.ModelParameterGroupComplexType;
import nl.ixvodex.fews.castor.pi.ModelParameterGroupComplexTypeChoice;
import nl.ixvodex.fews.pi.PiPeriodCondition;
import nl.ixvodex.util.ObjectArrayUtils;

public class PiModelParameterGroup {
	private final String id;
	private String name;
	private String description;
	private boolean readOnly;
	private String locationId;
	private String model;
	private boolean modified;
	private PiModelParameters parameters = null;

	/**
	 * Never changes after construction; restoreValidPeriod copies it back into validPeriod to
	 * discard any period set later.
	 */
	private final PiPeriodCondition validPeriodOrig;
	private PiPeriodCondition validPeriod;

	public static PiModelParameterGroup createFromCastor(ModelParameterGroupComplexType castor, TimeZone defaultTimeZone,
			String fileName) throws IOException {
		if (castor == null) throw new IllegalArgumentException("castor == null");
		if (defaultTimeZone == null) throw new IllegalArgumentException("defaultTimeZone == null");
		if (fileName == null) throw new IllegalArgumentException("fileName == null");

		PiPeriodCondition period;
		// A missing period in the XML becomes ANY_PERIOD, and getCastorObject writes ANY_PERIOD
		// back as no period, so a group without a period round-trips unchanged.
		if(castor.getValidPeriod() != null)
			period = PiPeriodCondition.createFromCastor(castor.getValidPeriod());
		else				
			period = PiPeriodCondition.ANY_PERIOD;
		PiModelParameterGroup res = new PiModelParameterGroup(castor.getId(), period);

		res.setName(castor.getName());
		res.setDescription(castor.getDescription());

		res.setLocationId(castor.getLocationId());
		res.setModel(castor.getModel());
		res.setReadOnly(castor.getReadonly());
		res.setModified(castor.getModified());

		ModelParameterGroupComplexTypeChoice choice = castor.getModelParameterGroupComplexTypeChoice();
		// Only the flat parameter list is converted; a group that lists parameters per ensemble
		// stops the whole load.
		if (choice.getEnsembleCount() > 0)
			throw new UnsupportedOperationException("Configuration of parameters per ensemble not implemented yet");

		PiModelParameter[] parameters = new PiModelParameter[choice.getParameterCount()];
		// ii counts the filled slots, and every iteration fills one, so the resize below keeps the
		// array at its full length.
		int ii =0;
		for (int i = 0, n = choice.getParameterCount(); i < n; i++) {
			ModelParameterComplexType parameterComplexType = choice.getParameter(i);
			// Each parameter is created with res as its group, which is why the group must exist
			// before its parameters do.
			PiModelParameter parameter = PiModelParameter.createFromCastor(parameterComplexType, defaultTimeZone, res);
			parameters[ii++] = parameter;
		}
		res.setModelParameters(new PiModelParameters(ObjectArrayUtils.resize(parameters, ii)));
		return res;
	}

	public PiModelParameterGroup(String id, PiPeriodCondition validPeriod) {
		if (id == null) throw new IllegalArgumentException("id == null");
		// Replacing null with ANY_PERIOD keeps validPeriod non-null, which getCastorObject relies
		// on when it calls equals on it.
		if (validPeriod == null) validPeriod = PiPeriodCondition.ANY_PERIOD;

		this.id = id;

		this.validPeriodOrig = validPeriod;
		this.validPeriod = validPeriod; 
	}

	public void setModelParameters(PiModelParameters parameters) {
		this.parameters = parameters;
	}

	
	public String getId() {
		return id; 
	}

	public String getName() {
		return name; 
	}

	public void setName(String name) {		
		this.name = name; 
	}

	public String getDescription() {
		return description; 
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isReadOnly() {
		return readOnly;
	}
	
	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}
	
	
	public boolean isModified() {
		return modified;
	}	
	
	public void setModified(boolean modified) {
		this.modified = modified;
	}	
	
	
	public String getLocationId() {
		return locationId; 
	}

	public void setLocationId(String locationId) {		
		this.locationId = locationId; 
	}

	public String getModel() {
		return model; 
	}

	public void setModel(String model) {
		this.model = model; 
	}

	
	public PiPeriodCondition getValidPeriod() {
		return validPeriod;
	}

	
	public void setValidPeriod(PiPeriodCondition period) {
		if (period == null) period = PiPeriodCondition.ANY_PERIOD;
		this.validPeriod = period;
	}

	public void restoreValidPeriod() {
		this.validPeriod = validPeriodOrig;
	}

	public PiModelParameters getParameters() {
		return parameters;
	}

	public ModelParameterGroupComplexType getCastorObject(TimeZone timeZone) throws IOException {
		if (timeZone == null) throw new IllegalArgumentException("timeZone == null");
		// Both the modified check and the choice conversion iterate the parameters, so a group
		// built by the constructor needs setModelParameters before it can be written.
		if (parameters == null) throw new IllegalStateException("this.parameters == null");
		ModelParameterGroupComplexType groupComplexType = new ModelParameterGroupComplexType();
		groupComplexType.setId(id);
		groupComplexType.setName(name);
		groupComplexType.setReadonly(readOnly);
		groupComplexType.setModified(checkIfParametersModified());
		groupComplexType.setDescription(description);
		groupComplexType.setLocationId(locationId);
		groupComplexType.setModel(model);
		// This replaces the value set from checkIfParametersModified, so the written flag is the
		// group's own modified field.
		groupComplexType.setModified(modified);
		groupComplexType.setValidPeriod(validPeriod.equals(PiPeriodCondition.ANY_PERIOD) ? null : validPeriod.getCastorObject());

		groupComplexType.setModelParameterGroupComplexTypeChoice(getModelParameterGroupChoice(timeZone));
		return groupComplexType;
	}

	private boolean checkIfParametersModified() {
		// Returns true at the first parameter reporting modified; an empty collection gives false.
		for (int i=0; i<parameters.size(); i++)
		{
			if (parameters.get(i).isModified())
				return true;
		}
		return false;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;

		if (!(o instanceof PiModelParameterGroup)) return false;
		// Equal ids always give equal hash codes, so this only rejects groups with different ids
		// early before the id comparison.
		if (this.hashCode() != o.hashCode()) return false;

		PiModelParameterGroup parameterGroup = (PiModelParameterGroup) o;
		return id.equals(parameterGroup.id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
	
	@Override
	public String toString(){
		// For example, name "Soil" with id "g1" gives "Soil (g1)", while a null name or the name
		// "g1" gives just "g1".
		return (name == null || name.equals(id)) ? id : name + " (" + id + ')';
	}	

	/**
	 * The copy takes the current valid period as both its current and its restorable period, and
	 * its modified flag is not copied, so it starts as false.
	 */
	public final PiModelParameterGroup createCopyNewParameters(PiModelParameters parameters) {
		PiModelParameterGroup group = new PiModelParameterGroup(id, validPeriod);
		group.setName(name);
		group.setDescription(description);
		group.setLocationId(locationId);
		group.setModel(model);
		group.setReadOnly(readOnly);
		group.setModelParameters(parameters);
		
		return group;
	}


	private ModelParameterGroupComplexTypeChoice getModelParameterGroupChoice(TimeZone timeZone) throws IOException {
		if (timeZone == null) throw new IllegalArgumentException("timeZone == null");

		ModelParameterGroupComplexTypeChoice choice = new ModelParameterGroupComplexTypeChoice();
		int n = parameters.size();
		// Parameters are written in collection order, which is the order they were read or added.
		for (int i =0; i<n; i++)
		{
			PiModelParameter param = parameters.get(i);
			choice.addParameter(param.getCastorObject(timeZone));
		}
		return choice;
	}
}
