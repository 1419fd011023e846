package com.torrazo.entityinterfaces.moduleext;

/** A module that writes its HDL in one language. */
public interface IModuleGenerateHDL {
	public enum HDLLanguage {
		VERILOG,
		VHDL,
	}
}
