/*
 * Keeps the connection points of one module in order, together with extra data for each point and
 * each port, and keeps the two in step as points are added, replaced or cloned and as ports are
 * moved, renamed, terminated or resized. Each port has an entry keyed by its lowercased name that
 * records the interface it belongs to. A port is attached to that point unless it is terminated,
 * in which case only the entry remains. Whenever points are added or listed,
 * connection-point-typed parameters are re-bound by name to the current point objects, so
 * references follow replacements. With a change sender, addConnectionPoint registers it on the new
 * point and fires a connectionPoints change, and the public port setters fire a ports change when
 * a value actually changed.
 */
package com.torrazo.sopcmodel.components.tclmodule;

import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IElement;
import com.torrazo.entityinterfaces.IElementClass;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.IMutableConnectionPoint;
import com.torrazo.entityinterfaces.IParameterDescriptor;
import com.torrazo.entityinterfaces.IPort;
import com.torrazo.sopcmodel.beanelement.BeanElement;
import com.torrazo.sopcmodel.beanelement.BeanElementClass;
import com.torrazo.sopcmodel.extensions.IElementExtAssignments;
import com.torrazo.sopcmodel.missing.MissingConnection;
import com.torrazo.sopcmodel.util.ElementUtils;
import com.torrazo.sopcmodel.util.Port;
import com.torrazo.utilities.AltString;
import com.torrazo.utilities.Utilities;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LiveModulePointsAndPorts {
	
	/**
	 * The owning module; each point added here or copied in cloneFrom is attached to it through
	 * setModule.
	 */
	private final IModule module;
	/**
	 * When non-null, it becomes a change listener on each point passed to addConnectionPoint and
	 * receives connectionPoints and ports changes; when null, every fireChange call is skipped.
	 */
	private final LiveModuleClass changeSender;
	/**
	 * In instance mode setPortWidth stores an empty width expression and keeps only the numeric
	 * width.
	 */
	private final boolean instanceMode; //true when created without a change sender, false otherwise
	
	/**
	 * Order matters: replaceConnectionPoint puts a replacement back at the index of the point it
	 * replaces instead of leaving it at the end.
	 */
	private final List<IMutableConnectionPoint> connectionPoints;
	/**
	 * Keyed by the exact, case-sensitive point name, unlike most point lookups here, which ignore
	 * case.
	 */
	private final Map<String, LiveModuleUtils.ConnectionPointExtras> connectionPointExtras;
	
	/**
	 * Keyed by lowercased port name, so port lookups ignore case. Terminated ports keep their
	 * entry even though they are detached from their point. The insertion order is the default
	 * order used by getPorts.
	 */
	private final Map<String, LiveModuleUtils.PortExtras> portExtras;
	/**
	 * Preferred port order by name; getPorts appends each name it has not seen, so the list grows
	 * to cover every port it returns.
	 */
	private List<String> orderedPortNames;
	
	LiveModulePointsAndPorts(final IModule module, final LiveModuleClass changeSender) {
		this.module = module;
		this.changeSender = changeSender;
		this.instanceMode = (changeSender == null);
		
		this.connectionPoints = new ArrayList<IMutableConnectionPoint>();
		this.connectionPointExtras = new HashMap<String,LiveModuleUtils.ConnectionPointExtras>();
		
		this.portExtras = new LinkedHashMap<String, LiveModuleUtils.PortExtras>();
		this.orderedPortNames = new ArrayList<String>();
	}
	
	
	Collection<LiveModuleUtils.PortExtras> getPortExtras() {
		// A read-only view backed by the map, so it reflects later additions and removals, but
		// callers cannot change the map through it.
		return Collections.unmodifiableCollection(this.portExtras.values());
	}
	
	
	
	//CONNECTION POINT METHODS-------------------------------------------------------------------------------------------------------
	
	void addConnectionPoint(final IMutableConnectionPoint point) {
		// A null point is ignored. Any point with exactly the same name is dropped first, so the
		// new point lands at the end of the list with a newly built extras object.
		if(point==null) return;
		final String pName = point.getName();
		removeConnectionPoint(pName);
		point.setModule(this.module);
		this.connectionPoints.add(point);
		this.connectionPointExtras.put(pName, new LiveModuleUtils.ConnectionPointExtras());
		final String pointName = point.getName();
		// Only ports that are Port instances get an entry. An entry already stored under the same
		// lowercased name is overwritten, so that port now counts as belonging to this point.
		for(final IPort p : Utilities.nonNull(point.getPorts())) {
			if(p instanceof Port) {
				final Port port = (Port) p;
				final LiveModuleUtils.PortExtras pe = new LiveModuleUtils.PortExtras(port, pointName);
				this.portExtras.put(port.getName().toLowerCase(), pe);
			}
		}
		// Re-binds parameters by name, so a parameter that still refers to an older point with
		// this name now refers to the new object.
		checkForChangedConnectionPoints();
		if(changeSender != null) {
			// The listener is registered before the change is fired.
			point.addChangeListener(changeSender);
			changeSender.fireChange(LiveModuleClass.Change.connectionPoints);
		}
	}
	
	IConnectionPoint removeConnectionPoint(final String name) {
		// Matching is exact and case-sensitive. Every point with that name is removed, but only
		// the first is returned, and null is returned when none match. Port entries and ports on
		// the points are left untouched.
		if(name == null) return null;
		final List<IMutableConnectionPoint> goners = new ArrayList<IMutableConnectionPoint>();
		for(final IMutableConnectionPoint point : this.connectionPoints) {
			final String pName = point.getName();
			if(name.equals(pName)) goners.add(point);
		}
		if(goners.isEmpty()) return null;
		for(final IMutableConnectionPoint point : goners) this.connectionPoints.remove(point);
		this.connectionPointExtras.remove(name);
		return goners.iterator().next();
	}
	
	void replaceConnectionPoint(final IMutableConnectionPoint newInterface) {
		final String interfaceName = newInterface.getName();
		
		// Found while ignoring case; index is -1 when no point matches.
		final IMutableConnectionPoint oldPoint = this.getConnectionPoint(interfaceName);
		
		final int index = this.connectionPoints.indexOf(oldPoint);
		
		//store the extras
		final LiveModuleUtils.ConnectionPointExtras extras = this.connectionPointExtras.get(interfaceName);
		
		//add the new one and restore extras
		this.removeConnectionPoint(interfaceName);
		// addConnectionPoint appends the point and installs new extras; the saved extras, when
		// there were any, then overwrite them, so the old point's settings survive the replacement.
		this.addConnectionPoint(newInterface);
		if(extras != null) this.connectionPointExtras.put(interfaceName, extras);
		
		//restore the old ports
		if(oldPoint != null) {
			// Each port of the old point is re-attached by name to the new point through
			// movePortToInterface; ports whose entry is marked terminated stay detached.
			for(final IPort port : oldPoint.getPorts()) this.movePortToInterface(port.getName(), port.getRole(), interfaceName);
			final IConnectionPoint associatedClock = oldPoint.getAssociatedClockReset();
			// The old point's associated clock/reset link is carried over to the replacement.
			if(associatedClock != null) newInterface.addAssociatedConnectionPoint(associatedClock);
		}
		
		// Moves the new point back to the old position. Example: with [clk, s0, m0], replacing s0
		// (index 1) gives [clk, m0, s0] after the add, and then [clk, s0, m0]. This is skipped
		// when no old point existed (index -1).
		if(this.connectionPoints.indexOf(newInterface) != index && index >= 0) {
			this.connectionPoints.remove(newInterface);
			this.connectionPoints.add(index, newInterface);
		}
	}
	
	List<IMutableConnectionPoint> getConnectionPoints() {
		// Returns the internal list itself, after re-binding parameters; changes made to it by a
		// caller bypass the extras maps.
		this.checkForChangedConnectionPoints();
		return this.connectionPoints;
	}
	
	IMutableConnectionPoint getConnectionPoint(final String name) {
		if(name == null) return null;
		List<IMutableConnectionPoint> points = this.connectionPoints;
		for(final IMutableConnectionPoint p : points) {
			final String pName = p.getName();
			// The first point whose name matches while ignoring case wins; null if there is none.
			if(name.equalsIgnoreCase(pName)) return p;
		}
		return null;
	}
	
	LiveModuleUtils.ConnectionPointExtras getConnPointExtras(final String name) {
		return this.connectionPointExtras.get(name);
	}
	
	
	//PORT METHODS-------------------------------------------------------------------------------------------------------------------
	
	void setPortsOrder(List<String> names) {
		// Copied, so later changes to the caller's list have no effect; names that match no port
		// are skipped by getPorts.
		orderedPortNames = new ArrayList<String>(names);
	}
	
	List<IPort> getPorts() {
		// A fresh list of every port in entry insertion order, terminated ones included; ports are
		// taken out of it as they are placed.
		final List<IPort> allPorts = this.getInterfacePorts(null);
		final List<IPort> result = new ArrayList<IPort>();
		if(this.orderedPortNames != null) {
			int n = orderedPortNames.size();
			for(int i=0;i<n;i++) {
				String aName = orderedPortNames.get(i);
				// Example: with entries a, b, c and orderedPortNames [c, a], the result is c, a,
				// b, and orderedPortNames becomes [c, a, b]. A repeated name finds nothing the
				// second time, because the port has already left allPorts.
				IPort aPort = LiveModulePointsAndPorts.findPortInCollection(aName, allPorts);
				if(aPort != null) {
					allPorts.remove(aPort); result.remove(aPort); result.add(aPort);
				}
			}
		}
		for(final IPort aPort : allPorts) {
			// Ports not named in the order list follow in insertion order, and their names are
			// recorded so later calls keep this order.
			result.remove(aPort); result.add(aPort); orderedPortNames.add(aPort.getName());
		}
		return result;
	}
	
	List<IPort> getInterfacePorts(String interfaceName) {
		List<IPort> result = new ArrayList<IPort>();
		for(final LiveModuleUtils.PortExtras extras : this.portExtras.values()) {
			// A null interface name returns all ports. Otherwise names are compared while ignoring
			// case, because entries may hold either the point's own name or a lowercased copy.
			if(interfaceName != null && !interfaceName.equalsIgnoreCase(extras.getInterfaceName())) continue;
			result.add(extras.getPort());
		}
		return result;
	}
	
	void addPort(Port port, IMutableConnectionPoint point) {
		// The entry records the point name in lowercase. No change event is fired here.
		final String pointName = point.getName().toLowerCase();
		final LiveModuleUtils.PortExtras pe = new LiveModuleUtils.PortExtras(port, pointName);
		this.portExtras.put(port.getName().toLowerCase(), pe);
		point.addPort(port);
	}
	
	void removePort(String portName) {
		// Detaching comes first because removePortFromPoint needs the entry to find the point.
		// Removal from orderedPortNames is by exact name.
		removePortFromPoint(portName);
		this.portExtras.remove(portName.toLowerCase());
		if(this.orderedPortNames != null) this.orderedPortNames.remove(portName);
	}
	
	private void removePortFromPoint(String portName) {
		final LiveModuleUtils.PortExtras pe = this.portExtras.get(portName.toLowerCase());
		if(pe == null) return;
		// The point is found while ignoring case, as the entry may hold the point's name in
		// lowercase; nothing happens when the port has no entry.
		final IMutableConnectionPoint p = this.getConnectionPoint(pe.getInterfaceName());
		final IPort port = ElementUtils.getPort(p, portName);
		if(port != null && p != null) p.removePort(port);
	}
	
	Port getPort(String portName) {
		// Returns null for an unknown name; portName must be non-null because toLowerCase is
		// called on it.
		final LiveModuleUtils.PortExtras pe = this.portExtras.get(portName.toLowerCase());
		return pe != null? pe.getPort() : null;
	}
	
	private Port getPortOrScanPoints(final String portName) {
		// When there is no entry, falls back to scanning the ports on the points while ignoring
		// case.
		final LiveModuleUtils.PortExtras pe = findPe(portName);
		if(pe != null) return pe.getPort();
		return findPort(portName, this.connectionPoints);
	}
	
	boolean movePortToInterface(final String portName, String newPortRole, final String destInterfaceName) {
		LiveModuleUtils.PortExtras extras = this.portExtras.get(portName.toLowerCase());
		// For an unknown name, creates an input port with the given role, recorded as already
		// belonging to the destination.
		if(extras == null) {
			IPort.Direction direction = IPort.Direction.Input;
			Port newPort = Port.create(portName, newPortRole, direction);
			extras = new LiveModuleUtils.PortExtras(newPort, destInterfaceName);
			this.portExtras.put(portName.toLowerCase(), extras);
		}
		final Port port = extras.getPort();
		// The port is detached from the point it is recorded under before that record is changed.
		final IMutableConnectionPoint oldPoint = this.getConnectionPoint(extras.getInterfaceName());
		if(oldPoint != null) oldPoint.removePort(port);
		extras.setInterfaceName(destInterfaceName);
		final IMutableConnectionPoint newPoint = this.getConnectionPoint(destInterfaceName);
		// A terminated port only has its recorded interface changed and stays detached. The method
		// returns true in every case.
		if(newPoint != null && !extras.isTermination()) {
			newPoint.addPort(port);
		}
		return true;
	}
	
	boolean renamePort(final String oldName, final String newName) {
		final LiveModuleUtils.PortExtras extras = this.portExtras.get(oldName.toLowerCase());
		// Returns false for an unknown name. Otherwise the entry is re-keyed under the new
		// lowercased name and the port object itself is renamed. The ordered name is replaced only
		// on an exact match.
		if(extras == null) return false;
		this.portExtras.remove(oldName.toLowerCase());
		extras.getPort().setName(newName);
		this.portExtras.put(newName.toLowerCase(), extras);
		
		int i = orderedPortNames.indexOf(oldName);
		if(i > -1) orderedPortNames.set(i, newName);
		
		return true;
	}
	
	public void setPortWidth(final String portName, String widthS) {
		final LiveModuleUtils.PortExtras pe = this.portExtras.get(portName.toLowerCase());
		if(pe == null) return;
		// Examples: "8" gives width 8 and expression "8"; "0" or "-3" gives width -1 and
		// expression "-1"; a non-integer text such as "W" gives width -1 and keeps "W" as the
		// expression.
		int width = -1;
		if(AltString.stringIsInt(widthS)) {
			width = AltString.stringToInt(widthS);
			if(width <= 0) width = -1;
			widthS = Integer.toString(width);
		} else {
			widthS = Utilities.nonNull(widthS);
		}
		
		if(instanceMode) {
			widthS = "";
		}
		
		Port port = pe.getPort();
		// Nothing is changed or fired when both width and expression are unchanged.
		if(port.getWidth() == width && widthS.equals(port.getVhdlWidthExpression())) return;
		port.setWidth(width);
		port.setVhdlWidthExpression(widthS);
		
		// A new width can switch the port between scalar and vector.
		this.setPortType(pe);
		
		if(changeSender != null) changeSender.fireChange(LiveModuleClass.Change.ports);
	}
	
	public void setPortVhdlType(final String portName, final LiveModuleUtils.EPortVhdlType vhdlType) {
		// Re-binds point parameters before the lookup.
		this.checkForChangedConnectionPoints();
		LiveModuleUtils.PortExtras pe = this.portExtras.get(portName.toLowerCase());
		if(pe == null) return;
		// Setting the same type is a no-op with no event.
		if(pe.getVhdlType() == vhdlType) return;
		pe.setVhdlType(vhdlType);
		
		setPortType(pe);
		
		if(this.changeSender != null) this.changeSender.fireChange(LiveModuleClass.Change.ports);
	}
	
	private void setPortType(LiveModuleUtils.PortExtras pe) {
		Port port = pe.getPort();
		int width = port.getWidth();
		LiveModuleUtils.EPortVhdlType vhdlType = pe.getVhdlType();
		// Example: width 8 declared STD_LOGIC becomes STD_LOGIC_VECTOR; width 1 or -1 stays
		// STD_LOGIC unless declared STD_LOGIC_VECTOR.
		boolean isVector = (width > 1 || vhdlType == LiveModuleUtils.EPortVhdlType.STD_LOGIC_VECTOR);
		port.setVhdlType(isVector ? IPort.VhdlType.STD_LOGIC_VECTOR : IPort.VhdlType.STD_LOGIC);
	}
	
	public LiveModuleUtils.EPortVhdlType getPortVhdlType(String portName) {
		LiveModuleUtils.PortExtras pe = this.getPortExtras(portName);
		// The port must be known; for an unknown name pe is null and this dereference throws.
		return pe.getVhdlType();
	}
	
	public void setPortTermination(final String portName,final  boolean termination) {
		// Fires only when the flag actually changed.
		final boolean didChange = setTerminationInternal(portName, termination);
		if(didChange && this.changeSender != null) this.changeSender.fireChange(LiveModuleClass.Change.ports);
	}
	
	private boolean setTerminationInternal(final String portName,final  boolean termination) {
		final LiveModuleUtils.PortExtras pe = this.portExtras.get(portName.toLowerCase());
		// Returns false for an unknown port or an unchanged flag.
		if(pe == null) return false;
		if(pe.isTermination() == termination) return false;
		pe.setTermination(termination);
		Port port = pe.getPort();
		IMutableConnectionPoint point = this.getConnectionPoint(pe.getInterfaceName());
		// Terminating detaches the port from its point but keeps the entry; clearing the flag
		// attaches it again. The point is found while ignoring case and must exist.
		if(termination) point.removePort(port); else point.addPort(port);
		return true;
	}
	
	public boolean getPortTermination(String portName) {
		final LiveModuleUtils.PortExtras pe = getPortExtras(portName);
		// The port must be known, or pe is null here.
		return pe.isTermination();
	}
	
	public void setPortTerminationValue(final String portName, final BigInteger terminationValue) {
		final boolean didChange = setTerminationValueInternal(portName, terminationValue);
		if(didChange && this.changeSender != null) this.changeSender.fireChange(LiveModuleClass.Change.ports);
	}
	
	private boolean setTerminationValueInternal(final String portName, final BigInteger value) {
		// A null value, an unknown port or an unchanged value returns false, so nothing is fired.
		if(value == null) return false;
		final LiveModuleUtils.PortExtras pe = getPortExtras(portName);
		if(pe == null) return false;
		if(pe.getTerminationValue().equals(value)) return false;
		pe.setTerminationValue(value);
		return true;
	}
	
	public BigInteger getPortTerminationValue(String portName) {
		final LiveModuleUtils.PortExtras pe = getPortExtras(portName);
		// The port must be known, or pe is null here.
		return pe.getTerminationValue();
	}
	
	public void setPortDrivenBy(final String portName, final String driverPort) {
		final boolean didChange = setDrivenByInternal(portName, driverPort);
		if(didChange && changeSender!=null) changeSender.fireChange(LiveModuleClass.Change.ports);
	}
	
	private boolean setDrivenByInternal(final String portName, final String value) {
		final LiveModuleUtils.PortExtras pe = getPortExtras(portName);
		if(pe == null) return false;
		// A null value counts as a change only if a driver was set, and it then clears it;
		// otherwise the new value is compared with equals.
		if(value == null) {
			if(pe.getDrivenBy() == null) return false;
		} else if(value.equals(pe.getDrivenBy())) {
			return false;
		}
		pe.setDrivenBy(value);
		return true;
	}
	
	public String getPortDrivenBy(String portName) {
		final LiveModuleUtils.PortExtras pe = getPortExtras(portName);
		return pe.getDrivenBy();
	}
	
	
	
	
	
	
	
	
	/**
	 * Re-points connection point parameters at the current connection points.
	 */
	private void checkForChangedConnectionPoints() {
		// Runs on every addConnectionPoint and getConnectionPoints call, and before VHDL type
		// changes.
		resolveConnectionPointParameters(this.connectionPoints);
	}
	
	private void checkForChangedPorts() {
		// Starts with every known port name and crosses off those found on a point. Whatever is
		// left is removed, which includes entries for ports attached to no point, such as
		// terminated ones. Ports on a point with no entry get one that names the point in
		// lowercase.
		final Set<String> oldPoints = new HashSet<String>(this.portExtras.keySet());
		final Collection<IMutableConnectionPoint> points = this.connectionPoints;
		for(final IMutableConnectionPoint point : points) {
			final Collection<IPort> ports = point.getPorts();
			for(final IPort port : ports) {
				final String lowerName = port.getName().toLowerCase();
				if(this.portExtras.containsKey(lowerName)) {
					oldPoints.remove(lowerName);
				} else {
					//we have a new port
					final LiveModuleUtils.PortExtras pe = new LiveModuleUtils.PortExtras((Port) port, point.getName().toLowerCase());
					this.portExtras.put(lowerName, pe);
				}
			}
		}
		for(final String lowerName : oldPoints) {
			this.portExtras.remove(lowerName);
		}
	}
	
	/**
	 * @param points a list of connection points where the connection point parameters will be fixed to match that in the list.
	 */
	public static void resolveConnectionPointParameters(final List<? extends IMutableConnectionPoint> points) {
		if(points == null) return;
		final Map<String,IMutableConnectionPoint> nameMap = new HashMap<String, IMutableConnectionPoint>();
		// Names are matched exactly; when two points share a name, the later one wins.
		for(final IMutableConnectionPoint point : points) nameMap.put(point.getName(), point);
		for(final IMutableConnectionPoint point : points) {
			for(final IParameterDescriptor<?> pd : point.getParameterDescriptors()) {
				// isAssignableFrom also admits parameters typed as subtypes of IConnectionPoint.
				if(!IConnectionPoint.class.isAssignableFrom(pd.getType())) continue;
				IConnectionPoint value = point.getValue(pd.getName(), IConnectionPoint.class);
				if(value == null) continue;
				String name = value.getName();
				//missing connections carry the name of the point they stand in for
				if(value.getType().equals(MissingConnection.MISSING_CONNECTION_TYPE)) {					
					//TODO should this be a constant somewhere, or something?
					name = value.getValueString("missingConnectionPointName");
				}
				// Example: if s0 has a parameter pointing at an earlier clk object and clk was
				// since replaced, nameMap maps clk to the new object and the parameter is reset to
				// it.
				final IConnectionPoint realValue = nameMap.get(name);
				if(realValue == null) continue;
				// The value is only set when it is a different object.
				if(realValue == value) continue;
				point.setValue(pd.getName(), realValue);
			}
		}
	}
	

	
	/**
	 * Replaces the connection points and port extras with copies of those in the other object.
	 * @param other
	 */
	public void cloneFrom(final LiveModulePointsAndPorts other) {
		// Existing state is discarded. other.getConnectionPoints also re-binds the other object's
		// parameters before copying.
		this.connectionPoints.clear();
		this.connectionPointExtras.clear();
		setSomeResetsAddedAutomatically(other.getSomeResetsAddedAutomatically());
		
		final Map<String,Port> newPorts = new HashMap<String,Port>();
		final List<IMutableConnectionPoint> points = other.getConnectionPoints();
		for(final IMutableConnectionPoint p : points) {
			final IMutableConnectionPoint copy = cloneConnectionPoint(p);
			copy.setModule(this.module);
			this.connectionPoints.add(copy);
			for(final IPort port : Utilities.nonNull(copy.getPorts())) {
				// Copied ports are collected by lowercased name so the port extras can be bound to
				// them below.
				newPorts.put(port.getName().toLowerCase(), (Port) port);
			}
			BeanElement beOrig = (BeanElement) p, beCopy = (BeanElement) copy;
			// Both points must be BeanElements for these casts; the copy's assignments extension
			// takes the original's as its parent.
			beCopy.getAssignmentsExtension().setParent(beOrig.getAssignmentsExtension());
			
			LiveModuleUtils.ConnectionPointExtras extras = other.getConnPointExtras(p.getName());
			LiveModuleUtils.ConnectionPointExtras extrasCopy = new LiveModuleUtils.ConnectionPointExtras(extras);
			// Extras are copied and keyed by the exact point name.
			this.connectionPointExtras.put(p.getName(), extrasCopy);
		}
		// A second pass is needed because a parameter may refer to a point that is copied later in
		// the first loop. Here the type must equal IConnectionPoint exactly, and a name with no
		// copy sets null.
		for(final IMutableConnectionPoint p : points) {
			final String pName = p.getName();
			final IMutableConnectionPoint pClone = findConnectionPoint(this.connectionPoints, pName);
			for(final IParameterDescriptor<?> pd : p.getParameterDescriptors()) {
				if(pd.getType() == IConnectionPoint.class) {
					final String pdName = pd.getName();
					final IConnectionPoint paramValue = p.getValue(pdName, IConnectionPoint.class);
					if(paramValue != null) {
						final String cpName = paramValue.getName();
						final IConnectionPoint paramValueClone = findConnectionPoint(this.connectionPoints, cpName);
						pClone.setValue(pdName, paramValueClone);
					}
				}
			}
		}
		
		// Each copied entry is bound to the copied port with the same lowercased name. For a port
		// attached to no copied point, such as a terminated one, the lookup yields null.
		// orderedPortNames is not touched.
		this.portExtras.clear();
		for(final LiveModuleUtils.PortExtras otherExtras : other.portExtras.values()) {
			final String lowerName = otherExtras.getPort().getName().toLowerCase();
			this.portExtras.put(lowerName, new LiveModuleUtils.PortExtras(otherExtras, newPorts.get(lowerName)));
		}
	}
	
	private static <T extends IElement> void cloneElement(final T e, final T copy) {
		final Collection<IParameterDescriptor> paramDescs = e.getParameterDescriptors();
		// Every parameter is copied, and an absent value is copied as null.
		for(final IParameterDescriptor pd : paramDescs) {
			final String pName = pd.getName();
			final Class<?> type = pd.getType();
			final Object value = ElementUtils.getValueOrNull(e, pName, type);
			ElementUtils.setValue(copy, pName, value);
		}
		final IElementExtAssignments aOrig = e.getExtension(IElementExtAssignments.class);
		// Assignments are copied key by key, only when the copy is a BeanElement and the original
		// has the extension.
		if(copy instanceof BeanElement && aOrig != null) {
			Map<String, String> assOrig = aOrig.getExtAssignments();
			BeanElementClass.AssignmentsExtension aCopy = ((BeanElement) copy).getAssignmentsExtension();
			Set<String> keys = assOrig.keySet();
			for(String key : keys) {
				String value = assOrig.get(key);
				aCopy.setAssignment(key, value);
			}
		}
	}
	
	
	public static IMutableConnectionPoint cloneConnectionPoint(final IConnectionPoint point) {
		final IElementClass<IMutableConnectionPoint> ec = point.getElementClass();
		// A new instance of the same element class gets the name, then a Port.create copy of each
		// port, then the parameters and assignments.
		final IMutableConnectionPoint copy = ec.newInstance();
		final String name = point.getName();
		copy.setName(name);
		
		final Collection<IPort> ports = point.getPorts();
		for(final IPort port : ports) {
			final Port portCopy = Port.create(port);
			copy.addPort(portCopy);
		}
		
		cloneElement(point, copy);
		
		return copy;
	}
	
	private static <T extends IConnectionPoint> T findConnectionPoint(final Collection<T> cps, final String name) {
		// Exact, case-sensitive match; returns the first match, or null for a null name.
		if(name == null) return null;
		for(final T cp : cps) {
			if(name.equals(cp.getName())) return cp;
		}
		return null;
	}
	
	
	private LiveModuleUtils.PortExtras getPortExtras(final String portName) {
		return this.portExtras.get(portName.toLowerCase());
	}
	
	private LiveModuleUtils.PortExtras findPe(final String portName) {
		if(portName == null) return null;
		return this.portExtras.get(portName.toLowerCase());
	}
	
	private static IMutableConnectionPoint findPoint(final String interfaceName, final Collection<IMutableConnectionPoint> points) {
		// Matches while ignoring case.
		if(interfaceName == null) return null;
		for(final IMutableConnectionPoint p : points) {
			if(interfaceName.equalsIgnoreCase(p.getName())) return p;
		}
		return null;
	}
	
	private static Port findPort(final String portName, final Collection<? extends IConnectionPoint> points) {
		if(portName == null) return null;
		for(final IConnectionPoint p : points) {
			for(final IPort iPort : p.getPorts()) {
				// Matches while ignoring case and accepts only Port instances.
				if(portName.equalsIgnoreCase(iPort.getName()) && iPort instanceof Port) {
					return (Port) iPort;
				}
			}
		}
		return null;
	}
	private static <P extends IPort> P findPortInCollection(final String portName, final Collection<P> ports) {
		// Same test as findPort, but over a flat collection; returns the element with the
		// collection's type.
		if(portName == null) return null;
		for(final P iPort : ports) {
			if(portName.equalsIgnoreCase(iPort.getName()) && iPort instanceof Port) {
				return iPort;
			}
		}
		return null;
	}
	
	public void renameInterface(String oldName, String newName) {
		// Entries whose stored interface name equals oldName while ignoring case are updated, as
		// addPort stores it in lowercase. The point object itself is not renamed here.
		for(LiveModuleUtils.PortExtras extras : this.portExtras.values()) {
			if(extras == null || oldName == null) continue;
			if(oldName.equalsIgnoreCase(extras.getInterfaceName())) {
				extras.setInterfaceName(newName);
			}
		}
	}


	/**
	 * Copied by cloneFrom; nothing else shown here reads it.
	 */
	private boolean someResetsAddedAutomatically = false;
	
	
	public void setSomeResetsAddedAutomatically(boolean b) {
		someResetsAddedAutomatically = b;
	}
	
	public boolean getSomeResetsAddedAutomatically() {
		return someResetsAddedAutomatically;
	}



}
