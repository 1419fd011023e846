package com.torrazo.hdlwriter;

import com.torrazo.entityinterfaces.moduleext.IModuleGenerateFileSets.EFilesetPurpose;

/** How HDL is written: its language, from the file set's purpose, and its header comment. */
public class EntityHdlOptions {

	private final EFilesetPurpose purpose;
	private String headerComment;

	public EntityHdlOptions(EFilesetPurpose purpose) {
		this.purpose = purpose;
	}

	public boolean isVhdl() {
		return purpose == EFilesetPurpose.SYNTH_VHDL || purpose == EFilesetPurpose.SIM_VHDL;
	}

	public String getHeaderComment() {
		return headerComment;
	}

	public void setHeaderComment(String headerComment) {
		this.headerComment = headerComment;
	}
}
