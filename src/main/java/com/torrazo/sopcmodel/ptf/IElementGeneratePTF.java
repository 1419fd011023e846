package com.torrazo.sopcmodel.ptf;

import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.utilities.altNode.AltNode;

/** An element that describes itself as a PTF MODULE section. */
public interface IElementGeneratePTF {
	AltNode generatePTF(IMessageLogger receiver);
}
