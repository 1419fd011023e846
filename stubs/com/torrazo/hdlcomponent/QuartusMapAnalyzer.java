/*
 * Stand-in for the FPGA vendor's synthesis tool (its analysis run over HDL files), which is not
 * had here. It synthesises nothing: it reads the module headers of Verilog files and the entity
 * headers of VHDL files and reports each module's name, parameters (with their values) and ports
 * (direction and width, the width worked out from the parameter values).
 */
package com.torrazo.hdlcomponent;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.torrazo.entityinterfaces.FileType;
import com.torrazo.entityinterfaces.IPort;
import com.torrazo.entityinterfaces.message.EMessageID;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.entityinterfaces.parameterext.IParameterHDLType.VHDLGenericType;
import com.torrazo.minieval2.IMiniEval2SymbolTable;
import com.torrazo.minieval2.MiniEval2Factory;
import com.torrazo.minieval2.MiniEvalExpression;
import com.torrazo.minieval2.dataflow.MiniEvalValue;
import com.torrazo.sopcmodel.util.MessageUtils;
import com.torrazo.sopcmodel.util.ParameterDescriptor;
import com.torrazo.sopcmodel.util.Port;
import com.torrazo.utilities.AltFile;

public abstract class QuartusMapAnalyzer {

	protected File fileToAnalyze;
	protected final List<File> supportFiles = new ArrayList<File>();
	protected IMessageLogger logger;

	public void setFileToAnalyze(File file) {
		fileToAnalyze = file;
	}

	public void setFileToAnalyze(String path) {
		fileToAnalyze = new File(path);
	}

	public void addSupportFile(File file) {
		supportFiles.add(file);
	}

	public void setLogger(IMessageLogger logger) {
		this.logger = logger;
	}

	/** The modules of the file to analyze and the support files, with the given parameter values. */
	protected List<ModuleDescription> parseFiles(Map<String, String> values) {
		List<ModuleDescription> result = new ArrayList<ModuleDescription>();
		List<File> files = new ArrayList<File>();
		if (fileToAnalyze != null)
			files.add(fileToAnalyze);
		files.addAll(supportFiles);
		for (File f : files) {
			String text = AltFile.readFile(f);
			if (text == null) {
				MessageUtils.errorF(logger, null, EMessageID.Other, "FILE_NOT_READABLE", f.getPath());
				continue;
			}
			String name = f.getName().toLowerCase();
			if (name.endsWith(".vhd") || name.endsWith(".vhdl"))
				result.addAll(parseVhdl(text, values));
			else
				result.addAll(parseVerilog(text, name.endsWith(".sv") ? FileType.SYSTEM_VERILOG : FileType.VERILOG, values));
		}
		return result;
	}

	private static final Pattern VERILOG_MODULE = Pattern.compile("\\bmodule\\s+(\\w+)\\s*");
	private static final Pattern VERILOG_PARAMETER = Pattern.compile("(?:parameter\\s+)?(?:integer\\s+|\\[[^\\]]*\\]\\s*)?(\\w+)\\s*=\\s*(.+)", Pattern.DOTALL);
	private static final Pattern VERILOG_PORT = Pattern.compile(
			"(?:(input|output|inout)\\s+)?(?:(?:wire|reg|logic|signed)\\s+)*(?:\\[([^:\\]]+):([^\\]]+)\\]\\s*)?(\\w+)", Pattern.DOTALL);

	static List<ModuleDescription> parseVerilog(String text, FileType type, Map<String, String> values) {
		text = text.replaceAll("(?s)/\\*.*?\\*/", " ").replaceAll("//[^\\n]*", " ");
		List<ModuleDescription> result = new ArrayList<ModuleDescription>();
		Matcher m = VERILOG_MODULE.matcher(text);
		int from = 0;
		while (m.find(from)) {
			ModuleDescription md = new ModuleDescription(m.group(1), type);
			int pos = m.end();
			Map<String, String> params = new LinkedHashMap<String, String>();
			if (text.charAt(pos) == '#') {
				int open = text.indexOf('(', pos);
				int close = closing(text, open);
				for (String item : splitTop(text.substring(open + 1, close), ','))
					addVerilogParameter(item, params);
				pos = close + 1;
			}
			int end = text.indexOf("endmodule", pos);
			if (end < 0)
				end = text.length();
			String body = text.substring(pos, end);
			List<String[]> ports = new ArrayList<String[]>();
			int open = body.indexOf('(');
			int semi = body.indexOf(';');
			String rest = body;
			if (open >= 0 && (semi < 0 || open < semi)) {
				int close = closing(body, open);
				String[] last = {null, null, null};
				for (String item : splitTop(body.substring(open + 1, close), ','))
					last = addVerilogPort(item, last, ports);
				rest = body.substring(close + 1);
			}
			for (String statement : rest.split(";")) {
				String s = statement.trim();
				if (s.startsWith("parameter"))
					for (String item : splitTop(s.substring("parameter".length()), ','))
						addVerilogParameter(item, params);
				else if (s.matches("(?s)(input|output|inout)\\b.*")) {
					String[] last = {null, null, null};
					for (String item : splitTop(s, ','))
						last = declareVerilogPort(item, last, ports);
				}
			}
			describe(md, params, ports, values, false);
			result.add(md);
			from = end;
		}
		return result;
	}

