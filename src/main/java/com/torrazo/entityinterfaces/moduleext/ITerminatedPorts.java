package com.torrazo.entityinterfaces.moduleext;

import java.math.BigInteger;
import java.util.Map;

import com.torrazo.entityinterfaces.IPort;

/** A module some of whose ports are tied to constant values instead of being connected. */
public interface ITerminatedPorts {
	Map<IPort, BigInteger> getTerminatedValues();
}
