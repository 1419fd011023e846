/*
 * Writes Verilog or VHDL through a set of small emitters that must run in a fixed order: header,
 * openModule, signal declarations, begin, the body, closeModule. writeHDL first maps each port to
 * a net name, using the border map to tie child ports to top ports and the connections to join
 * child ports through declared wires, and then emits each child. A child is written as its inline
 * HDL, as constant assignments, or as an instance whose module name comes from the callbacks.
 * writeInlinedModule uses the same emitters for a module's own body. Both methods flush the stream
 * they write to but do not close it.
 */
package com.torrazo.hdlwriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.torrazo.entityinterfaces.FileType;
import com.torrazo.entityinterfaces.IConnection;
import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.IPort;
import com.torrazo.entityinterfaces.etcprivate.IModuleGenerateInline;
import com.torrazo.entityinterfaces.etcprivate.IModuleGetDirectConstants;
import com.torrazo.entityinterfaces.etcprivate.moduleext.simulation.IModuleGetDirectPaths;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.entityinterfaces.moduleext.IGenerateCallbacks;
import com.torrazo.entityinterfaces.moduleext.IModuleSystem2;

/**
 * Writes Verilog or VHDL text for a module: its ports, and inside it either the children of its
 * system (instances wired by the system's connections and border map, constants assigned) or its
 * own inline body (direct constants, direct paths, inline HDL).
 */
public class EntityHDLWriter {

	/**
	 * Writes a top module named outputName with the module's ports, instantiating the children of
	 * the system. With a null stream the text goes to a new file got from the callbacks.
	 */
	public static void writeHDL(String outputName, IModule module, IModuleSystem2 system, EntityHdlOptions options,
			IGenerateCallbacks link, IMessageLogger logger, OutputStream out) throws IOException {
		// This one flag picks the file extension and the syntax of every emitter call.
		boolean vhdl = options.isVhdl();
		// With no stream a file is asked for: outputName "top" gives "top.vhd" or "top.v".
		if (out == null)
			out = link.getOutputStream(outputName + (vhdl ? ".vhd" : ".v"), vhdl ? FileType.VHDL : FileType.VERILOG,
					IGenerateCallbacks.FileCategory.FILESET);
		// The top ports follow the order of the connection points and then of their ports, and the
		// port list is written in that order.
		List<IPort> topPorts = ports(module);
		Map<IPort, String> nets = new HashMap<IPort, String>();
		// Insertion order is kept so that wires are declared in the order the connections give
		// them.
		Map<String, Integer> wires = new LinkedHashMap<String, Integer>();
		// For an exported child point, each inner port is matched by name, then role, then
		// position i, and it uses the top port's name as its net, so no wire is declared for it.
		for (Map.Entry<IConnectionPoint, IConnectionPoint> e : system.getBorderConnectionPointMap().entrySet()) {
			List<IPort> inner = e.getKey().getPorts();
			List<IPort> outer = e.getValue().getPorts();
			for (int i = 0; i < inner.size(); i++) {
				IPort match = match(inner.get(i), outer, i);
				if (match != null)
					nets.put(inner.get(i), match.getName());
			}
		}
		// Connection ends are matched only by name or role, because -1 turns off the positional
		// fallback, and start ports with no match are skipped.
		for (IConnection c : system.getConnections()) {
			List<IPort> starts = c.getStart().getPorts();
			List<IPort> ends = c.getEnd().getPorts();
			for (int i = 0; i < starts.size(); i++) {
				IPort sp = starts.get(i);
				IPort ep = match(sp, ends, -1);
				if (ep == null)
					continue;
				// A net already set on either side is reused, the start side first, so a
				// connection to an exported port joins the top port; otherwise a new wire is named
				// module_point_port, for example "pll_c0_clk", with the start port's width.
				String net = nets.get(sp) != null ? nets.get(sp) : nets.get(ep);
				if (net == null) {
					net = c.getStart().getModule().getName() + "_" + c.getStart().getName() + "_" + sp.getName();
					wires.put(net, width(sp));
				}
				nets.put(sp, net);
				nets.put(ep, net);
			}
		}
		PrintWriter pw = writer(out);
		header(pw, vhdl, options.getHeaderComment());
		openModule(pw, vhdl, outputName, topPorts);
		for (Map.Entry<String, Integer> w : wires.entrySet())
			signal(pw, vhdl, w.getKey(), w.getValue());
		begin(pw, vhdl);
		// n counts every child, including inline and constant ones, so a fallback name "inst2"
		// means the third child.
		int n = 0;
		for (IModule child : system.getModules()) {
			IModuleGenerateInline inline = child.getExtension(IModuleGenerateInline.class);
			IModuleGetDirectConstants constants = child.getExtension(IModuleGetDirectConstants.class);
			// A constants extension that returns a null map is treated as absent, so the child is
			// instantiated instead.
			if (constants != null && constants.getDirectConstants() == null)
				constants = null;
			// Inline HDL takes precedence over constants, and constants over an instance.
			if (inline != null) {
				inline.writeInlineHDL(pw, vhdl ? FileType.VHDL : FileType.VERILOG, null);
			} else if (constants != null) {
				for (IPort port : ports(child)) {
					BigInteger value = constants.getDirectConstants().get(port.getName());
					// Only ports that have both a constant and a net are assigned; a 4-bit port
					// with value 5 gives "assign net = 4'd5;" in Verilog.
					if (value != null && nets.get(port) != null)
						assign(pw, vhdl, nets.get(port), constant(vhdl, value, port));
				}
			} else {
				// The child is generated through the callbacks, which return the module name and
				// parameter values that the instance needs.
				IGenerateCallbacks.IInstantiationInfo info = link.triggerChildInstantiation(child, vhdl ? FileType.VHDL : FileType.VERILOG);
				Map<String, String> portMap = new LinkedHashMap<String, String>();
				for (IPort port : ports(child)) {
					String net = nets.get(port);
					// Unconnected inputs are tied to zero (a 1-bit Verilog input gets "1'd0"), and
					// unconnected outputs and bidirs keep a null net and are left open.
					if (net == null && port.getDirection() == IPort.Direction.Input)
						net = constant(vhdl, BigInteger.ZERO, port);
					portMap.put(port.getName(), net);
				}
				// The instance takes the child's name, else "inst" followed by the child's
				// position.
				instance(pw, vhdl, info.getChildModuleName(), child.getName() != null ? child.getName() : "inst" + n, info.getChildHdlParameters(), portMap);
			}
			n++;
		}
		closeModule(pw, vhdl, outputName);
		// Flushing pushes the text to the stream, which stays open for the caller.
		pw.flush();
	}

