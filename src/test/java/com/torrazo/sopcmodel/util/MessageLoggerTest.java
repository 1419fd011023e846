/*
 * Checks that messages written through MessageUtils into one MessageLogger travel as
 * java.util.logging records into a second MessageLogger that listens through a handler, keeping
 * their text, object name and level. It also checks that a tee logger receives each message its
 * source keeps.
 */
package com.torrazo.sopcmodel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import com.torrazo.entityinterfaces.message.EMessageID;
import com.torrazo.entityinterfaces.message.EMessageLevel;
import com.torrazo.entityinterfaces.message.IMessage;

class MessageLoggerTest {

	/**
	 * The key's name becomes the prefix of the expected description "NO_FILE: /ip/x_hw.tcl".
	 */
	enum Key { NO_FILE }

	@Test
	void messagesGoOverAJavaLoggerAndBackWithTheirLevels() {
		Logger javaLogger = Logger.getAnonymousLogger();
		// Turning off the parent handlers keeps the records from also reaching the root logger's
		// handlers, and Level.ALL lets the debug message pass the logger's level check so it
		// reaches the handler.
		javaLogger.setUseParentHandlers(false);
		javaLogger.setLevel(Level.ALL);
		MessageLogger received = MessageLogger.create();
		// The handler feeds each record published on javaLogger into received, and sender
		// publishes on javaLogger, so received only gets messages by way of the Java logger.
		javaLogger.addHandler(MessageLogger.getHandler(received));
		MessageLogger sender = MessageLogger.create(javaLogger);

		MessageUtils.debugF(sender, "cpu", EMessageID.Other, "Timing: %s", "3/1.5s");
		MessageUtils.errorF(sender, null, EMessageID.Other, Key.NO_FILE, "/ip/x_hw.tcl");
		// A record that did not come from a MessageLogger still becomes a message, with WARNING
		// mapped to Warning.
		javaLogger.warning("plain record");

		List<IMessage> messages = received.getMessages();
		// assertSame shows that the receiver gets the sender's own message object, not one rebuilt
		// from the record's text.
		assertSame(sender.getMessages().get(0), messages.get(0));
		assertEquals("Timing: 3/1.5s", messages.get(0).getProblemDescription());
		assertEquals("cpu", messages.get(0).getObjectName());
		// A key without a text keeps its arguments.
		assertEquals("NO_FILE: /ip/x_hw.tcl", messages.get(1).getProblemDescription());
		assertEquals(EMessageLevel.Warning, messages.get(2).getLevel());
		// Only the errorF call counts, so neither the debug message nor the plain warning is
		// counted as an error.
		assertEquals(1, received.getErrorCount());
	}

	@Test
	void teeLoggerReceivesWhatIsKept() {
		MessageLogger tee = MessageLogger.create();
		MessageLogger local = MessageLogger.create();
		local.setTeeLogger(tee);
		MessageUtils.warningF(local, null, EMessageID.ValidationRelated, "%s of %d", "width", 8);
		assertEquals("width of 8", tee.getMessages().get(0).getProblemDescription());
		// Both loggers hold equal lists in the same order.
		assertEquals(local.getMessages(), tee.getMessages());
	}
}
