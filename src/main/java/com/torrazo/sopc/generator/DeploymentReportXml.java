package com.torrazo.sopc.generator;

import java.util.List;

import com.torrazo.entityinterfaces.message.IMessage;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.utilities.altNode.AltNode;
import com.torrazo.utilities.altNode.AltNodeXML;

/**
 * The report as XML: a deployment element with an entity element for each generated entity,
 * holding a generatedFiles element with a file element (path and type) for each file.
 */
public class DeploymentReportXml extends DeploymentReportBase implements IGenerationReport {

	public String getReport(List<Util.EntityGenerationInfo> entities, List<IMessage> messages, IMessageLogger logger) {
		AltNode root = new AltNode("deployment");
		if (getComponent() != null)
			root.setValue("component", getComponent().getName());
		for (Util.EntityGenerationInfo info : entities) {
			AltNode entity = new AltNode("entity");
			entity.setValue("name", info.getName());
			AltNode files = new AltNode("generatedFiles");
			for (Util.EntityFileInfo f : info.getGeneratedFiles(true, true)) {
				AltNode file = new AltNode("file");
				file.setValue("path", f.getPath());
				file.setValue("type", f.getType().name());
				files.addChild(file);
			}
			entity.addChild(files);
			root.addChild(entity);
		}
		return AltNodeXML.toXmlString(root);
	}
}