	/**
	 * Writes a module named outputName with the module's ports whose body is the module's own:
	 * its direct constants and direct paths, then its inline HDL when it has any.
	 */
	public static void writeInlinedModule(String outputName, IModule module, EntityHdlOptions options,
			IGenerateCallbacks link, IMessageLogger logger, OutputStream out) throws IOException {
		boolean vhdl = options.isVhdl();
		// The ports are collected the same way as in writeHDL, so the order is the same.
		List<IPort> ports = ports(module);
		PrintWriter pw = writer(out);
		header(pw, vhdl, options.getHeaderComment());
		openModule(pw, vhdl, outputName, ports);
		begin(pw, vhdl);
		// Constants are assigned straight onto the module's own port names, one for each port that
		// has a value.
		IModuleGetDirectConstants constants = module.getExtension(IModuleGetDirectConstants.class);
		if (constants != null && constants.getDirectConstants() != null)
			for (IPort port : ports) {
				BigInteger value = constants.getDirectConstants().get(port.getName());
				if (value != null)
					assign(pw, vhdl, port.getName(), constant(vhdl, value, port));
			}
		IModuleGetDirectPaths paths = module.getExtension(IModuleGetDirectPaths.class);
		if (paths != null && paths.getDirectPaths() != null)
			for (List<String> group : groups(paths, ports)) {
				// The first name is the driver, so group [x_in, y_out, z_out] gives y_out = x_in
				// and z_out = x_in.
				for (String driven : group.subList(1, group.size()))
					assign(pw, vhdl, driven, group.get(0));
			}
		// Inline HDL is written after the constants and paths, inside the same body.
		IModuleGenerateInline inline = module.getExtension(IModuleGenerateInline.class);
		if (inline != null)
			inline.writeInlineHDL(pw, vhdl ? FileType.VHDL : FileType.VERILOG, null);
		closeModule(pw, vhdl, outputName);
		pw.flush();
	}

