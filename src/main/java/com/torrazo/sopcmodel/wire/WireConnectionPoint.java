package com.torrazo.sopcmodel.wire;

import com.torrazo.sopcmodel.beanelement.BeanConnectionPoint;
import com.torrazo.sopcmodel.beanelement.BeanElementClass;

/** A connection point made of plain wires, which may be left out of the PTF description. */
public class WireConnectionPoint extends BeanConnectionPoint {

	private boolean visibleInPtf = true;

	protected WireConnectionPoint(BeanElementClass<?> elementClass, String type, boolean start) {
		super(elementClass, type, start);
	}

	public boolean isVisibleInPtf() {
		return visibleInPtf;
	}

	public void setVisibleInPtf(boolean visibleInPtf) {
		this.visibleInPtf = visibleInPtf;
	}
}
