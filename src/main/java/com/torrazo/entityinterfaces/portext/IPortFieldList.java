package com.torrazo.entityinterfaces.portext;

import java.util.List;

/** The names of the fields a port is made of. */
public interface IPortFieldList {
	List<String> getFields();
}
