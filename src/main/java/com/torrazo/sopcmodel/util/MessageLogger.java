package com.torrazo.sopcmodel.util;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import com.torrazo.entityinterfaces.message.EMessageID;
import com.torrazo.entityinterfaces.message.EMessageLevel;
import com.torrazo.entityinterfaces.message.IMessage;
import com.torrazo.entityinterfaces.message.IMessageLogger;

/**
 * Keeps the messages it receives and passes each one on to a tee logger and to a
 * java.util.logging Logger when it has them. getHandler makes the way back: a Handler that turns
 * the records of a Logger into messages for an IMessageLogger.
 */
public class MessageLogger implements IMessageLogger {

	private static final EMessageLevel[] LEVELS = EMessageLevel.values();
	private static final Level[] JAVA_LEVELS = {Level.FINE, Level.INFO, Level.WARNING, Level.SEVERE};

	private final List<IMessage> messages = new ArrayList<IMessage>();
	private final Logger javaLogger;
	private IMessageLogger teeLogger;

	private MessageLogger(Logger javaLogger) {
		this.javaLogger = javaLogger;
	}

	/** A logger that only keeps its messages (and passes them to a tee logger once set). */
	public static MessageLogger create() {
		return new MessageLogger(null);
	}

	/** A logger that also logs each message on the given Logger, carrying the message with it. */
	public static MessageLogger create(Logger javaLogger) {
		return new MessageLogger(javaLogger);
	}

	public void setTeeLogger(IMessageLogger teeLogger) {
		this.teeLogger = teeLogger;
	}

	public void receiveMessage(IMessage message) {
		messages.add(message);
		if (javaLogger != null) {
			LogRecord record = new LogRecord(JAVA_LEVELS[message.getLevel().ordinal()], message.getProblemDescription());
			record.setParameters(new Object[] {message});
			javaLogger.log(record);
		}
		if (teeLogger != null)
			teeLogger.receiveMessage(message);
	}

	public void receiveMessages(List<? extends IMessage> messages) {
		for (IMessage message : messages)
			receiveMessage(message);
	}

	public List<IMessage> getMessages() {
		return new ArrayList<IMessage>(messages);
	}

	public int getErrorCount() {
		int count = 0;
		for (IMessage message : messages)
			if (message.getLevel() == EMessageLevel.Error)
				count++;
		return count;
	}

	/**
	 * A Handler that gives each record to the logger: the message it carries, or else a new
	 * message with the record's text at the nearest level.
	 */
	public static Handler getHandler(final IMessageLogger logger) {
		return new Handler() {
			@Override
			public void publish(LogRecord record) {
				Object[] parameters = record.getParameters();
				if (parameters != null && parameters.length == 1 && parameters[0] instanceof IMessage) {
					logger.receiveMessage((IMessage) parameters[0]);
					return;
				}
				Message message = Message.create(EMessageID.Other);
				int level = 0;
				while (level < JAVA_LEVELS.length - 1 && record.getLevel().intValue() >= JAVA_LEVELS[level + 1].intValue())
					level++;
				message.setLevel(LEVELS[level]);
				message.setProblemDescription(record.getMessage());
				logger.receiveMessage(message);
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
	}
}
