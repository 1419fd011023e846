package com.torrazo.sopcmodel.util;

import java.util.List;

import com.torrazo.entityinterfaces.IConnection;
import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IElement;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.IParameterDescriptor;
import com.torrazo.entityinterfaces.IPort;
import com.torrazo.entityinterfaces.IMutableConnectionPoint;
import com.torrazo.entityinterfaces.parameterext.IParameterRequestSystemInfo;
import com.torrazo.entityinterfaces.parameterext.IParameterRequestSystemInfo.ESystemInfoType;
import com.torrazo.utilities.AltString;

/** Helpers over elements, their parameters, connection points and ports. */
public class ElementUtils {

	/** The yes/no tags a catalog card carries beside its text tags. */
	public enum ECommonTags {
		COMPONENT_EDITABLE,
		COMPONENT_HIDE_FROM_QSYS,
		COMPONENT_HIDE_FROM_SOPC,
	}

	/** The element's parameter of that name, or null. */
	public static IParameterDescriptor<?> getParameterDescriptor(IElement element, String name) {
		for (Object o : element.getParameterDescriptors()) {
			IParameterDescriptor<?> pd = (IParameterDescriptor<?>) o;
			if (pd.getName().equals(name))
				return pd;
		}
		return null;
	}

	/** The value of the element's parameter in the type, or null when there is no such parameter. */
	public static <T> T getValueOrNull(IElement element, String name, Class<T> type) {
		if (element == null || getParameterDescriptor(element, name) == null)
			return null;
		return element.getValue(name, type);
	}

	/**
	 * The value of the element's parameter that asks for that system information (about arg, when
	 * arg is not null), or null.
	 */
	public static <T> T getValueOrNull(IElement element, ESystemInfoType type, String arg, Class<T> valueType) {
		for (Object o : element.getParameterDescriptors()) {
			IParameterDescriptor<?> pd = (IParameterDescriptor<?>) o;
			if (getSystemInfoType(pd) == type && (arg == null || arg.equals(getSystemInfoArg(pd))))
				return element.getValue(pd.getName(), valueType);
		}
		return null;
	}

	public static String findSystemInfoValueString(IElement element, ESystemInfoType type) {
		return getValueOrNull(element, type, null, String.class);
	}

	public static Long findSystemInfoValueLong(IElement element, ESystemInfoType type, String arg) {
		return getValueOrNull(element, type, arg, Long.class);
	}

	/** Sets the value when the element has the parameter. */
	public static void setValue(IElement element, String name, Object value) {
		if (getParameterDescriptor(element, name) != null)
			element.setValue(name, value);
	}

	/** Sets the value from text when the element has the parameter; false when it has not. */
	public static boolean setValueString(IElement element, String name, String value) {
		if (getParameterDescriptor(element, name) == null)
			return false;
		element.setValueString(name, value);
		return true;
	}

	public static ESystemInfoType getSystemInfoType(IParameterDescriptor<?> pd) {
		IParameterRequestSystemInfo info = pd.getExtension(IParameterRequestSystemInfo.class);
		return info == null ? null : info.getSystemInfoType();
	}

	/** The first system information argument as text, or null. */
	public static String getSystemInfoArg(IParameterDescriptor<?> pd) {
		IParameterRequestSystemInfo info = pd.getExtension(IParameterRequestSystemInfo.class);
		if (info == null || info.getSystemInfoArgs() == null || info.getSystemInfoArgs().isEmpty())
			return null;
		Object arg = info.getSystemInfoArgs().get(0);
		return arg == null ? null : arg.toString();
	}

	/** The value a new instance starts with when it differs from the default, or null. */
	public static String getNewInstanceValueString(IParameterDescriptor<?> pd) {
		return pd instanceof ParameterDescriptor ? ((ParameterDescriptor<?>) pd).getNewInstanceValueString() : null;
	}

	public static IConnectionPoint getConnectionPoint(IModule module, String name) {
		for (IConnectionPoint point : module.getConnectionPoints())
			if (point.getName().equals(name))
				return point;
		return null;
	}

	public static IPort getPort(IConnectionPoint point, String name) {
		List<IPort> ports = point.getPorts();
		if (ports != null)
			for (IPort port : ports)
				if (port.getName().equals(name))
					return port;
		return null;
	}

	/** The port of that name on any of the module's connection points, or null. */
	public static IPort getPort(IModule module, String name) {
		for (IConnectionPoint point : module.getConnectionPoints()) {
			IPort port = getPort(point, name);
			if (port != null)
				return port;
		}
		return null;
	}

	/** module.point, or the point's name alone when it has no module. */
	public static String getConnectionPointFullName(IConnectionPoint point) {
		IModule module = point.getModule();
		return module == null ? point.getName() : module.getName() + "." + point.getName();
	}

	/** The connection's name when it has one, else start/end, each by its full name. */
	public static String getConnectionFullName(IConnection connection) {
		if (AltString.aintBlank(connection.getName()))
			return connection.getName();
		return getConnectionPointFullName(connection.getStart()) + "/" + getConnectionPointFullName(connection.getEnd());
	}

	/** The name of the clock the point runs on, or null. */
	public static String getAssociatedClockName(IMutableConnectionPoint point) {
		IConnectionPoint clock = point.getAssociatedClockReset();
		if (clock != null)
			return clock.getName();
		return getValueOrNull(point, "associatedClock", String.class);
	}

	/**
	 * True when the two points are alike: type, side, ports (name, role, direction, width, VHDL
	 * type, width expression) and parameter values.
	 */
	public static boolean connectionPointsMatch(IMutableConnectionPoint a, IMutableConnectionPoint b) {
		if (!a.getType().equals(b.getType()) || a.isStart() != b.isStart())
			return false;
		List<IPort> pa = a.getPorts();
		List<IPort> pb = b.getPorts();
		if (pa.size() != pb.size())
			return false;
		for (int i = 0; i < pa.size(); i++) {
			IPort x = pa.get(i);
			IPort y = pb.get(i);
			if (!x.getName().equals(y.getName()) || !String.valueOf(x.getRole()).equals(String.valueOf(y.getRole()))
					|| x.getDirection() != y.getDirection() || x.getWidth() != y.getWidth() || x.getVhdlType() != y.getVhdlType()
					|| !String.valueOf(x.getVhdlWidthExpression()).equals(String.valueOf(y.getVhdlWidthExpression())))
				return false;
		}
		for (Object o : a.getParameterDescriptors()) {
			String name = ((IParameterDescriptor<?>) o).getName();
			if (!String.valueOf(a.getValueString(name)).equals(String.valueOf(b.getValueString(name))))
				return false;
		}
		return true;
	}
}
