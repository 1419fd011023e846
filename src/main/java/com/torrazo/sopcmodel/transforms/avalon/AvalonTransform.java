package com.torrazo.sopcmodel.transforms.avalon;

import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.librarianinterfaces.ILibrarian;
import com.torrazo.sopcmodel.ensemble.Ensemble;
import com.torrazo.sopcmodel.ensemble.EnsembleUtils;
import com.torrazo.sopcmodel.transforms.reset.ResetUpgradeTransform;

/**
 * Turns a system into the one that is generated, leaving the original as it is. The connection
 * types that the library has (clock, reset, conduit) are plain wires and are kept as they are;
 * resets are connected first when asked.
 */
public class AvalonTransform {

	/** The transformed copy of the system that the module is (its IModuleSystem2 extension). */
	public static IModule doAvalonTransform(IModule system, ILibrarian librarian, boolean autoconnectResets, IMessageLogger logger) {
		if (autoconnectResets)
			return ResetUpgradeTransform.doResetTransform(system, librarian, logger);
		Ensemble result = Ensemble.create();
		EnsembleUtils.cloneEnsemble(system, result);
		return result;
	}
}
