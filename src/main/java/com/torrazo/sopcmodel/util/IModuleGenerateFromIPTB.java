package com.torrazo.sopcmodel.util;

/** A module that generates the files a project tool asks for. */
public interface IModuleGenerateFromIPTB {
	public enum EIPTBFileType {
		SYNTHESIS,
		SIMULATION,
	}
}
