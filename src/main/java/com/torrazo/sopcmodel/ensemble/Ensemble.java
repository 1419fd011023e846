package com.torrazo.sopcmodel.ensemble;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import com.torrazo.entityinterfaces.IConnection;
import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IElement;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.IMutableConnectionPoint;
import com.torrazo.entityinterfaces.IParameterDescriptor;
import com.torrazo.entityinterfaces.IPort;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.entityinterfaces.moduleext.IDeviceFamily;
import com.torrazo.entityinterfaces.moduleext.IDeviceFamily.EDeviceFamily;
import com.torrazo.entityinterfaces.moduleext.IModuleSystem2;
import com.torrazo.entityinterfaces.parameterext.IParameterRequestSystemInfo.ESystemInfoType;
import com.torrazo.sopcmodel.beanelement.BeanElementAnnotation;
import com.torrazo.sopcmodel.beanelement.BeanElementClass;
import com.torrazo.sopcmodel.beanelement.BeanModule;
import com.torrazo.sopcmodel.util.CatalogCard;
import com.torrazo.sopcmodel.util.ElementUtils;
import com.torrazo.sopcmodel.util.Port;

/**
 * A system: modules and the connections between them. Points of its modules are exported under
 * border names; those exported points are the system's own connection points, their ports named
 * border_port unless the border port names are kept or a port is given its own border name.
 * Validation first gives each element the system information it asks for (device family,
 * generation id, the clock rate of the clock that drives a clock interface).
 */
public class Ensemble extends BeanModule implements IModuleSystem2 {

	/** A border name and the module point it exports. */
	public static class BorderPointDescription {
		private final String borderName;
		private final String internalModuleName;
		private final String internalPointName;

		BorderPointDescription(String borderName, String internalModuleName, String internalPointName) {
			this.borderName = borderName;
			this.internalModuleName = internalModuleName;
			this.internalPointName = internalPointName;
		}

		public String getBorderName() {
			return borderName;
		}

		public String getInternalModuleName() {
			return internalModuleName;
		}

		public String getInternalPointName() {
			return internalPointName;
		}
	}

	private final List<IElement> elements = new ArrayList<IElement>();
	private final Map<String, BorderPointDescription> border = new LinkedHashMap<String, BorderPointDescription>();
	/** Border port name by module name and internal port name, as module.port. */
	private final Map<String, String> borderPortNames = new LinkedHashMap<String, String>();
	private final List<PropertyChangeListener> elementListeners = new CopyOnWriteArrayList<PropertyChangeListener>();
	private IModule borderModule;
	private CatalogCard catalogCard = CatalogCard.create();
	private EDeviceFamily deviceFamily = EDeviceFamily.UNKNOWN;
	private boolean europaMode;
	private boolean keepBorderPortNames;
	private boolean globalResetBus;
	private int generationId;
	private String quartusRootDir;
	private Map<IConnectionPoint, IConnectionPoint> exported;

	public Ensemble(BeanElementClass<Ensemble> elementClass) {
		super(elementClass);
	}

	public static Ensemble create() {
		return BeanElementClass.newInstance(Ensemble.class);
	}

	public void addElement(IElement element) {
		elements.add(element);
		for (PropertyChangeListener l : elementListeners)
			element.addChangeListener(l);
		changed();
	}

	public void removeElement(IElement element) {
		elements.remove(element);
		for (PropertyChangeListener l : elementListeners)
			element.removeChangeListener(l);
		changed();
	}

	/** Drops every element and border export. */
	public void clear() {
		for (IElement e : new ArrayList<IElement>(elements))
			removeElement(e);
		border.clear();
		borderPortNames.clear();
		changed();
	}

	private void changed() {
		exported = null;
		fireChangeEvent("elements", null, null);
	}

	/** The elements of the type (all of them for null), in the order they were added. */
	@SuppressWarnings("unchecked")
	public <T> List<T> getElements(Class<T> type) {
		List<T> result = new ArrayList<T>();
		for (IElement e : elements)
			if (type == null || type.isInstance(e))
				result.add((T) e);
		return result;
	}

	/** The elements of the type, in name order when sorted is true. */
	public <T extends IElement> List<T> getElements(Class<T> type, boolean sorted) {
		List<T> result = getElements(type);
		if (sorted)
			Collections.sort(result, Comparator.comparing(IElement::getName, String.CASE_INSENSITIVE_ORDER));
		return result;
	}

	public List<IModule> getModules() {
		return getElements(IModule.class);
	}

	public List<IConnection> getConnections() {
		return getElements(IConnection.class);
	}

	/** Listens to every element, those added later included. */
	public void addElementChangeListener(PropertyChangeListener listener) {
		elementListeners.add(listener);
		for (IElement e : elements)
			e.addChangeListener(listener);
	}

	public void removeElementChangeListener(PropertyChangeListener listener) {
		elementListeners.remove(listener);
		for (IElement e : elements)
			e.removeChangeListener(listener);
	}

	public void removeEnsembleChangeListener(PropertyChangeListener listener) {
		removeChangeListener(listener);
	}

	/** Exports the module's point under the border name; a null module name drops the export. */
	public void setBorderConnectionPoint(String borderName, String moduleName, String pointName) {
		if (moduleName == null)
			border.remove(borderName);
		else
			border.put(borderName, new BorderPointDescription(borderName, moduleName, pointName));
		changed();
	}

