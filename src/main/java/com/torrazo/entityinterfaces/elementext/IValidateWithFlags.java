package com.torrazo.entityinterfaces.elementext;

import java.util.Set;

import com.torrazo.entityinterfaces.message.IMessageLogger;

/** An element whose checks depend on what the check is for. */
public interface IValidateWithFlags {
	public enum Flag {
		/** The check runs for the author of the component, who sees all messages. */
		AUTHORING,
		/** The element goes into a system generated with legacy rules. */
		EUROPA,
		/** The element goes into a system generated with current rules. */
		MERLIN,
	}

	boolean validate(IMessageLogger logger, Set<Flag> flags);
}
