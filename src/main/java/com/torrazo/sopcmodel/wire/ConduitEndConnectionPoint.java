package com.torrazo.sopcmodel.wire;

import com.torrazo.sopcmodel.beanelement.BeanElementClass;

/** The end side of a conduit: wires passed through as they are. */
public class ConduitEndConnectionPoint extends WireConnectionPoint {

	public static final String CONDUIT = "conduit";

	public ConduitEndConnectionPoint(BeanElementClass<ConduitEndConnectionPoint> elementClass) {
		super(elementClass, CONDUIT, false);
	}

	public static ConduitEndConnectionPoint create() {
		return BeanElementClass.newInstance(ConduitEndConnectionPoint.class);
	}
}
