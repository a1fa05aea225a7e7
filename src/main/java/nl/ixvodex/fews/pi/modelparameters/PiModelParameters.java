/*
 * Keeps a group's parameters both as an ordered list and in a map keyed by each parameter's
 * compound key. Index lookups and toList use the list, while key lookups use the map.
 * Case-insensitive lookups use a second map with upper-cased keys, built on first use from the
 * main map and dropped whenever add changes the contents.
 */
package nl.ixvodex.fews.pi.modelparameters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.ixvodex.util.CompoundKey;

public class PiModelParameters {
	private Map<CompoundKey<String, String>, PiModelParameter> map;
	/**
	 * Stays null until the first getIgnoreCase, so a collection that is only searched by exact key
	 * never builds it.
	 */
	private Map<CompoundKey<String, String>, PiModelParameter> mapIgnoreCase = null;
	private ArrayList<PiModelParameter> array;

	public PiModelParameters(PiModelParameter[] parameters) {
		if (parameters == null) throw new IllegalArgumentException("parameters == null");
		this.map = new LinkedHashMap<CompoundKey<String, String>, PiModelParameter>(parameters.length);
		this.array = new ArrayList<PiModelParameter>(parameters.length);
		for (int i = 0, n = parameters.length; i < n; i++) {
			PiModelParameter parameter = parameters[i];
			// A duplicate key here replaces the earlier map entry while the list keeps both, so
			// size can exceed the number of keys; add rejects duplicates instead.
			map.put(parameter.getKey(), parameter);
			array.add(parameter);
		}
	}
	
	public PiModelParameters() {
		this.map = new HashMap<CompoundKey<String, String>, PiModelParameter>(0);
		this.array = new ArrayList<PiModelParameter>(0);
	}

	public int size() {
		return array.size();
	}

	public PiModelParameter get(int index) {
		if (index < 0 || index >= array.size()) throw new IllegalArgumentException("index < 0 || index >= array.length");
		return array.get(index);
	}

	public PiModelParameter get(CompoundKey<String, String> key) {
		if (key == null) throw new IllegalArgumentException("key == null");
		return map.get(key);
	}

	public PiModelParameter getIgnoreCase(CompoundKey<String, String> key) {
		if (key == null) throw new IllegalArgumentException("key == null");
		
		// Built only once and reused until add clears it.
		if(mapIgnoreCase == null)
			mapIgnoreCase = createMapIgnoreCase();
		CompoundKey<String, String> keyIgnoreCase = new CompoundKey<String, String>(key.getKey0().toUpperCase(), key.getKey1().toUpperCase());

		return mapIgnoreCase.get(keyIgnoreCase);			
	}

	public void add(PiModelParameter parameter) {
		if (parameter == null) throw new IllegalArgumentException("parameter == null");
		// The message joins the parameter id and group id with no separator between them.
		if (map.containsKey(parameter.getKey())) throw new IllegalStateException("Duplicate model parameter id (param id/group id):" + parameter.getId()
				+ parameter.getParameterGroup().getId());
		map.put(parameter.getKey(), parameter);
		// Clearing the cache makes the next getIgnoreCase rebuild it with the new parameter
		// included.
		mapIgnoreCase = null;
		array.add(parameter);
	}	
	
	public boolean containsKey(CompoundKey<String, String> key) {
		if (key == null) throw new IllegalArgumentException("key == null");
		return map.containsKey(key);
	}

	public List<PiModelParameter> toList() {
		// This is the internal list itself, so anything added through it is missing from both
		// maps.
		return array;
	}

	private Map<CompoundKey<String, String>, PiModelParameter> createMapIgnoreCase() {
		Map<CompoundKey<String, String>, PiModelParameter> res = new LinkedHashMap<CompoundKey<String, String>, PiModelParameter>(map.size());
		for (CompoundKey<String, String> key : map.keySet()) {
			// Keys that differ only in case become one key, and the entry that comes later in map
			// order replaces the earlier one.
			CompoundKey<String, String> newKey= new CompoundKey<String, String>(key.getKey0().toUpperCase(), key.getKey1().toUpperCase());
			res.put(newKey, map.get(key));
		}
		return res;
	}
}
