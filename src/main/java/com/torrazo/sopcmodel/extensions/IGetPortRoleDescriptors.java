package com.torrazo.sopcmodel.extensions;

import java.util.List;

/** A connection point class that describes its port roles. */
public interface IGetPortRoleDescriptors {
	List<IPortRoleDescriptor> getPortRoleDescriptors();
}
