package com.torrazo.sopc.generator;

import java.util.List;

import com.torrazo.entityinterfaces.message.IMessage;
import com.torrazo.entityinterfaces.message.IMessageLogger;

/** A report of a generation run, as text. */
public interface IGenerationReport {
	String getReport(List<Util.EntityGenerationInfo> entities, List<IMessage> messages, IMessageLogger logger);
}
