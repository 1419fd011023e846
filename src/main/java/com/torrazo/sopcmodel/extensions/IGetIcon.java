package com.torrazo.sopcmodel.extensions;

import javax.swing.Icon;

/** An element class with an icon, or null. */
public interface IGetIcon {
	Icon getIcon();
}
