/*
 * One read-only set joins the Verilog and VHDL keyword lists, so a single contains() call tests a
 * name against both languages at once.
 */
package com.torrazo.hdlwriter.internal;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** The reserved words of Verilog and VHDL, in lower case. */
public class ReservedWords {

	/**
	 * The set is unmodifiable, so add or remove throws UnsupportedOperationException. Lookups are
	 * case-sensitive: "module" is found but "Module" is not, so a name must be lower-cased before
	 * it is tested. A word listed twice would be stored once.
	 */
	public static final Set<String> allReservedWords = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
			// Verilog
			"always", "and", "assign", "begin", "buf", "case", "casex", "casez", "default", "defparam", "else", "end",
			"endcase", "endfunction", "endmodule", "endtask", "for", "forever", "function", "if", "initial", "inout",
			"input", "integer", "localparam", "module", "nand", "negedge", "nor", "not", "or", "output", "parameter",
			"posedge", "reg", "repeat", "signed", "task", "tri", "wire", "while", "xnor", "xor", "generate",
			"endgenerate", "genvar", "logic",
			// VHDL
			"abs", "access", "after", "alias", "all", "architecture", "array", "assert", "attribute", "block", "body",
			"buffer", "bus", "component", "configuration", "constant", "disconnect", "downto", "elsif", "entity", "exit",
			"file", "guarded", "in", "is", "label", "library", "linkage", "literal", "loop", "map", "mod", "new", "next",
			"null", "of", "on", "open", "others", "out", "package", "port", "postponed", "procedure", "process", "pure",
			"range", "record", "register", "reject", "rem", "report", "return", "rol", "ror", "select", "severity",
			"shared", "signal", "sla", "sll", "sra", "srl", "subtype", "then", "to", "transport", "type", "unaffected",
			"units", "until", "use", "variable", "wait", "when", "with")));
}
