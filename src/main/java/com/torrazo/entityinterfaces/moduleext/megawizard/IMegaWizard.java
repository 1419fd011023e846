package com.torrazo.entityinterfaces.moduleext.megawizard;

/** A module edited through a parameter wizard. */
public interface IMegaWizard {
}
