/*
 * Stand-in for the FPGA vendor's synthesis tool run that analyses a design, which is not had here
 * (see QuartusMapAnalyzer): it reports the modules found in the module and entity headers of the
 * files, with their parameters at their default values, and keeps the result as XML for caching.
 */
package com.torrazo.hdlcomponent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.torrazo.entityinterfaces.FileType;
import com.torrazo.entityinterfaces.IPort;
import com.torrazo.sopcmodel.util.ParameterDescriptor;
import com.torrazo.sopcmodel.util.Port;
import com.torrazo.utilities.Utilities;
import com.torrazo.utilities.altNode.AltNode;

public class QuartusMapDesignAnalyzer extends QuartusMapAnalyzer {

	private List<ModuleDescription> result;

	/** Always: the stand-in reads the files itself. */
	public boolean isQuartusMapAvailable() {
		return true;
	}

	public List<ModuleDescription> analyze() {
		result = parseFiles(Collections.<String, String>emptyMap());
		return result;
	}

	/** The last result as a node: a module node for each module, holding parameter and port nodes. */
	public AltNode getXmlResult() {
		if (result == null)
			return null;
		AltNode modules = new AltNode("modules");
		for (ModuleDescription md : result) {
			AltNode module = new AltNode("module");
			module.setValue("name", md.getModuleName());
			module.setValue("type", md.getFileType().name());
			for (ParameterDescriptor<?> pd : md.getParameters()) {
				AltNode p = new AltNode("parameter");
				p.setValue("name", pd.getName());
				p.setValue("value", pd.getDefaultValueString());
				p.setValue("hdlType", pd.getParameterHDLType().name());
				module.addChild(p);
			}
			for (IPort port : md.getPorts()) {
				AltNode p = new AltNode("port");
				p.setValue("name", port.getName());
				p.setValue("direction", port.getDirection().name());
				p.setValue("width", Integer.toString(port.getWidth()));
				p.setValue("expression", port.getVhdlWidthExpression());
				p.setValue("vhdlType", port.getVhdlType().name());
				module.addChild(p);
			}
			modules.addChild(module);
		}
		return modules;
	}

	/** The modules of a node written by getXmlResult. */
	public List<ModuleDescription> analyzeFromXml(AltNode modules) {
		List<ModuleDescription> mds = new ArrayList<ModuleDescription>();
		for (AltNode module : modules.getChildren("module")) {
			ModuleDescription md = new ModuleDescription(module.getValue("name"), FileType.valueOf(module.getValue("type")));
			for (AltNode p : module.getChildren("parameter")) {
				ParameterDescriptor<?> pd = ParameterDescriptor.create();
				pd.setName(p.getValue("name"));
				pd.setExistsOnChildHdl(true);
				pd.setParameterHDLType(Utilities.valueOf(
						com.torrazo.entityinterfaces.parameterext.IParameterHDLType.VHDLGenericType.class, p.getValue("hdlType")));
				boolean integer = p.getValue("value", "").matches("-?\\d+");
				pd.setType(integer ? int.class : String.class);
				pd.setDefaultValue(integer ? (Object) Integer.valueOf(p.getValue("value")) : p.getValue("value", ""));
				md.addParameter(pd);
			}
			for (AltNode p : module.getChildren("port")) {
				Port port = Port.create(p.getValue("name"), "", IPort.Direction.valueOf(p.getValue("direction")),
						Integer.parseInt(p.getValue("width")));
				port.setVhdlWidthExpression(p.getValue("expression", ""));
				port.setVhdlType(IPort.VhdlType.valueOf(p.getValue("vhdlType")));
				md.addPort(port);
			}
			mds.add(md);
		}
		return mds;
	}
}
