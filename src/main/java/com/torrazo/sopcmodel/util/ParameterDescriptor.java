/*
 * Keeps a parameter's description in plain fields filled through setters, and answers both the
 * parameter interface and its extension interfaces from those same fields, so setting a field can
 * turn an extension on. getExtension returns the descriptor itself for a built-in extension whose
 * field is set, and otherwise looks in the map that addExtension fills. isLegalValue tests values
 * against legalRanges, and create(pd) copies another descriptor.
 */
package com.torrazo.sopcmodel.util;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.torrazo.entityinterfaces.IParameterDescriptor;
import com.torrazo.entityinterfaces.parameterext.IParameterHDLPresence;
import com.torrazo.entityinterfaces.parameterext.IParameterHDLType;
import com.torrazo.entityinterfaces.parameterext.IParameterHDLWidth;
import com.torrazo.entityinterfaces.parameterext.IParameterRequestSystemInfo;
import com.torrazo.sopcmodel.extensions.IDisplayDetails;
import com.torrazo.sopcmodel.extensions.IDisplayHints;
import com.torrazo.sopcmodel.extensions.IDisplayUnits;
import com.torrazo.sopcmodel.extensions.IParameterDescriptorExtExposure;
import com.torrazo.sopcmodel.internal.conversions.Converter;

/**
 * A parameter: its name, Java type, default value, allowed ranges and how it is shown, with the
 * extensions that describe it further. The HDL type, HDL width, description, hints, display units
 * and system information are offered as extensions once they are set; other extensions are
 * added by their class.
 */
