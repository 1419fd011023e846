package com.torrazo.utilities.altNode;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a tree of keyed sections and values, as PTF files and XML documents hold them. A node
 * has a key, may have a value and has ordered children; a value such as an XML attribute is a
 * child without children. A path names nodes under this one with its keys joined by / or by a dot,
 * as HDL_INFO/Simulation_HDL_Files.
 */
public class AltNode {

	private String key;
	private String value;
	private final List<AltNode> children = new ArrayList<AltNode>();

	public AltNode() {
	}

	public AltNode(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/** The value of the first node at the path, or null when there is none. */
	public String getValue(String path) {
		return getValue(path, null);
	}

	public String getValue(String path, String defaultValue) {
		AltNode node = getChild(path);
		return node == null || node.value == null ? defaultValue : node.value;
	}

	/** Sets the value of the node at the path, adding the nodes that are missing. */
	public void setValue(String path, String value) {
		getSection(path).value = value;
	}

	/** Sets 1 for true and 0 for false. */
	public void setValue(String path, boolean value) {
		setValue(path, value ? "1" : "0");
	}

	/** The first node at the path, added with the nodes before it when missing. */
	public AltNode getSection(String path) {
		AltNode node = this;
		for (String key : path.split("[/.]")) {
			AltNode child = node.getChildren(key).length > 0 ? node.getChildren(key)[0] : null;
			if (child == null) {
				child = new AltNode(key);
				node.addChild(child);
			}
			node = child;
		}
		return node;
	}

	public void addChild(AltNode child) {
		children.add(child);
	}

	/** A copy of the list of children. */
	public List<AltNode> getChildren() {
		return new ArrayList<AltNode>(children);
	}

	/** All nodes at the path, in order. */
	public AltNode[] getChildren(String path) {
		List<AltNode> nodes = new ArrayList<AltNode>();
		nodes.add(this);
		for (String key : path.split("[/.]")) {
			List<AltNode> next = new ArrayList<AltNode>();
			for (AltNode node : nodes)
				for (AltNode child : node.children)
					if (key.equals(child.key))
						next.add(child);
			nodes = next;
		}
		return nodes.toArray(new AltNode[nodes.size()]);
	}

	/** The first node at the path, or null. */
	public AltNode getChild(String path) {
		AltNode[] nodes = getChildren(path);
		return nodes.length == 0 ? null : nodes[0];
	}
}
