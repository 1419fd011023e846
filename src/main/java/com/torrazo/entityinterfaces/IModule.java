package com.torrazo.entityinterfaces;

import java.util.List;

/** A module: an element whose connection points other elements connect to. */
public interface IModule extends IElement {
	List<IConnectionPoint> getConnectionPoints();
}
