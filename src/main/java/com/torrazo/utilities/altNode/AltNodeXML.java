/*
 * Converts between AltNode trees and XML text through the DOM. xmlFromString parses text into a
 * Document, and toNode walks its elements into nodes. toXmlString builds a Document with toElement
 * and writes it out with an indenting Transformer. Any parser or transformer failure is rethrown
 * as AltNodeException, which carries the cause and its message.
 */
package com.torrazo.utilities.altNode;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads and writes nodes as XML: an element is a node, its attributes are value children and its
 * text is the node's value. A child without children but with a value is written as an attribute.
 */
public class AltNodeXML {

	/** The root element's node; null for a blank text, AltNodeException when it is not XML. */
	public static AltNode xmlFromString(String xml) {
		if (xml == null || xml.trim().length() == 0)
			return null;
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// DefaultHandler ignores warnings and recoverable errors and throws on fatal ones, so
			// malformed text still fails with an exception, caught below, but without the default
			// handler's report on the error stream.
			builder.setErrorHandler(new DefaultHandler());
			Document doc = builder.parse(new InputSource(new StringReader(xml)));
			return toNode(doc.getDocumentElement());
		} catch (Exception e) {
			throw new AltNodeException("not XML: " + e.getMessage(), e);
		}
	}

	private static AltNode toNode(Element element) {
		AltNode node = new AltNode(element.getTagName());
		NamedNodeMap attributes = element.getAttributes();
		// Attributes are added first, so they come before the child elements in the node's child
		// list.
		for (int i = 0; i < attributes.getLength(); i++) {
			AltNode attribute = new AltNode(attributes.item(i).getNodeName());
			attribute.setValue(attributes.item(i).getNodeValue());
			node.addChild(attribute);
		}
		// Text and CDATA pieces are joined across the whole element, with child elements skipped,
		// so an element holding text " x ", a child, then " y " gets the value "x  y" after
		// trimming; comments and processing instructions are dropped.
		StringBuilder text = new StringBuilder();
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child instanceof Element)
				node.addChild(toNode((Element) child));
			else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
				text.append(child.getNodeValue());
		}
		// Text that is only whitespace, such as indentation between child elements, leaves the
		// value null.
		if (text.toString().trim().length() > 0)
			node.setValue(text.toString().trim());
		return node;
	}

	public static String toXmlString(AltNode node) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			doc.appendChild(toElement(doc, node));
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			StringWriter out = new StringWriter();
			t.transform(new DOMSource(doc), new StreamResult(out));
			return out.toString();
		} catch (Exception e) {
			throw new AltNodeException("cannot write XML: " + e.getMessage(), e);
		}
	}

	private static Element toElement(Document doc, AltNode node) {
		Element element = doc.createElement(node.getKey());
		// The text is set before children are appended because setTextContent replaces all of an
		// element's children.
		if (node.getValue() != null)
			element.setTextContent(node.getValue());
		for (AltNode child : node.getChildren()) {
			// A leaf with a value becomes an attribute, so a child element that held only text is
			// written back as an attribute; a leaf without a value becomes an empty element.
			if (child.getChildren().isEmpty() && child.getValue() != null)
				element.setAttribute(child.getKey(), child.getValue());
			else
				element.appendChild(toElement(doc, child));
		}
		return element;
	}
}
