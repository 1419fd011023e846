package com.torrazo.sopcmodel.beanelement;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IElement;
import com.torrazo.entityinterfaces.IParameterDescriptor;
import com.torrazo.entityinterfaces.elementext.IValidateWithFlags;
import com.torrazo.entityinterfaces.message.EMessageID;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.sopcmodel.extensions.IElementExtAssignments;
import com.torrazo.sopcmodel.internal.conversions.Converter;
import com.torrazo.sopcmodel.internal.util.Misc;
import com.torrazo.sopcmodel.util.MessageUtils;
import com.torrazo.sopcmodel.util.ParameterDescriptor;

/**
 * An element whose parameters are its class's bean properties, read and written through their
 * getters and setters, and the parameters added to it, whose values it keeps. Writing a kept value
 * tells the listeners, with the parameter's name as the property name. validate checks each value
 * against its parameter's type and allowed ranges, then calls validateSelf.
 */
public class BeanElement implements IElement, IValidateWithFlags {

	private final BeanElementClass<?> elementClass;
	private String name = "";
	private final List<PropertyChangeListener> listeners = new CopyOnWriteArrayList<PropertyChangeListener>();
	private final List<ParameterDescriptor<?>> parameters = new ArrayList<ParameterDescriptor<?>>();
	private final Map<String, Object> values = new HashMap<String, Object>();
	private final Map<Class<?>, Object> extensions = new HashMap<Class<?>, Object>();
	private final BeanElementClass.AssignmentsExtension assignments = new BeanElementClass.AssignmentsExtension();

	protected BeanElement(BeanElementClass<?> elementClass) {
		this.elementClass = elementClass;
		if (elementClass != null) {
			parameters.addAll(elementClass.getBeanParameters());
			assignments.setParent(elementClass.getAssignmentsExtension());
		}
	}

