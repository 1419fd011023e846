package com.torrazo.sopcmodel.extensions;

import java.util.List;

/** Hints on how to show a parameter, such as columns or radio. */
public interface IDisplayHints {
	List<String> getDisplayHints();
}