	/** Gives the exported port of the module's internal port the border port name. */
	public void setBorderPortName(String borderPortName, String moduleName, String internalPortName) {
		borderPortNames.put(moduleName + "." + internalPortName, borderPortName);
		changed();
	}

	public List<BorderPointDescription> getBorderPointDescriptions() {
		return new ArrayList<BorderPointDescription>(border.values());
	}

	/** Each exported internal point and the border point it becomes. */
	public synchronized Map<IConnectionPoint, IConnectionPoint> getBorderConnectionPointMap() {
		if (exported == null) {
			Map<IConnectionPoint, IConnectionPoint> map = new LinkedHashMap<IConnectionPoint, IConnectionPoint>();
			for (BorderPointDescription bpd : border.values()) {
				IModule module = EnsembleUtils.findModule(this, bpd.getInternalModuleName());
				IConnectionPoint internal = module == null ? null : ElementUtils.getConnectionPoint(module, bpd.getInternalPointName());
				if (internal != null)
					map.put(internal, exportPoint(bpd, internal));
			}
			exported = map;
		}
		return exported;
	}

	private IConnectionPoint exportPoint(BorderPointDescription bpd, IConnectionPoint internal) {
		IMutableConnectionPoint point = (IMutableConnectionPoint) internal.getElementClass().newInstance();
		point.setName(bpd.getBorderName());
		EnsembleUtils.copyValues(internal, point);
		for (IPort port : internal.getPorts()) {
			Port copy = Port.create(port);
			String name = borderPortNames.get(bpd.getInternalModuleName() + "." + port.getName());
			if (name == null)
				name = keepBorderPortNames ? port.getName() : bpd.getBorderName() + "_" + port.getName();
			copy.setName(name);
			point.addPort(copy);
		}
		point.setModule(borderModule != null ? borderModule : this);
		return point;
	}

	/** The exported points. */
	@Override
	public List<IConnectionPoint> elaborate() {
		return new ArrayList<IConnectionPoint>(getBorderConnectionPointMap().values());
	}

	/** Gives each parameter of the element that asks for system information its value. */
	public void propagateOne(IElement element) {
		for (Object o : element.getParameterDescriptors()) {
			IParameterDescriptor<?> pd = (IParameterDescriptor<?>) o;
			ESystemInfoType type = ElementUtils.getSystemInfoType(pd);
			if (type == ESystemInfoType.DEVICE_FAMILY) {
				IDeviceFamily family = DeviceFamily.getDeviceFamily(deviceFamily);
				element.setValueString(pd.getName(), family == null ? "" : family.getDisplayName());
			} else if (type == ESystemInfoType.GENERATION_ID) {
				element.setValueString(pd.getName(), Integer.toString(generationId));
			} else if (type == ESystemInfoType.CLOCK_RATE && element instanceof IModule) {
				String rate = clockRateInto((IModule) element, ElementUtils.getSystemInfoArg(pd));
				if (rate != null)
					element.setValueString(pd.getName(), rate);
			}
		}
	}

	/** The clockRate of the point whose connection ends at the module's named point, or null. */
	private String clockRateInto(IModule module, String pointName) {
		for (IConnection c : getConnections()) {
			IConnectionPoint end = c.getEnd();
			if (end != null && end.getModule() == module && end.getName().equals(pointName))
				return ElementUtils.getValueOrNull(c.getStart(), "clockRate", String.class);
		}
		return null;
	}

	/** Gives every element its system information, then validates each one. */
	@Override
	public boolean validate(IMessageLogger logger, Set<Flag> flags) {
		boolean ok = true;
		for (IElement e : new ArrayList<IElement>(elements)) {
			propagateOne(e);
			ok &= e.validate(logger);
		}
		exported = null;
		return super.validate(logger, flags) && ok;
	}

	public CatalogCard getCatalogCard() {
		return catalogCard;
	}

	public void setCatalogCardContents(CatalogCard card) {
		this.catalogCard = card;
		fireChangeEvent("catalogCard", null, card);
	}

	public EDeviceFamily getDeviceFamily() {
		return deviceFamily;
	}

	@BeanElementAnnotation.NotAParameter
	public void setDeviceFamily(EDeviceFamily deviceFamily) {
		this.deviceFamily = deviceFamily;
	}

	public void setBorderModule(IModule borderModule) {
		this.borderModule = borderModule;
	}

	public void setEuropaMode(boolean europaMode) {
		this.europaMode = europaMode;
	}

	public void setKeepBorderPortNames(boolean keepBorderPortNames) {
		this.keepBorderPortNames = keepBorderPortNames;
		exported = null;
	}

	public void setGlobalResetBus(boolean globalResetBus) {
		this.globalResetBus = globalResetBus;
	}

	public void setGenerationId(int generationId) {
		this.generationId = generationId;
	}

	public void setQuartusRootDir(String quartusRootDir) {
		this.quartusRootDir = quartusRootDir;
	}

	@Override
	public <T> T getExtension(Class<T> type) {
		if (type == IModuleSystem2.class)
			return type.cast(this);
		return super.getExtension(type);
	}
}
