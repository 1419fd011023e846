package com.torrazo.entityinterfaces.message;

/** Where messages go. */
public interface IMessageLogger {
	void receiveMessage(IMessage message);
}
