/*
 * Walks every module's reset inputs and sends one warning for each input that
 * ResetUpgradeTransform.isConnected finds unconnected; the system itself is only read.
 */
package com.torrazo.sopcmodel.transforms.reset;

import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.message.EMessageID;
import com.torrazo.librarianinterfaces.ILibrarian;
import com.torrazo.sopcmodel.ensemble.Ensemble;
import com.torrazo.sopcmodel.util.ElementUtils;
import com.torrazo.sopcmodel.util.MessageLogger;
import com.torrazo.sopcmodel.util.MessageUtils;

/** Checks a system's resets: each reset input must be connected. */
public class ResetValidator {

	public static void doQsysResetValidation(Ensemble system, ILibrarian librarian, MessageLogger logger) {
		// The key has no % in it, so messageF appends the point's full name, giving text such as
		// RESET_NOT_CONNECTED: cpu.reset.
		for (IModule m : system.getModules())
			for (IConnectionPoint p : m.getConnectionPoints())
				if (ResetUpgradeTransform.RESET.equals(p.getType()) && !p.isStart() && !ResetUpgradeTransform.isConnected(system, p))
					MessageUtils.warningF(logger, m, EMessageID.ValidationRelated, "RESET_NOT_CONNECTED",
							ElementUtils.getConnectionPointFullName(p));
	}
}
