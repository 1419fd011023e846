package com.torrazo.entityinterfaces;

import java.beans.PropertyChangeListener;
import java.util.Collection;

import com.torrazo.entityinterfaces.message.IMessageLogger;

/**
 * A named element of a design (a module, a connection or a connection point) with parameters
 * whose values it holds, extensions it may offer and listeners told of its changes.
 */
public interface IElement {
	String getName();

	void setName(String name);

	@SuppressWarnings("rawtypes")
	IElementClass getElementClass();

	Collection<IParameterDescriptor> getParameterDescriptors();

	void setValue(String parameterName, Object value);

	void setValueString(String parameterName, String value);

	<T> T getValue(String parameterName, Class<T> type);

	String getValueString(String parameterName);

	/** Checks the element; its messages go to the logger. False when it has errors. */
	boolean validate(IMessageLogger logger);

	boolean hasExtension(Class<?> extension);

	/** The object offering the extension, or null. */
	<T> T getExtension(Class<T> extension);

	void addChangeListener(PropertyChangeListener listener);

	void removeChangeListener(PropertyChangeListener listener);
}