	private static void addVerilogParameter(String item, Map<String, String> params) {
		Matcher p = VERILOG_PARAMETER.matcher(item.trim());
		if (p.matches())
			params.put(p.group(1), p.group(2).trim());
	}

	/** An ANSI port list item; without a direction it takes the previous item's direction and range. */
	private static String[] addVerilogPort(String item, String[] last, List<String[]> ports) {
		Matcher p = VERILOG_PORT.matcher(item.trim());
		if (!p.matches())
			return last;
		String[] port;
		if (p.group(1) == null && last[0] == null) {
			port = new String[] {null, null, null, p.group(4)};
		} else if (p.group(1) == null) {
			port = new String[] {last[0], last[1], last[2], p.group(4)};
		} else {
			port = new String[] {p.group(1), p.group(2), p.group(3), p.group(4)};
		}
		for (String[] existing : ports)
			if (existing[3].equals(port[3])) {
				System.arraycopy(port, 0, existing, 0, 3);
				return port;
			}
		ports.add(port);
		return port;
	}

	/** A body declaration such as "input [7:0] a, b": fills in the direction and range of ports. */
	private static String[] declareVerilogPort(String item, String[] last, List<String[]> ports) {
		String[] port = addVerilogPort(item, last, new ArrayList<String[]>());
		for (String[] existing : ports)
			if (existing[3].equals(port[3]))
				System.arraycopy(port, 0, existing, 0, 3);
		return port;
	}

	private static final Pattern VHDL_ENTITY = Pattern.compile("(?i)\\bentity\\s+(\\w+)\\s+is\\b");
	private static final Pattern VHDL_ITEM = Pattern.compile("(?is)\\s*([\\w\\s,]+?)\\s*:\\s*(?:(in|out|inout|buffer)\\s+)?(\\w+)\\s*(?:\\((.*)\\))?\\s*(?::=\\s*(.*?))?\\s*");
	private static final Pattern VHDL_RANGE = Pattern.compile("(?is)(.+?)\\s+(downto|to)\\s+(.+)");

	static List<ModuleDescription> parseVhdl(String text, Map<String, String> values) {
		text = text.replaceAll("--[^\\n]*", " ");
		List<ModuleDescription> result = new ArrayList<ModuleDescription>();
		Matcher m = VHDL_ENTITY.matcher(text);
		while (m.find()) {
			ModuleDescription md = new ModuleDescription(m.group(1), FileType.VHDL);
			Map<String, String> params = new LinkedHashMap<String, String>();
			Map<String, String> paramTypes = new HashMap<String, String>();
			List<String[]> ports = new ArrayList<String[]>();
			Matcher end = Pattern.compile("(?i)\\bend\\b").matcher(text);
			int stop = end.find(m.end()) ? end.start() : text.length();
			String header = text.substring(m.end(), stop);
			Matcher g = Pattern.compile("(?i)\\bgeneric\\s*\\(").matcher(header);
			if (g.find()) {
				int close = closing(header, g.end() - 1);
				for (String item : splitTop(header.substring(g.end(), close), ';')) {
					Matcher i = VHDL_ITEM.matcher(item);
					if (i.matches() && i.group(5) != null)
						for (String name : i.group(1).split("\\s*,\\s*")) {
							params.put(name.trim(), i.group(5).trim().replaceAll("^\"(.*)\"$", "\"$1\""));
							paramTypes.put(name.trim(), i.group(3));
						}
				}
			}
			Matcher p = Pattern.compile("(?i)\\bport\\s*\\(").matcher(header);
			if (p.find()) {
				int close = closing(header, p.end() - 1);
				for (String item : splitTop(header.substring(p.end(), close), ';')) {
					Matcher i = VHDL_ITEM.matcher(item);
					if (!i.matches() || i.group(2) == null)
						continue;
					String msb = null;
					String lsb = null;
					if (i.group(4) != null) {
						Matcher r = VHDL_RANGE.matcher(i.group(4).trim());
						if (r.matches()) {
							boolean down = r.group(2).equalsIgnoreCase("downto");
							msb = down ? r.group(1) : r.group(3);
							lsb = down ? r.group(3) : r.group(1);
						}
					}
					String dir = i.group(2).toLowerCase();
					dir = dir.equals("in") ? "input" : dir.equals("inout") ? "inout" : "output";
					for (String name : i.group(1).split("\\s*,\\s*"))
						ports.add(new String[] {dir, msb, lsb, name.trim()});
				}
			}
			describe(md, params, ports, values, true);
			for (ParameterDescriptor<?> pd : md.getParameters()) {
				String t = paramTypes.get(pd.getName());
				if (t != null && t.equalsIgnoreCase("std_logic_vector"))
					pd.setParameterHDLType(VHDLGenericType.STD_LOGIC_VECTOR);
			}
			result.add(md);
		}
		return result;
	}

