/*
 * Holds one port's description as mutable fields and offers three factories: a one-bit port, a
 * port of a given width, and a copy of any IPort. The VHDL type is derived from the width only
 * when the port is constructed; after that each field is set on its own. The field list and
 * fragment list are the only extensions getExtension answers, looked up by their exact interface
 * class.
 */
package com.torrazo.sopcmodel.util;

import com.torrazo.entityinterfaces.IPort;
import com.torrazo.entityinterfaces.portext.IPortFieldList;
import com.torrazo.entityinterfaces.portext.IPortFragmentList;

/**
 * A port: name, role, direction, width, VHDL type and width expression. A field list and a
 * fragment list, once set, are offered as extensions.
 */
public class Port implements IPort {

	private String name;
	private String role;
	private Direction direction;
	private int width;
	private int lowerBound;
	private VhdlType vhdlType;
	/**
	 * Starts empty rather than null, so a port never given an expression reports an empty string.
	 */
	private String vhdlWidthExpression = "";
	private IPortFieldList fieldList;
	private IPortFragmentList fragmentList;

	private Port(String name, String role, Direction direction, int width) {
		this.name = name;
		this.role = role;
		this.direction = direction;
		this.width = width;
		// Width 1, and also 0 or a negative width, gives STD_LOGIC, while width 8 gives
		// STD_LOGIC_VECTOR. setWidth does not redo this, so a port widened later keeps STD_LOGIC
		// unless setVhdlType is also called.
		this.vhdlType = width > 1 ? VhdlType.STD_LOGIC_VECTOR : VhdlType.STD_LOGIC;
	}

	/** A one-bit port. */
	public static Port create(String name, String role, Direction direction) {
		return new Port(name, role, direction, 1);
	}

	/** A port of the width; wider than one bit it is a vector. */
	public static Port create(String name, String role, Direction direction, int width) {
		return new Port(name, role, direction, width);
	}

	/** A copy of the port. */
	public static Port create(IPort port) {
		Port copy = new Port(port.getName(), port.getRole(), port.getDirection(), port.getWidth());
		copy.lowerBound = port.getLowerBound();
		// Overrides the type the constructor derived from the width, so the copy keeps the
		// source's type even where it disagrees with the width.
		copy.vhdlType = port.getVhdlType();
		copy.vhdlWidthExpression = port.getVhdlWidthExpression();
		// The copy holds whatever the source returns for each extension; no new list is built
		// here, so the copy and the source may share one list.
		copy.fieldList = port.getExtension(IPortFieldList.class);
		copy.fragmentList = port.getExtension(IPortFragmentList.class);
		return copy;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public Direction getDirection() {
		return direction;
	}

	public void setDirection(Direction direction) {
		this.direction = direction;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getLowerBound() {
		return lowerBound;
	}

	public void setLowerBound(int lowerBound) {
		this.lowerBound = lowerBound;
	}

	public VhdlType getVhdlType() {
		return vhdlType;
	}

	public void setVhdlType(VhdlType vhdlType) {
		this.vhdlType = vhdlType;
	}

	public String getVhdlWidthExpression() {
		return vhdlWidthExpression;
	}

	public void setVhdlWidthExpression(String vhdlWidthExpression) {
		this.vhdlWidthExpression = vhdlWidthExpression;
	}

	public void setFieldList(IPortFieldList fieldList) {
		this.fieldList = fieldList;
	}

	public void setFragmentList(IPortFragmentList fragmentList) {
		this.fragmentList = fragmentList;
	}

	public boolean hasExtension(Class<?> extension) {
		return getExtension(extension) != null;
	}

	/**
	 * Matches the class by identity, so only exactly IPortFieldList.class or
	 * IPortFragmentList.class are answered. Any other class, or an extension never set, gives
	 * null, which also makes hasExtension false.
	 */
	public <E> E getExtension(Class<E> extension) {
		if (extension == IPortFieldList.class)
			return extension.cast(fieldList);
		if (extension == IPortFragmentList.class)
			return extension.cast(fragmentList);
		return null;
	}

	@Override
	public String toString() {
		return name + " " + role + " " + direction + " " + width;
	}
}