	/** Called once after construction, by the element class. */
	public void init() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		String old = this.name;
		this.name = name;
		fireChangeEvent("name", old, name);
	}

	@SuppressWarnings("rawtypes")
	public BeanElementClass getElementClass() {
		return elementClass;
	}

	@SuppressWarnings("rawtypes")
	public Collection getParameterDescriptors() {
		return new ArrayList<IParameterDescriptor>(parameters);
	}

	/** The parameter of that name, or null. */
	public ParameterDescriptor<?> getParameterDescriptor(String name) {
		for (ParameterDescriptor<?> pd : parameters)
			if (pd.getName().equals(name))
				return pd;
		return null;
	}

	public void addParameter(ParameterDescriptor<?> pd) {
		parameters.add(pd);
	}

	/** Drops the parameter and its value. */
	public void removeParameter(String name) {
		ParameterDescriptor<?> pd = getParameterDescriptor(name);
		if (pd != null) {
			parameters.remove(pd);
			values.remove(name);
		}
	}

	private PropertyDescriptor beanProperty(String name) {
		return elementClass == null ? null : elementClass.getBeanProperties().get(name);
	}

	/** The value as it is held: a bean property's, the value set, else the default. */
	private Object rawValue(String name) {
		PropertyDescriptor p = beanProperty(name);
		if (p != null) {
			try {
				return p.getReadMethod().invoke(this);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			} catch (InvocationTargetException e) {
				throw rethrow(e);
			}
		}
		if (values.containsKey(name))
			return values.get(name);
		ParameterDescriptor<?> pd = getParameterDescriptor(name);
		return pd == null ? null : pd.getDefaultValue();
	}

	/** The value in the type asked for, converted from or to text when needed; null when it is not one. */
	public <T> T getValue(String name, Class<T> type) {
		Object value = rawValue(name);
		if (value == null)
			return null;
		@SuppressWarnings("unchecked")
		Class<T> wrapper = (Class<T>) Misc.upgradePrimitiveType(type);
		if (wrapper.isInstance(value))
			return wrapper.cast(value);
		if (type == String.class && value instanceof IConnectionPoint)
			return type.cast(((IConnectionPoint) value).getName());
		Converter converter = Converter.getBasicConverter();
		if (type == String.class || value instanceof String)
			return wrapper.cast(converter.convert(value, value.getClass(), type));
		return null;
	}

	public String getValueString(String name) {
		return getValue(name, String.class);
	}

	public void setValue(String name, Object value) {
		PropertyDescriptor p = beanProperty(name);
		if (p != null) {
			try {
				p.getWriteMethod().invoke(this, value);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			} catch (InvocationTargetException e) {
				throw rethrow(e);
			}
			return;
		}
		Object old = rawValue(name);
		values.put(name, value);
		fireChangeEvent(name, old, value);
	}

	/**
	 * Sets the value converted to the parameter's type; text that does not convert is kept as it is.
	 * A connection point is given by its name: it is held as a missing point of that name until the
	 * module's points are resolved.
	 */
	public void setValueString(String name, String text) {
		ParameterDescriptor<?> pd = getParameterDescriptor(name);
		Object value = text;
		if (pd != null && pd.getType() != null && text != null) {
			Object converted = IConnectionPoint.class.isAssignableFrom(pd.getType()) ? MissingConnectionPoint.create(text)
					: Converter.getBasicConverter().convert(text, String.class, pd.getType());
			if (converted != null)
				value = converted;
		}
		setValue(name, value);
	}

	private static RuntimeException rethrow(InvocationTargetException e) {
		if (e.getCause() instanceof RuntimeException)
			return (RuntimeException) e.getCause();
		return new IllegalStateException(e.getCause());
	}

	public boolean validate(IMessageLogger logger) {
		return validate(logger, EnumSet.noneOf(Flag.class));
	}

	/** Checks the parameter values, then the element itself. */
	public boolean validate(IMessageLogger logger, Set<Flag> flags) {
		boolean ok = true;
		for (ParameterDescriptor<?> pd : parameters) {
			Object value = rawValue(pd.getName());
			if (value == null || pd.getType() == null)
				continue;
			if (!Misc.upgradePrimitiveType(pd.getType()).isInstance(value)) {
				MessageUtils.errorF(logger, this, EMessageID.ValidationRelated, BeanMsgs.PARAMETER_VALUE_WRONG_TYPE, pd.getName(), value);
				ok = false;
			} else if (!pd.isLegalValue(value)) {
				String text = (String) Converter.getBasicConverter().convert(value, value.getClass(), String.class);
				MessageUtils.errorF(logger, this, EMessageID.ValidationRelated, BeanMsgs.PARAMETER_VALUE_NOT_ALLOWED, pd.getName(), text);
				ok = false;
			}
		}
		return validateSelf(logger, flags) && ok;
	}

	protected boolean validateSelf(IMessageLogger logger, Set<Flag> flags) {
		return validateSelf(logger);
	}

	protected boolean validateSelf(IMessageLogger logger) {
		return true;
	}

	public BeanElementClass.AssignmentsExtension getAssignmentsExtension() {
		return assignments;
	}

	/** Offers the object as the extension of the given type. */
	public void addExtension(Object extension, Class<?> type) {
		extensions.put(type, extension);
	}

	public boolean hasExtension(Class<?> type) {
		return getExtension(type) != null;
	}

	public <T> T getExtension(Class<T> type) {
		if (type == IElementExtAssignments.class)
			return type.cast(assignments);
		return type.cast(extensions.get(type));
	}

	public void addChangeListener(PropertyChangeListener listener) {
		listeners.add(listener);
	}

	public void removeChangeListener(PropertyChangeListener listener) {
		listeners.remove(listener);
	}

	protected void fireChangeEvent(String property, Object oldValue, Object newValue) {
		PropertyChangeEvent event = new PropertyChangeEvent(this, property, oldValue, newValue);
		for (PropertyChangeListener listener : listeners)
			listener.propertyChange(event);
	}

	/** Tells the listeners that the named part of the element changed. */
	public void fireChangeEvent(Enum<?> change) {
		fireChangeEvent(change.name(), null, null);
	}

	@Override
	public String toString() {
		return name;
	}
}
