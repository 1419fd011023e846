package com.torrazo.entityinterfaces.moduleext;

/** A module told which device family its system targets. */
public interface ISetDeviceFamily {
	void setDeviceFamily(IDeviceFamily family);
}
