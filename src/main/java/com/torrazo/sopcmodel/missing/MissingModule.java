package com.torrazo.sopcmodel.missing;

import java.util.Map;

import com.torrazo.librarianinterfaces.IVersion;
import com.torrazo.sopcmodel.beanelement.BeanElementAnnotation;
import com.torrazo.sopcmodel.beanelement.BeanElementClass;
import com.torrazo.sopcmodel.beanelement.BeanModule;

/**
 * Stands for an instance of a module class that no library has, keeping its kind, version and
 * parameters as text; it has no connection points.
 */
public class MissingModule extends BeanModule {

	private String moduleKind;
	private IVersion moduleVersion;
	private Map<String, String> moduleParameters;

	public MissingModule(BeanElementClass<MissingModule> elementClass) {
		super(elementClass);
	}

	public static MissingModule create() {
		return BeanElementClass.newInstance(MissingModule.class);
	}

	public void setModuleKind(String moduleKind) {
		this.moduleKind = moduleKind;
	}

	public void setModuleVersion(IVersion moduleVersion) {
		this.moduleVersion = moduleVersion;
	}

	public Map<String, String> getModuleParameters() {
		return moduleParameters;
	}

	@BeanElementAnnotation.NotAParameter
	public void setModuleParameters(Map<String, String> moduleParameters) {
		this.moduleParameters = moduleParameters;
	}
}
