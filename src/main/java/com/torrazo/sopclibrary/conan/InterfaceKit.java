/*
 * Pairs two element classes, one for each side of an interface type, and hands out one of them by
 * side.
 */
package com.torrazo.sopclibrary.conan;

import com.torrazo.entityinterfaces.IConnectionKit;
import com.torrazo.entityinterfaces.IElementClass;
import com.torrazo.entityinterfaces.IMutableConnectionPoint;
import com.torrazo.sopcmodel.beanelement.BeanElementClass;

/** The classes of the start and end sides of one interface type. */
public class InterfaceKit implements IConnectionKit {

	private final BeanElementClass<?> start;
	private final BeanElementClass<?> end;

	public <S extends InterfacePoint, E extends InterfacePoint> InterfaceKit(String type, Class<S> startType, Class<E> endType) {
		// No librarian is set. Each class is renamed type_start or type_end, for example
		// clock_start, which replaces the name taken from the annotation or the simple class name.
		start = BeanElementClass.create(startType, null);
		start.setName(type + "_start");
		end = BeanElementClass.create(endType, null);
		end.setName(type + "_end");
	}

	@SuppressWarnings("unchecked")
	public IElementClass<IMutableConnectionPoint> getConnectionPoint(boolean startSide) {
		// Unchecked cast through a wildcard. It holds because InterfacePoint extends
		// BeanConnectionPoint, which implements IMutableConnectionPoint.
		return (IElementClass<IMutableConnectionPoint>) (IElementClass<?>) (startSide ? start : end);
	}
}
