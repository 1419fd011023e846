package com.torrazo.entityinterfaces.etcprivate;

import java.math.BigInteger;
import java.util.Map;

/** A module whose outputs are constants, by port name. */
public interface IModuleGetDirectConstants {
	Map<String, BigInteger> getDirectConstants();
}
