/*
 * Checks AltNode trees read from and written to XML. getValue reads attributes through "/" path
 * steps, and getChildren follows "." steps through child elements. A default is returned for a
 * missing value, and text holding XML special characters survives a write and read. Text that is
 * not well-formed XML raises AltNodeException.
 */
package com.torrazo.utilities.altNode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class AltNodeXMLTest {

	@Test
	void readsAttributesChildrenAndPaths() {
		AltNode report = AltNodeXML.xmlFromString("<report><entity name=\"top\"><generatedFiles>"
				+ "<file path=\"a.v\"/><file path=\"b.v\"/></generatedFiles></entity></report>");
		// The "." step goes from generatedFiles down to its file children, which are returned in
		// document order.
		AltNode[] files = report.getChild("entity").getChildren("generatedFiles.file");
		assertEquals(2, files.length);
		assertEquals("b.v", files[1].getValue("path"));
		assertEquals("top", report.getValue("entity/name"));
		// entity has no hash, so the given default "0" comes back.
		assertEquals("0", report.getValue("entity/hash", "0"));
	}

	@Test
	void writtenNodesReadBackTheSame() {
		AltNode cache = new AltNode("cache");
		cache.setValue("version", "10.1");
		AltNode file = new AltNode("file");
		file.setValue("name", "hdl/fifo.v");
		cache.addChild(file);
		// Setting a value through a path creates the entity and messages nodes, and the "&" and
		// "<" must be escaped on writing for the read-back to match.
		cache.setValue("entity/messages/message", "text & <more>");

		AltNode read = AltNodeXML.xmlFromString(AltNodeXML.toXmlString(cache));
		assertEquals("10.1", read.getValue("version"));
		assertEquals("hdl/fifo.v", read.getChild("file").getValue("name"));
		assertEquals("text & <more>", read.getValue("entity/messages/message"));
	}

	@Test
	void textThatIsNotXmlIsRefused() {
		// The element is never closed, so the text is not well-formed XML.
		assertThrows(AltNodeException.class, () -> AltNodeXML.xmlFromString("<instance entity-name=\"x\">"));
	}
}
