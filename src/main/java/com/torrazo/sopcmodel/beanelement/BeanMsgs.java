package com.torrazo.sopcmodel.beanelement;

import com.torrazo.utilities.StringResource;

/** The keys of the messages of bean elements. */
public enum BeanMsgs {
	PARAMETER_VALUE_WRONG_TYPE,
	PARAMETER_VALUE_NOT_ALLOWED,;

	@Override
	public String toString() {
		return StringResource.getResourceString(this);
	}
}
