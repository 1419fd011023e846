package com.torrazo.hdlcomponent;

import com.torrazo.utilities.StringResource;

/** The keys of the messages of HDL analysis and simulation model generation. */
public enum HDLStrings {
	SIMULATION_MODEL_GENERATION_STARTED,
	SIMULATION_MODEL_GENERATED_MODEL,
	SIMULATION_MODEL_GENERATION_FINISHED,;

	@Override
	public String toString() {
		return StringResource.getResourceString(this);
	}
}
