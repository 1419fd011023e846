/*
 * Compares levels by enum order, so with a Warning minimum Warning and Error pass and Debug and
 * Info are dropped; with a null inner logger nothing passes.
 */
package com.torrazo.hdlcomponent;

import com.torrazo.entityinterfaces.message.EMessageLevel;
import com.torrazo.entityinterfaces.message.IMessage;
import com.torrazo.entityinterfaces.message.IMessageLogger;

/** Passes on the messages at or above a level and drops the others. */
public class FilteringMessageLogger implements IMessageLogger {

	private final EMessageLevel minimum;
	private final IMessageLogger logger;

	public FilteringMessageLogger(EMessageLevel minimum, IMessageLogger logger) {
		this.minimum = minimum;
		this.logger = logger;
	}

	public void receiveMessage(IMessage message) {
		if (logger != null && message.getLevel().getSeverity() >= minimum.getSeverity())
			logger.receiveMessage(message);
	}
}
