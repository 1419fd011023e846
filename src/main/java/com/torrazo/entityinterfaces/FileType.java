package com.torrazo.entityinterfaces;

/** The kinds of files a module's generation makes or lists. */
public enum FileType {
	VERILOG,
	VERILOG_ENCRYPT,
	SYSTEM_VERILOG,
	SYSTEM_VERILOG_ENCRYPT,
	VHDL,
	VHDL_ENCRYPT,
	SDC,
	HEX,
	MIF,
	BSF,
	OCP,
	OTHER,
}
