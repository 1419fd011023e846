package com.torrazo.entityinterfaces.message;

/** One message about an element: its level, its text and the name of the element it is about. */
public interface IMessage {
	EMessageLevel getLevel();

	EMessageID getID();

	String getProblemDescription();

	/** The name of the element the message is about, or null. */
	String getObjectName();
}
