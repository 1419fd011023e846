package com.torrazo.hdlwriter;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.torrazo.entityinterfaces.IParameterDescriptor;
import com.torrazo.entityinterfaces.IPort;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.entityinterfaces.moduleext.IModuleGenerateFileSets.EFilesetPurpose;
import com.torrazo.sopcmodel.components.tclmodule.LiveModule;
import com.torrazo.sopcmodel.internal.util.Misc;

/**
 * Writes a wrapper module: a module named outputName with the instance's ports (the terminated
 * ones left out) holding one instance of the inner HDL module, given the instance's HDL parameter
 * values, its terminated ports tied to their values.
 */
public class WrapperGenerator {

	/** A wrapper around the class's top-level HDL module. */
	public static void generateWrapper(OutputStream os, LiveModule lm, String outputName, EFilesetPurpose purpose,
			String headerComment, IMessageLogger logger) {
		generateWrapper(os, lm, outputName, lm.getLiveModuleClass().getTopLevelHdlModule(), purpose, headerComment, logger);
	}

	public static void generateWrapper(OutputStream os, LiveModule lm, String outputName, String innerName,
			EFilesetPurpose purpose, String headerComment, IMessageLogger logger) {
		boolean vhdl = new EntityHdlOptions(purpose).isVhdl();
		Map<IPort, BigInteger> terminated = lm.getTerminatedValues();
		List<IPort> ports = new ArrayList<IPort>();
		Map<String, String> portMap = new LinkedHashMap<String, String>();
		for (IPort port : EntityHDLWriter.ports(lm)) {
			BigInteger value = terminated.get(port);
			if (value == null) {
				ports.add(port);
				portMap.put(port.getName(), port.getName());
			} else if (port.getDirection() == IPort.Direction.Input) {
				portMap.put(port.getName(), EntityHDLWriter.constant(vhdl, value, port));
			} else {
				portMap.put(port.getName(), null);
			}
		}
		Map<String, String> parameters = new LinkedHashMap<String, String>();
		for (IParameterDescriptor<?> pd : lm.getHdlParameters()) {
			String value = lm.getValueString(pd.getName());
			if (value != null)
				parameters.put(pd.getName(), render(vhdl, Misc.upgradePrimitiveType(pd.getType()), value));
		}
		PrintWriter pw = EntityHDLWriter.writer(os);
		EntityHDLWriter.header(pw, vhdl, headerComment);
		EntityHDLWriter.openModule(pw, vhdl, outputName, ports);
		EntityHDLWriter.begin(pw, vhdl);
		EntityHDLWriter.instance(pw, vhdl, innerName, innerName + "_inst", parameters, portMap);
		EntityHDLWriter.closeModule(pw, vhdl, outputName);
		pw.flush();
	}

	/** Numbers as they are, texts quoted, booleans as the language writes them. */
	private static String render(boolean vhdl, Class<?> type, String value) {
		if (type == Boolean.class)
			return vhdl ? value : (Boolean.parseBoolean(value) ? "1" : "0");
		if (type == String.class)
			return "\"" + value + "\"";
		return value;
	}
}
