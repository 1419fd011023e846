package com.torrazo.entityinterfaces.helper;

import com.torrazo.entityinterfaces.IModule;

/** A helper, loaded from a component's jar, that offers extensions of the component's modules. */
public interface IModuleExtensionHelper {
	/** The extension of the module, or null. */
	<T> T getModuleExtension(IModule module, Class<T> extension);
}
