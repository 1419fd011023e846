package com.torrazo.sopcmodel.beanelement;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.torrazo.entityinterfaces.IElementClass;
import com.torrazo.entityinterfaces.IParameterStatics;
import com.torrazo.librarianinterfaces.ECatalogCardTag;
import com.torrazo.librarianinterfaces.ILibrarian;
import com.torrazo.librarianinterfaces.IVersion;
import com.torrazo.sopcmodel.extensions.IElementExtAssignments;
import com.torrazo.sopcmodel.util.ParameterDescriptor;
import com.torrazo.sopcmodel.util.Version;

/**
 * The class of bean elements of one Java class. Its parameters are the read-write bean properties
 * that the Java class declares below BeanModule or BeanConnectionPoint (or BeanElement), except
 * those marked NotAParameter; its name is the one given by the Name annotation, else the simple
 * name of the Java class. Instances are made by the Java class's constructor that takes the
 * element class, and then initialised.
 */
public class BeanElementClass<T extends BeanElement> implements IElementClass<T> {

	/**
	 * Named text settings; those that a parent has and this one does not set show through.
	 */
	public static class AssignmentsExtension implements IElementExtAssignments {
		private final Map<String, String> assignments = new LinkedHashMap<String, String>();
		private AssignmentsExtension parent;

		public void setParent(AssignmentsExtension parent) {
			this.parent = parent;
		}

		public void setAssignment(String key, String value) {
			assignments.put(key, value);
		}

		public String getAssignment(String key) {
			if (assignments.containsKey(key) || parent == null)
				return assignments.get(key);
			return parent.getAssignment(key);
		}

		/** The parent's keys first, then this one's own, each once. */
		public Set<String> getKeys() {
			Set<String> keys = new LinkedHashSet<String>();
			if (parent != null)
				keys.addAll(parent.getKeys());
			keys.addAll(assignments.keySet());
			return keys;
		}

		public Map<String, String> getExtAssignments() {
			Map<String, String> all = new LinkedHashMap<String, String>();
			for (String key : getKeys())
				all.put(key, getAssignment(key));
			return all;
		}
	}

	private final Class<? extends T> elementType;
	private final ILibrarian librarian;
	private String name;
	private String displayName;
	private String description;
	private String authorship;
	private List<String> categories = new ArrayList<String>();
	private IVersion version = Version.create();
	private final Map<Class<?>, Object> extensions = new HashMap<Class<?>, Object>();
	private final AssignmentsExtension assignments = new AssignmentsExtension();
	private Map<String, PropertyDescriptor> beanProperties;
	private Map<String, Object> defaults;
	private boolean readingDefaults;

	protected BeanElementClass(Class<? extends T> elementType, ILibrarian librarian) {
		this.elementType = elementType;
		this.librarian = librarian;
		BeanElementAnnotation.Name n = elementType.getAnnotation(BeanElementAnnotation.Name.class);
		this.name = n != null ? n.value() : elementType.getSimpleName();
	}

	public static <E extends BeanElement> BeanElementClass<E> create(Class<E> elementType, ILibrarian librarian) {
		return new BeanElementClass<E>(elementType, librarian);
	}

	/** An element of a new element class of the Java class, without a librarian. */
	public static <E extends BeanElement> E newInstance(Class<E> elementType) {
		return create(elementType, null).newInstance();
	}

	public T newInstance() {
		T element = construct();
		element.init();
		return element;
	}

	private T construct() {
		for (Constructor<?> c : elementType.getDeclaredConstructors()) {
			if (c.getParameterCount() == 1 && c.getParameterTypes()[0].isAssignableFrom(getClass())) {
				try {
					c.setAccessible(true);
					return elementType.cast(c.newInstance(this));
				} catch (InstantiationException | IllegalAccessException e) {
					throw new IllegalStateException(e);
				} catch (InvocationTargetException e) {
					if (e.getCause() instanceof RuntimeException)
						throw (RuntimeException) e.getCause();
					throw new IllegalStateException(e.getCause());
				}
			}
		}
		throw new IllegalStateException(elementType.getName() + " has no constructor taking its element class");
	}

