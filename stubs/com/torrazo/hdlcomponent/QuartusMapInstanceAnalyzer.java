/*
 * Stand-in for the FPGA vendor's synthesis tool run that elaborates one instance of a module with
 * given parameter values, which is not had here (see QuartusMapAnalyzer): it reads the headers
 * again and works the port widths out from the values given.
 */
package com.torrazo.hdlcomponent;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class QuartusMapInstanceAnalyzer extends QuartusMapAnalyzer {

	/** How a parameter value is written. */
	public enum ParameterType {
		BINARY("b"),
		DECIMAL("d"),
		ENUM("e"),
		STRING("s");

		private final String representation;

		ParameterType(String representation) {
			this.representation = representation;
		}

		public String getRepresentation() {
			return representation;
		}
	}

	private String entityName;
	private final Map<String, String> values = new LinkedHashMap<String, String>();

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	/** A binary value is taken as the number it writes. */
	public void addParameterValue(String name, String value, ParameterType type) {
		values.put(name, type == ParameterType.BINARY ? new BigInteger(value, 2).toString() : value);
	}

	/** The entity, described with the given values (all modules when no entity is named). */
	public List<ModuleDescription> analyze() {
		List<ModuleDescription> result = new ArrayList<ModuleDescription>();
		for (ModuleDescription md : parseFiles(values))
			if (entityName == null || md.getModuleName().equalsIgnoreCase(entityName))
				result.add(md);
		return result;
	}
}
