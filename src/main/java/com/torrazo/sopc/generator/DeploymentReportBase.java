package com.torrazo.sopc.generator;

import com.torrazo.entityinterfaces.IModule;

/** What a deployment report is about: the generated component and where it was written. */
public abstract class DeploymentReportBase {

	private IModule component;
	private String outputDirectory;

	public IModule getComponent() {
		return component;
	}

	public void setComponent(IModule component) {
		this.component = component;
	}

	public String getOutputDirectory() {
		return outputDirectory;
	}

	public void setOutputDirectory(String outputDirectory) {
		this.outputDirectory = outputDirectory;
	}
}
