package com.torrazo.entityinterfaces.moduleext;

import java.util.Collection;

/** An FPGA device family and the features its devices have. */
public interface IDeviceFamily {
	public enum EDeviceFamily {
		UNKNOWN,
		CYCLONE_II,
		CYCLONE_III,
		CYCLONE_IV_E,
		STRATIX_II,
		STRATIX_III,
		STRATIX_IV,
		ARRIA_II_GX,
	}

	public enum EDeviceFeature {
		TRANSCEIVERS,
		DSP_BLOCKS,
		MLAB_MEMORY,
	}

	EDeviceFamily getDeviceFamily();

	String getDisplayName();

	Collection<EDeviceFeature> getFeatures();
}
