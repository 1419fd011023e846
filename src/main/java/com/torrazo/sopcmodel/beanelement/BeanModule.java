package com.torrazo.sopcmodel.beanelement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IModule;

/** A bean element that is a module; its connection points are what elaborate gives. */
public class BeanModule extends BeanElement implements IModule {

	protected BeanModule(BeanElementClass<?> elementClass) {
		super(elementClass);
	}

	/** Works out the connection points from the parameter values; none by default. */
	public List<? extends IConnectionPoint> elaborate() {
		return Collections.emptyList();
	}

	public List<IConnectionPoint> getConnectionPoints() {
		List<? extends IConnectionPoint> points = elaborate();
		return points == null ? new ArrayList<IConnectionPoint>() : new ArrayList<IConnectionPoint>(points);
	}
}
