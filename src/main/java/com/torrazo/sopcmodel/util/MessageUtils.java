package com.torrazo.sopcmodel.util;

import com.torrazo.entityinterfaces.message.EMessageID;
import com.torrazo.entityinterfaces.message.EMessageLevel;
import com.torrazo.entityinterfaces.message.IMessageLogger;

/**
 * Makes messages from a description and its arguments and sends them to a logger; a null logger
 * drops them. The description is a format text, or an enum whose toString gives one.
 */
public class MessageUtils {

	public static void errorF(IMessageLogger logger, Object culprit, EMessageID id, Object description, Object... args) {
		send(logger, messageF(culprit, id, description, EMessageLevel.Error, args));
	}

	public static void warningF(IMessageLogger logger, Object culprit, EMessageID id, Object description, Object... args) {
		send(logger, messageF(culprit, id, description, EMessageLevel.Warning, args));
	}

	public static void infoF(IMessageLogger logger, Object culprit, EMessageID id, Object description, Object... args) {
		send(logger, messageF(culprit, id, description, EMessageLevel.Info, args));
	}

	public static void debugF(IMessageLogger logger, Object culprit, EMessageID id, Object description, Object... args) {
		send(logger, messageF(culprit, id, description, EMessageLevel.Debug, args));
	}

	/** An error whose text ends with the exception. */
	public static void logException(IMessageLogger logger, Object culprit, EMessageID id, Throwable t,
			Object description, Object... args) {
		Message message = messageF(culprit, id, description, EMessageLevel.Error, args);
		message.setProblemDescription(message.getProblemDescription() + ": " + t);
		send(logger, message);
	}

	/**
	 * The message about culprit. A description text without a % conversion, such as the key name
	 * of a message that has no text, is followed by the arguments.
	 */
	public static Message messageF(Object culprit, EMessageID id, Object description, EMessageLevel level, Object[] args) {
		Message message = Message.create(id);
		message.setLevel(level);
		message.setObject(culprit);
		if (description instanceof Enum<?>)
			message.setProblemEnum((Enum<?>) description);
		String text = String.valueOf(description);
		if (args != null && args.length > 0) {
			if (text.contains("%"))
				text = String.format(text, args);
			else {
				StringBuilder b = new StringBuilder(text);
				for (int i = 0; i < args.length; i++)
					b.append(i == 0 ? ": " : ", ").append(args[i]);
				text = b.toString();
			}
		}
		message.setProblemDescription(text);
		return message;
	}

	private static void send(IMessageLogger logger, Message message) {
		if (logger != null)
			logger.receiveMessage(message);
	}
}
