package com.torrazo.hdlcomponent;

import java.util.ArrayList;
import java.util.List;

import com.torrazo.entityinterfaces.FileType;
import com.torrazo.entityinterfaces.IPort;
import com.torrazo.entityinterfaces.message.IMessage;
import com.torrazo.sopcmodel.util.ParameterDescriptor;

/**
 * What analysis found of one HDL module: its name, the language of its file, its parameters and
 * ports, and the errors found in it. Names are matched ignoring case, as VHDL does.
 */
public class ModuleDescription {

	private final String moduleName;
	private final FileType fileType;
	private final List<ParameterDescriptor<?>> parameters = new ArrayList<ParameterDescriptor<?>>();
	private final List<IPort> ports = new ArrayList<IPort>();
	private final List<IMessage> errors = new ArrayList<IMessage>();

	public ModuleDescription(String moduleName, FileType fileType) {
		this.moduleName = moduleName;
		this.fileType = fileType;
	}

	public String getModuleName() {
		return moduleName;
	}

	/** VERILOG, SYSTEM_VERILOG or VHDL. */
	public FileType getFileType() {
		return fileType;
	}

	public void addParameter(ParameterDescriptor<?> parameter) {
		parameters.add(parameter);
	}

	public List<ParameterDescriptor<?>> getParameters() {
		return parameters;
	}

	public ParameterDescriptor<?> getParameter(String name) {
		for (ParameterDescriptor<?> p : parameters)
			if (p.getName().equalsIgnoreCase(name))
				return p;
		return null;
	}

	public void addPort(IPort port) {
		ports.add(port);
	}

	public List<IPort> getPorts() {
		return ports;
	}

	public IPort getPort(String name) {
		for (IPort p : ports)
			if (p.getName().equalsIgnoreCase(name))
				return p;
		return null;
	}

	public void addError(IMessage error) {
		errors.add(error);
	}

	public List<IMessage> getErrors() {
		return errors;
	}
}
