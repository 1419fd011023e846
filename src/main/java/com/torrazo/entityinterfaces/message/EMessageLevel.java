package com.torrazo.entityinterfaces.message;

/** How serious a message is; a later constant is more severe. */
public enum EMessageLevel {
	Debug,
	Info,
	Warning,
	Error,;

	public int getSeverity() {
		return ordinal();
	}
}
