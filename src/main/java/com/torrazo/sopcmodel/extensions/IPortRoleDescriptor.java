package com.torrazo.sopcmodel.extensions;

/** A port role of an interface type. */
public interface IPortRoleDescriptor {
	/** The role of the same signal active low (reset_n for reset), or null. */
	String getRoleInverted();
}