	/** Each path group with its input (the driver) first. */
	private static List<List<String>> groups(IModuleGetDirectPaths paths, List<IPort> ports) {
		// Names that match no port are dropped, and input ports are put at the front: [o1, i, o2]
		// with i an input becomes [i, o1, o2].
		List<List<String>> result = new ArrayList<List<String>>();
		for (java.util.Collection<String> group : paths.getDirectPaths()) {
			List<String> ordered = new ArrayList<String>();
			for (String name : group)
				for (IPort p : ports)
					if (p.getName().equals(name) && p.getDirection() == IPort.Direction.Input)
						ordered.add(0, name);
					else if (p.getName().equals(name))
						ordered.add(name);
			// A group with fewer than two known ports has nothing to assign and is left out.
			if (ordered.size() > 1)
				result.add(ordered);
		}
		return result;
	}

	static List<IPort> ports(IModule module) {
		List<IPort> ports = new ArrayList<IPort>();
		for (IConnectionPoint cp : module.getConnectionPoints())
			if (cp.getPorts() != null)
				ports.addAll(cp.getPorts());
		return ports;
	}

	/** The port of the list with the same name, else the same role, else the one at index. */
	private static IPort match(IPort port, List<IPort> candidates, int index) {
		// A name match wins first, then a role match, which is tried only when the port's role is
		// not empty, and last the port at index, when index is within the list.
		for (IPort c : candidates)
			if (c.getName().equals(port.getName()))
				return c;
		for (IPort c : candidates)
			if (port.getRole() != null && port.getRole().length() > 0 && port.getRole().equals(c.getRole()))
				return c;
		return index >= 0 && index < candidates.size() ? candidates.get(index) : null;
	}

	static int width(IPort port) {
		// An unknown width (0 or less) counts as one bit.
		return Math.max(1, port.getWidth());
	}

	static boolean isVector(IPort port) {
		// A port typed as std_logic_vector counts as a vector even when it is one bit wide, and
		// then gets "(0 downto 0)" or "[0:0]".
		return port.getWidth() > 1 || port.getVhdlType() == IPort.VhdlType.STD_LOGIC_VECTOR;
	}

	static PrintWriter writer(OutputStream out) {
		return new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
	}

	static void header(PrintWriter pw, boolean vhdl, String comment) {
		// Each comment line gets the language's comment marker, and VHDL also gets the ieee
		// library clauses.
		if (comment != null)
			for (String line : comment.split("\n"))
				pw.println((vhdl ? "-- " : "// ") + line);
		if (vhdl) {
			pw.println();
			pw.println("library ieee;");
			pw.println("use ieee.std_logic_1164.all;");
			pw.println("use ieee.numeric_std.all;");
		}
		pw.println();
	}

	private static String range(boolean vhdl, IPort port) {
		if (!isVector(port))
			return vhdl ? "std_logic" : "";
		// Width 8 gives "std_logic_vector(7 downto 0)" or "[7:0]"; a Verilog scalar gives "",
		// which openModule leaves out.
		return vhdl ? "std_logic_vector(" + (width(port) - 1) + " downto 0)" : "[" + (width(port) - 1) + ":0]";
	}

