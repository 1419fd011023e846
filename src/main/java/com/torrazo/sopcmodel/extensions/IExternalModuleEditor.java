package com.torrazo.sopcmodel.extensions;

import java.io.File;

import com.torrazo.entityinterfaces.message.IMessageLogger;

/** A module that an editor outside the tool changes. */
public interface IExternalModuleEditor {
	public enum EditorType {
		PARAMETERS,
	}

	public enum Status {
		OK,
		CANCEL,
		ERROR,
	}

	Status launchEditor(EditorType type, File projectDir, String quartusProject, IMessageLogger logger);
}
