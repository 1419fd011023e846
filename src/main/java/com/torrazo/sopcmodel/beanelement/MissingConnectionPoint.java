package com.torrazo.sopcmodel.beanelement;

/**
 * Stands for a connection point that a name refers to and no module has, so that what refers to
 * it can still be kept; its type is "missing" until set.
 */
public class MissingConnectionPoint extends BeanConnectionPoint {

	public static final String MISSING_TYPE = "missing";

	public MissingConnectionPoint(BeanElementClass<MissingConnectionPoint> elementClass) {
		super(elementClass, MISSING_TYPE, false);
	}

	public static MissingConnectionPoint create(String name) {
		MissingConnectionPoint point = BeanElementClass.newInstance(MissingConnectionPoint.class);
		point.setName(name);
		return point;
	}

	@Override
	public void setType(String type) {
		super.setType(type);
	}
}