	static void openModule(PrintWriter pw, boolean vhdl, String name, List<IPort> ports) {
		if (vhdl) {
			pw.println("entity " + name + " is");
			// The VHDL port clause is left out when there are no ports, and a semicolon follows
			// every port except the last.
			if (!ports.isEmpty()) {
				pw.println("\tport (");
				for (int i = 0; i < ports.size(); i++) {
					IPort p = ports.get(i);
					String dir = p.getDirection() == IPort.Direction.Input ? "in" : p.getDirection() == IPort.Direction.Output ? "out" : "inout";
					pw.println("\t\t" + p.getName() + " : " + dir + " " + range(true, p) + (i < ports.size() - 1 ? ";" : ""));
				}
				pw.println("\t);");
			}
			pw.println("end entity " + name + ";");
			pw.println();
			// The architecture is opened here so that signal declarations can follow before begin.
			pw.println("architecture rtl of " + name + " is");
		} else {
			pw.println("module " + name + " (");
			for (int i = 0; i < ports.size(); i++) {
				IPort p = ports.get(i);
				// The direction words are padded to six characters so that the port lines line up.
				String dir = p.getDirection() == IPort.Direction.Input ? "input " : p.getDirection() == IPort.Direction.Output ? "output" : "inout ";
				String r = range(false, p);
				pw.println("\t\t" + dir + " wire " + (r.isEmpty() ? "" : r + " ") + p.getName() + (i < ports.size() - 1 ? "," : ""));
			}
			pw.println("\t);");
		}
	}

	static void signal(PrintWriter pw, boolean vhdl, String name, int width) {
		if (vhdl)
			pw.println("\tsignal " + name + " : " + (width > 1 ? "std_logic_vector(" + (width - 1) + " downto 0)" : "std_logic") + ";");
		else
			pw.println("\twire " + (width > 1 ? "[" + (width - 1) + ":0] " : "") + name + ";");
	}

	static void begin(PrintWriter pw, boolean vhdl) {
		// Verilog has no begin keyword, so only a blank line is written.
		if (vhdl)
			pw.println("begin");
		pw.println();
	}

	static String constant(boolean vhdl, BigInteger value, IPort port) {
		// Verilog always uses a sized decimal literal: width 8 with value 255 gives "8'd255".
		if (!vhdl)
			return width(port) + "'d" + value;
		// For a VHDL scalar any nonzero value becomes '1'.
		if (!isVector(port))
			return value.signum() == 0 ? "'0'" : "'1'";
		return "std_logic_vector(to_unsigned(" + value + ", " + width(port) + "))";
	}

	static void assign(PrintWriter pw, boolean vhdl, String target, String value) {
		pw.println(vhdl ? "\t" + target + " <= " + value + ";" : "\tassign " + target + " = " + value + ";");
	}

	/** An instance; a null net leaves the port open. */
	static void instance(PrintWriter pw, boolean vhdl, String module, String instance, Map<String, String> parameters,
			Map<String, String> ports) {
		// A parameter section is written only when there are parameters, and a null net becomes
		// "open" in VHDL and empty parentheses in Verilog.
		List<String> params = new ArrayList<String>();
		for (Map.Entry<String, String> p : parameters.entrySet())
			params.add(vhdl ? p.getKey() + " => " + p.getValue() : "." + p.getKey() + " (" + p.getValue() + ")");
		List<String> conns = new ArrayList<String>();
		for (Map.Entry<String, String> p : ports.entrySet())
			conns.add(vhdl ? p.getKey() + " => " + (p.getValue() == null ? "open" : p.getValue())
					: "." + p.getKey() + " (" + (p.getValue() == null ? "" : p.getValue()) + ")");
		if (vhdl) {
			// Direct entity instantiation from the work library means no component declaration is
			// needed.
			pw.println("\t" + instance + " : entity work." + module);
			if (!params.isEmpty())
				pw.println("\t\tgeneric map (\n\t\t\t" + String.join(",\n\t\t\t", params) + "\n\t\t)");
			pw.println("\t\tport map (\n\t\t\t" + String.join(",\n\t\t\t", conns) + "\n\t\t);");
		} else {
			pw.println("\t" + module + (params.isEmpty() ? "" : " #(\n\t\t" + String.join(",\n\t\t", params) + "\n\t)") + " " + instance + " (");
			pw.println("\t\t" + String.join(",\n\t\t", conns));
			pw.println("\t);");
		}
		pw.println();
	}

	static void closeModule(PrintWriter pw, boolean vhdl, String name) {
		// In VHDL only the architecture is closed here, because openModule already closed the
		// entity.
		pw.println(vhdl ? "end architecture rtl; -- of " + name : "endmodule");
	}
}
