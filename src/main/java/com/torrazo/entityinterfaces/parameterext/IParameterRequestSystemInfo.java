package com.torrazo.entityinterfaces.parameterext;

import java.util.List;

/** A parameter whose value the system fills in: a clock rate, the device family... */
public interface IParameterRequestSystemInfo {
	public enum ESystemInfoType {
		DEVICE_FAMILY,
		CLOCK_RATE,
		CLOCK_DOMAIN,
		RESET_DOMAIN,
		GENERATION_ID,
		TRISTATECONDUIT_MASTERS,
	}

	ESystemInfoType getSystemInfoType();

	/** What the information is about, such as the name of a clock interface. */
	List<?> getSystemInfoArgs();
}
