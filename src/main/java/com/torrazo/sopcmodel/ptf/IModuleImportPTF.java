package com.torrazo.sopcmodel.ptf;

import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.utilities.altNode.AltNode;

/** A module that takes its parameter values from a PTF MODULE section. */
public interface IModuleImportPTF {
	void importPTF(AltNode moduleSection, IMessageLogger logger);
}
