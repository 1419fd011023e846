package com.torrazo.sopcmodel.components.tclmodule;

/**
 * A three-valued setting: false, true, or automatic.
 */
public enum TrueFalseAuto { FALSE, TRUE, AUTO }