	/** The bean properties that are parameters, by name. */
	synchronized Map<String, PropertyDescriptor> getBeanProperties() {
		if (beanProperties == null) {
			beanProperties = new LinkedHashMap<String, PropertyDescriptor>();
			Class<?> stop = BeanModule.class.isAssignableFrom(elementType) ? BeanModule.class
					: BeanConnectionPoint.class.isAssignableFrom(elementType) ? BeanConnectionPoint.class : BeanElement.class;
			try {
				BeanInfo info = Introspector.getBeanInfo(elementType, stop);
				for (PropertyDescriptor p : info.getPropertyDescriptors()) {
					Method read = p.getReadMethod();
					Method write = p.getWriteMethod();
					if (read != null && write != null && !read.isAnnotationPresent(BeanElementAnnotation.NotAParameter.class)
							&& !write.isAnnotationPresent(BeanElementAnnotation.NotAParameter.class))
						beanProperties.put(p.getName(), p);
				}
			} catch (IntrospectionException e) {
				throw new IllegalStateException(e);
			}
		}
		return beanProperties;
	}

	/**
	 * A descriptor of each bean property that is a parameter; its default is the property's value
	 * on a new element (read once, from an element that is constructed but not initialised).
	 */
	List<ParameterDescriptor<?>> getBeanParameters() {
		if (defaults == null && !getBeanProperties().isEmpty() && !readingDefaults) {
			readingDefaults = true;
			try {
				T prototype = construct();
				Map<String, Object> values = new HashMap<String, Object>();
				for (String name : getBeanProperties().keySet())
					values.put(name, prototype.getValue(name, Object.class));
				defaults = values;
			} finally {
				readingDefaults = false;
			}
		}
		List<ParameterDescriptor<?>> result = new ArrayList<ParameterDescriptor<?>>();
		for (PropertyDescriptor p : getBeanProperties().values()) {
			ParameterDescriptor<?> pd = ParameterDescriptor.create();
			pd.setName(p.getName());
			pd.setType(p.getPropertyType());
			if (defaults != null)
				pd.setDefaultValue(defaults.get(p.getName()));
			result.add(pd);
		}
		return result;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	public List<IParameterStatics> getParameterStatics() {
		return Collections.unmodifiableList((List) getBeanParameters());
	}

	public ILibrarian getLibrarian() {
		return librarian;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The display name, or the name when it has none. */
	public String getDisplayName() {
		return displayName != null ? displayName : name;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAuthorship() {
		return authorship;
	}

	public void setAuthorship(String authorship) {
		this.authorship = authorship;
	}

	public IVersion getVersion() {
		return version;
	}

	public void setVersion(Version version) {
		this.version = version;
	}

	/** The first category, or null. */
	public String getCategory() {
		return categories.isEmpty() ? null : categories.get(0);
	}

	public Collection<String> getCategories() {
		return categories;
	}

	/** Replaces the categories; null clears them. */
	public void setCategories(List<String> categories) {
		this.categories = categories == null ? new ArrayList<String>() : new ArrayList<String>(categories);
	}

	public void addCategory(String category) {
		categories.add(category);
	}

	/** The authorship for AUTHORSHIP; the class keeps no other tag. */
	public String getTag(ECatalogCardTag key) {
		return key == ECatalogCardTag.AUTHORSHIP ? authorship : null;
	}

	public AssignmentsExtension getAssignmentsExtension() {
		return assignments;
	}

	/** Offers the object as the extension of the given type. */
	public void addExtension(Object extension, Class<?> type) {
		extensions.put(type, extension);
	}

	public boolean hasExtension(Class<?> type) {
		return getExtension(type) != null;
	}

	public <E> E getExtension(Class<E> type) {
		if (type == IElementExtAssignments.class)
			return type.cast(assignments);
		return type.cast(extensions.get(type));
	}

	@Override
	public String toString() {
		return name + " " + Version.toString(version);
	}
}
