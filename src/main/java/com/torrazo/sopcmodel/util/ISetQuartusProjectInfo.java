package com.torrazo.sopcmodel.util;

/** A module told about the synthesis project it goes into. */
public interface ISetQuartusProjectInfo {
}