public class ParameterDescriptor<T> implements IParameterDescriptor<T>, IParameterHDLType, IParameterHDLWidth,
		IParameterHDLPresence, IParameterRequestSystemInfo, IParameterDescriptorExtExposure, IDisplayDetails,
		IDisplayHints, IDisplayUnits {

	/** Values from low to high; a high that is not a number of the type (such as *) has no limit. */
	public static class Range<T> implements IParameterDescriptor.Range<T> {
		private final T low;
		/**
		 * Typed Object rather than T so that a text such as * can mark no upper limit;
		 * isLegalValue compares a high end only when it is a Number.
		 */
		private final Object high;

		public Range(T low, Object high) {
			this.low = low;
			this.high = high;
		}

		public T getLow() {
			return low;
		}

		public Object getHigh() {
			return high;
		}
	}

	private String name;
	private Class<T> type;
	private T defaultValue;
	private String displayName;
	private String description;
	private String displayUnits;
	private List<String> displayHints = new ArrayList<String>();
	private EUnits units = EUnits.NONE;
	/**
	 * Holds raw Range elements, since ranges may hold numbers or texts; an empty list means every
	 * value is legal.
	 */
	private List<IParameterDescriptor.Range> legalRanges = new ArrayList<IParameterDescriptor.Range>();
	private boolean visible = true;
	private boolean enabled = true;
	private boolean derived;
	private boolean affectsGeneratedFiles = true;
	private boolean existsOnChildHdl;
	private VHDLGenericType parameterHDLType;
	private String parameterHDLWidth;
	private EParameterStatus status = EParameterStatus.ACTIVE;
	private ESystemInfoType systemInfoType;
	private List<Object> systemInfoArgs = new ArrayList<Object>();
	private String newInstanceValueString;
	private final Map<Class<?>, Object> extensions = new HashMap<Class<?>, Object>();

	public static ParameterDescriptor<?> create() {
		return new ParameterDescriptor<Object>();
	}

	/** A copy of the descriptor; its lists are its own, its added extensions are not copied. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static ParameterDescriptor<?> create(IParameterDescriptor<?> pd) {
		ParameterDescriptor copy = new ParameterDescriptor<Object>();
		copy.name = pd.getName();
		copy.type = pd.getType();
		copy.defaultValue = pd.getDefaultValue();
		copy.displayName = pd.getDisplayName();
		copy.units = pd.getUnits();
		// The list is new, but the Range objects in it are shared with pd.
		copy.legalRanges = new ArrayList<IParameterDescriptor.Range>(pd.getLegalRanges());
		copy.visible = pd.isVisible();
		copy.enabled = pd.isEnabled();
		copy.derived = pd.isDerived();
		// Only another ParameterDescriptor has these fields to read; a copy of any other
		// implementation keeps the defaults, such as status ACTIVE and affectsGeneratedFiles true.
		if (pd instanceof ParameterDescriptor) {
			ParameterDescriptor<?> p = (ParameterDescriptor<?>) pd;
			copy.description = p.description;
			copy.displayUnits = p.displayUnits;
			copy.displayHints = new ArrayList<String>(p.displayHints);
			copy.affectsGeneratedFiles = p.affectsGeneratedFiles;
			copy.existsOnChildHdl = p.existsOnChildHdl;
			copy.parameterHDLType = p.parameterHDLType;
			copy.parameterHDLWidth = p.parameterHDLWidth;
			copy.status = p.status;
			copy.systemInfoType = p.systemInfoType;
			copy.systemInfoArgs = new ArrayList<Object>(p.systemInfoArgs);
			copy.newInstanceValueString = p.newInstanceValueString;
		}
		return copy;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Class<T> getType() {
		return type;
	}

	@SuppressWarnings("unchecked")
	public void setType(Class<?> type) {
		// Generic casts are not checked at run time, so a type that does not match T is accepted
		// here.
		this.type = (Class<T>) type;
	}

	public T getDefaultValue() {
		return defaultValue;
	}

	@SuppressWarnings("unchecked")
	public void setDefaultValue(Object defaultValue) {
		// The value is not checked against type or against the ranges.
		this.defaultValue = (T) defaultValue;
	}

	/** The default value as text, as the basic converter writes it; null when there is none. */
	public String getDefaultValueString() {
		if (defaultValue == null)
			return null;
		// Converts from the value's own class, not from type, so an Integer default is converted
		// from Integer.class whatever type says.
		return (String) Converter.getBasicConverter().convert(defaultValue, defaultValue.getClass(), String.class);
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

	public String getDisplayUnits() {
		return displayUnits;
	}

	public void setDisplayUnits(String displayUnits) {
		this.displayUnits = displayUnits;
	}

	public List<String> getDisplayHints() {
		// Returns the descriptor's own list; adding to it also turns on the IDisplayHints
		// extension.
		return displayHints;
	}

	public void setDisplayHints(List<String> displayHints) {
		// Null becomes an empty list, which keeps IDisplayHints off and keeps the field non-null
		// for getExtension.
		this.displayHints = displayHints == null ? new ArrayList<String>() : new ArrayList<String>(displayHints);
	}

	public EUnits getUnits() {
		return units;
	}

	public void setUnits(EUnits units) {
		this.units = units;
	}

	public List<IParameterDescriptor.Range> getLegalRanges() {
		return legalRanges;
	}

	/** Replaces the ranges; null clears them. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public void setLegalRanges(List ranges) {
		// Stores a fresh list, so edits through getLegalRanges never reach the caller's list, and
		// an immutable list passed in is never edited.
		legalRanges = ranges == null ? new ArrayList<IParameterDescriptor.Range>() : new ArrayList<IParameterDescriptor.Range>(ranges);
	}

	public void setSingleLegalRange(int low, int high) {
		// Boxes both ends, so setSingleLegalRange(0, 255) stores one Range from Integer 0 to
		// Integer 255; setLegalRanges copies the immutable List.of.
		setLegalRanges(List.of(new Range<Integer>(low, high)));
	}

	public void setSingleLegalRange(long low, long high) {
		setLegalRanges(List.of(new Range<Long>(low, high)));
	}

	/**
	 * Whether the value is allowed: with no ranges any value is. A number must lie in one range;
	 * a text must be the low end of one (ranges of texts list the allowed texts); each element of
	 * an array must be allowed.
	 */
	public boolean isLegalValue(Object value) {
		if (legalRanges.isEmpty() || value == null)
			return true;
		if (value.getClass().isArray()) {
			// Checks each element by recursion, so nested arrays are checked all the way down and
			// an empty array is legal.
			for (int i = 0; i < Array.getLength(value); i++)
				if (!isLegalValue(Array.get(value, i)))
					return false;
			return true;
		}
		for (IParameterDescriptor.Range range : legalRanges) {
			if (value instanceof Number) {
				// Both sides become BigDecimal from their text, so an Integer value compares
				// exactly with Long or Double ends; for example, 300 against 0..255 fails
				// belowHigh because 300 compareTo 255 is positive.
				BigDecimal v = new BigDecimal(value.toString());
				// An end that is not a Number sets no limit on that side; with Range(0, "*") the
				// value 1000 passes.
				boolean aboveLow = !(range.getLow() instanceof Number) || v.compareTo(new BigDecimal(range.getLow().toString())) >= 0;
				boolean belowHigh = !(range.getHigh() instanceof Number) || v.compareTo(new BigDecimal(range.getHigh().toString())) <= 0;
				if (aboveLow && belowHigh)
					return true;
			} else if (String.valueOf(range.getLow()).equals(value.toString())) {
				return true;
			}
		}
		// Reached when no range matched, for example the text b against ranges whose lows are a
		// and c.
		return false;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** True when the parameter's value is computed by the module, not set by users. */
	public boolean isDerived() {
		return derived;
	}

	public void setDerived(boolean derived) {
		this.derived = derived;
	}

	public boolean isAffectsGeneratedFiles() {
		return affectsGeneratedFiles;
	}

	public void setAffectsGeneratedFiles(boolean affectsGeneratedFiles) {
		this.affectsGeneratedFiles = affectsGeneratedFiles;
	}

	public boolean isExistsOnChildHdl() {
		return existsOnChildHdl;
	}

	public void setExistsOnChildHdl(boolean existsOnChildHdl) {
		this.existsOnChildHdl = existsOnChildHdl;
	}

	public VHDLGenericType getParameterHDLType() {
		return parameterHDLType;
	}

	/** The same as getParameterHDLType. */
	public VHDLGenericType getVhdlType() {
		return parameterHDLType;
	}

	public void setParameterHDLType(VHDLGenericType parameterHDLType) {
		this.parameterHDLType = parameterHDLType;
	}

	public String getParameterHDLWidthExpr() {
		return parameterHDLWidth;
	}

	public void setParameterHDLWidth(String parameterHDLWidth) {
		this.parameterHDLWidth = parameterHDLWidth;
	}

	public EParameterStatus getStatus() {
		return status;
	}

	public void setStatus(EParameterStatus status) {
		this.status = status;
	}

	public ESystemInfoType getSystemInfoType() {
		return systemInfoType;
	}

	public void setSystemInfoType(ESystemInfoType systemInfoType) {
		this.systemInfoType = systemInfoType;
	}

	@SuppressWarnings("rawtypes")
	public List getSystemInfoArgs() {
		// Returns the descriptor's own list, raw so that arguments of any type fit;
		// ElementUtils.getSystemInfoArg reads only its first element.
		return systemInfoArgs;
	}

	public void setSystemInfoArgs(List<?> systemInfoArgs) {
		// Copied, and null becomes empty, so this field is never null.
		this.systemInfoArgs = systemInfoArgs == null ? new ArrayList<Object>() : new ArrayList<Object>(systemInfoArgs);
	}

	/** Sets the one argument; null sets none. */
	public void setSystemInfoArg(String systemInfoArg) {
		// Makes a new list rather than clearing the old one, so a list got earlier from
		// getSystemInfoArgs keeps its old contents.
		systemInfoArgs = new ArrayList<Object>();
		if (systemInfoArg != null)
			systemInfoArgs.add(systemInfoArg);
	}

	public String getNewInstanceValueString() {
		return newInstanceValueString;
	}

	public void setNewInstanceValueString(String newInstanceValueString) {
		this.newInstanceValueString = newInstanceValueString;
	}

	public <E> void addExtension(Class<E> extension, E object) {
		// Replaces any object added under the same class; for a built-in extension whose field is
		// set, getExtension returns the descriptor itself and this object is not seen.
		extensions.put(extension, object);
	}

	public boolean hasExtension(Class<?> extension) {
		// Goes through getExtension, so a built-in extension counts only while its field is set.
		return getExtension(extension) != null;
	}

	public <E> E getExtension(Class<E> extension) {
		// The descriptor always answers IParameterHDLPresence and IParameterDescriptorExtExposure;
		// it answers the rest only while their backing field is set, for example IDisplayDetails
		// needs a description.
		boolean builtIn = extension == IParameterHDLPresence.class || extension == IParameterDescriptorExtExposure.class
				|| (extension == IParameterHDLType.class && parameterHDLType != null)
				|| (extension == IParameterHDLWidth.class && parameterHDLWidth != null)
				|| (extension == IParameterRequestSystemInfo.class && systemInfoType != null)
				|| (extension == IDisplayDetails.class && description != null)
				|| (extension == IDisplayHints.class && !displayHints.isEmpty())
				|| (extension == IDisplayUnits.class && displayUnits != null);
		if (builtIn)
			return extension.cast(this);
		// A class that was never added gives null, because cast passes null through.
		return extension.cast(extensions.get(extension));
	}

	@Override
	public String toString() {
		return name;
	}
}
