package com.torrazo.sopcmodel.extensions;

/** Whether a parameter is offered to users. */
public interface IParameterDescriptorExtExposure {
	public enum EParameterStatus {
		ACTIVE,
		DEPRECATED,
	}

	EParameterStatus getStatus();
}
