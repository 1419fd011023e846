package com.torrazo.sopcmodel.beanelement;

import com.torrazo.sopcmodel.missing.MissingConnection;

/**
 * Stands for a connection point that a name refers to and no module has, so that what refers to
 * it can still be kept. Its type is the missing-connection type until set, and its
 * missingConnectionPointName parameter carries the name it stands for.
 */
public class MissingConnectionPoint extends BeanConnectionPoint {

	private String missingConnectionPointName;

	public MissingConnectionPoint(BeanElementClass<MissingConnectionPoint> elementClass) {
		super(elementClass, MissingConnection.MISSING_CONNECTION_TYPE, false);
	}

	public static MissingConnectionPoint create(String name) {
		MissingConnectionPoint point = BeanElementClass.newInstance(MissingConnectionPoint.class);
		point.setName(name);
		point.setMissingConnectionPointName(name);
		return point;
	}

	public String getMissingConnectionPointName() {
		return missingConnectionPointName;
	}

	public void setMissingConnectionPointName(String missingConnectionPointName) {
		this.missingConnectionPointName = missingConnectionPointName;
	}

	@Override
	public void setType(String type) {
		super.setType(type);
	}
}