	/** Adds the parameters and ports, working out widths from the values given or the defaults. */
	private static void describe(ModuleDescription md, Map<String, String> params, List<String[]> ports,
			Map<String, String> given, boolean vhdl) {
		final Map<String, String> effective = new HashMap<String, String>();
		for (Map.Entry<String, String> e : params.entrySet()) {
			String value = e.getValue();
			for (Map.Entry<String, String> g : given.entrySet())
				if (g.getKey().equalsIgnoreCase(e.getKey()))
					value = g.getValue();
			effective.put(e.getKey().toLowerCase(), value);
			ParameterDescriptor<?> pd = ParameterDescriptor.create();
			pd.setName(e.getKey());
			pd.setExistsOnChildHdl(true);
			if (e.getValue().matches("-?\\d+")) {
				pd.setType(int.class);
				pd.setDefaultValue(Integer.valueOf(e.getValue()));
				pd.setParameterHDLType(VHDLGenericType.INTEGER);
			} else {
				pd.setType(String.class);
				pd.setDefaultValue(e.getValue().replaceAll("^\"(.*)\"$", "$1"));
				pd.setParameterHDLType(VHDLGenericType.STRING);
			}
			md.addParameter(pd);
		}
		IMiniEval2SymbolTable symbols = new IMiniEval2SymbolTable() {
			public boolean contains(String name) {
				return get(name) != null;
			}

			public MiniEvalValue get(String name) {
				String v = effective.get(name.toLowerCase());
				return v != null && v.trim().matches("-?\\d+") ? MiniEvalValue.createValue(v.trim()) : null;
			}
		};
		for (String[] p : ports) {
			IPort.Direction dir = "input".equals(p[0]) ? IPort.Direction.Input
					: "inout".equals(p[0]) ? IPort.Direction.Bidir : IPort.Direction.Output;
			Port port;
			if (p[1] == null) {
				port = Port.create(p[3], "", dir, 1);
				port.setVhdlWidthExpression("1");
			} else {
				String msb = p[1].trim();
				String lsb = p[2].trim();
				Matcher minusOne = Pattern.compile("(.+?)\\s*-\\s*1").matcher(msb);
				String expression = lsb.equals("0") && minusOne.matches() ? minusOne.group(1).trim()
						: "(" + msb + ")-(" + lsb + ")+1";
				int width = -1;
				try {
					BigInteger w = MiniEval2Factory.createMiniEval().evaluate(MiniEvalExpression.create(expression), symbols).getIntValue();
					width = w.intValue();
					if (expression.matches("\\(\\d+\\)-\\(\\d+\\)\\+1"))
						expression = Integer.toString(width);
				} catch (Exception e) {
					// the width stays unknown until the parameters are known
				}
				port = Port.create(p[3], "", dir, width);
				port.setVhdlType(IPort.VhdlType.STD_LOGIC_VECTOR);
				port.setVhdlWidthExpression(expression);
			}
			md.addPort(port);
		}
	}

	/** The index of the parenthesis closing the one at open. */
	private static int closing(String text, int open) {
		int depth = 0;
		for (int i = open; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '(')
				depth++;
			else if (c == ')' && --depth == 0)
				return i;
		}
		return text.length();
	}

	/** The parts of the text between separators outside parentheses and quotes. */
	private static List<String> splitTop(String text, char separator) {
		List<String> parts = new ArrayList<String>();
		int depth = 0;
		boolean quoted = false;
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '"')
				quoted = !quoted;
			else if (!quoted && c == '(')
				depth++;
			else if (!quoted && c == ')')
				depth--;
			else if (!quoted && depth == 0 && c == separator) {
				parts.add(text.substring(start, i));
				start = i + 1;
			}
		}
		if (text.substring(start).trim().length() > 0)
			parts.add(text.substring(start));
		return parts;
	}
}
