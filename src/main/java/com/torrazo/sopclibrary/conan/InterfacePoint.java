package com.torrazo.sopclibrary.conan;

import com.torrazo.entityinterfaces.IConnectionPoint;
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

	/** A clocked point that also names its reset, by its associatedReset parameter. */
	public static class ClockedAndReset extends Clocked {
		private String associatedReset = "";

		protected ClockedAndReset(BeanElementClass<?> elementClass, String type, boolean start) {
			super(elementClass, type, start);
		}

		public String getAssociatedReset() {
			return associatedReset;
		}

		public void setAssociatedReset(String associatedReset) {
			this.associatedReset = associatedReset;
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

	public static class AvalonMaster extends ClockedAndReset {
		public AvalonMaster(BeanElementClass<AvalonMaster> elementClass) {
			super(elementClass, "avalon", true);
		}
	}

	/** An Avalon slave; bridgesToMaster names the master of the same module that it bridges to. */
	public static class AvalonSlave extends ClockedAndReset {
		private IConnectionPoint bridgesToMaster;

		public AvalonSlave(BeanElementClass<AvalonSlave> elementClass) {
			super(elementClass, "avalon", false);
		}

		public IConnectionPoint getBridgesToMaster() {
			return bridgesToMaster;
		}

		public void setBridgesToMaster(IConnectionPoint bridgesToMaster) {
			this.bridgesToMaster = bridgesToMaster;
		}
	}

	public static class AvalonTristateMaster extends ClockedAndReset {
		public AvalonTristateMaster(BeanElementClass<AvalonTristateMaster> elementClass) {
			super(elementClass, "avalon_tristate", true);
		}
	}

	public static class AvalonTristateSlave extends ClockedAndReset {
		public AvalonTristateSlave(BeanElementClass<AvalonTristateSlave> elementClass) {
			super(elementClass, "avalon_tristate", false);
		}
	}

	public static class InterruptReceiver extends ClockedAndReset {
		public InterruptReceiver(BeanElementClass<InterruptReceiver> elementClass) {
			super(elementClass, "interrupt", true);
		}
	}

	/** An interrupt sender; associatedAddressablePoint names the slave of the same module that it belongs to. */
	public static class InterruptSender extends ClockedAndReset {
		private IConnectionPoint associatedAddressablePoint;

		public InterruptSender(BeanElementClass<InterruptSender> elementClass) {
			super(elementClass, "interrupt", false);
		}

		public IConnectionPoint getAssociatedAddressablePoint() {
			return associatedAddressablePoint;
		}

		public void setAssociatedAddressablePoint(IConnectionPoint associatedAddressablePoint) {
			this.associatedAddressablePoint = associatedAddressablePoint;
		}
	}
}
