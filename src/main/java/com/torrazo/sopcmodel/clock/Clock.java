package com.torrazo.sopcmodel.clock;

/** Clocks: the role of the port that carries a clock. */
public class Clock {
	public static final String CLOCK = "clock";
}
