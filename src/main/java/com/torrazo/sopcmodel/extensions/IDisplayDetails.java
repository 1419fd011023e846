package com.torrazo.sopcmodel.extensions;

/** A description shown with a parameter. */
public interface IDisplayDetails {
	String getDescription();
}
