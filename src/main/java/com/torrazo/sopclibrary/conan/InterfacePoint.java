package com.torrazo.sopclibrary.conan;

import com.torrazo.sopcmodel.beanelement.BeanConnectionPoint;
import com.torrazo.sopcmodel.beanelement.BeanElementClass;

/**
 * A side of an interface type of the parts library. Its element class's name is the type and
 * the side; its parameters are the bean properties of the kind of point.
 */
public class InterfacePoint extends BeanConnectionPoint {

	protected InterfacePoint(BeanElementClass<?> elementClass, String type, boolean start) {
		super(elementClass, type, start);
	}

	/** A point that runs on a clock, named by its associatedClock parameter. */
	public static class Clocked extends InterfacePoint {
		private String associatedClock = "";

		protected Clocked(BeanElementClass<?> elementClass, String type, boolean start) {
			super(elementClass, type, start);
		}

		public String getAssociatedClock() {
			return associatedClock;
		}

		public void setAssociatedClock(String associatedClock) {
			this.associatedClock = associatedClock;
		}
	}

	/** A clock output or input, with its rate in hertz (0 when not known). */
	public static class Clock extends InterfacePoint {
		private long clockRate;

		protected Clock(BeanElementClass<?> elementClass, boolean start) {
			super(elementClass, "clock", start);
		}

		public long getClockRate() {
			return clockRate;
		}

		public void setClockRate(long clockRate) {
			this.clockRate = clockRate;
		}
	}

	public static class ClockSource extends Clock {
		public ClockSource(BeanElementClass<ClockSource> elementClass) {
			super(elementClass, true);
		}
	}

	public static class ClockSink extends Clock {
		public ClockSink(BeanElementClass<ClockSink> elementClass) {
			super(elementClass, false);
		}
	}

	public static class ResetSource extends Clocked {
		public ResetSource(BeanElementClass<ResetSource> elementClass) {
			super(elementClass, "reset", true);
		}
	}

	public static class ResetSink extends Clocked {
		public ResetSink(BeanElementClass<ResetSink> elementClass) {
			super(elementClass, "reset", false);
		}
	}

	public static class ConduitStart extends Clocked {
		public ConduitStart(BeanElementClass<ConduitStart> elementClass) {
			super(elementClass, "conduit", true);
		}
	}

	public static class ConduitEnd extends Clocked {
		public ConduitEnd(BeanElementClass<ConduitEnd> elementClass) {
			super(elementClass, "conduit", false);
		}
	}
}
