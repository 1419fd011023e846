package com.torrazo.sopcmodel.extensions;

/** The units shown beside a parameter's value, as text. */
public interface IDisplayUnits {
	String getDisplayUnits();
}
