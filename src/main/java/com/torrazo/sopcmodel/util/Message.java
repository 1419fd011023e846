package com.torrazo.sopcmodel.util;

import com.torrazo.entityinterfaces.IElement;
import com.torrazo.entityinterfaces.IElementClass;
import com.torrazo.entityinterfaces.message.EMessageID;
import com.torrazo.entityinterfaces.message.EMessageLevel;
import com.torrazo.entityinterfaces.message.IMessage;

/**
 * A message about an element. The problem enum, when there is one, is the key its text was made
 * from.
 */
public class Message implements IMessage {

	private EMessageLevel level = EMessageLevel.Info;
	private final EMessageID id;
	private String objectName;
	private Enum<?> problemEnum;
	private String problemDescription;

	private Message(EMessageID id) {
		this.id = id;
	}

	public static Message create(EMessageID id) {
		return new Message(id);
	}

	/** A copy of the message that can be changed without changing the original. */
	public static Message create(IMessage message) {
		Message m = new Message(message.getID());
		m.level = message.getLevel();
		m.objectName = message.getObjectName();
		m.problemDescription = message.getProblemDescription();
		if (message instanceof Message)
			m.problemEnum = ((Message) message).problemEnum;
		return m;
	}

	public EMessageLevel getLevel() {
		return level;
	}

	public void setLevel(EMessageLevel level) {
		this.level = level;
	}

	public EMessageID getID() {
		return id;
	}

	public String getObjectName() {
		return objectName;
	}

	/** Takes the object's name: an element's or element class's name, or a text as it is. */
	public void setObject(Object object) {
		if (object instanceof IElement)
			objectName = ((IElement) object).getName();
		else if (object instanceof IElementClass<?>)
			objectName = ((IElementClass<?>) object).getName();
		else if (object instanceof String)
			objectName = (String) object;
		else
			objectName = null;
	}

	public Enum<?> getProblemEnum() {
		return problemEnum;
	}

	public void setProblemEnum(Enum<?> problemEnum) {
		this.problemEnum = problemEnum;
	}

	public String getProblemDescription() {
		return problemDescription;
	}

	public void setProblemDescription(String problemDescription) {
		this.problemDescription = problemDescription;
	}

	@Override
	public String toString() {
		return level + (objectName == null ? "" : " " + objectName) + ": " + problemDescription;
	}
}
