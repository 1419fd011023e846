package com.torrazo.entityinterfaces.moduleext;

import java.util.Collection;
import java.util.Map;

import com.torrazo.entityinterfaces.IConnection;
import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IModule;

/**
 * A module made of child modules and connections; its border map joins each point of a child
 * that is exported to the point of the module it becomes.
 */
public interface IModuleSystem2 {
	Collection<IModule> getModules();

	Collection<IConnection> getConnections();

	Map<IConnectionPoint, IConnectionPoint> getBorderConnectionPointMap();
}
