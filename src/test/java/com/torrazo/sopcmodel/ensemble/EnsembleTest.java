/*
 * Builds an ensemble from two bean modules, a producer src and a consumer sink. It checks that a
 * conduit connection is made only from start to end, and that border names export sink's point
 * under a new name. It also checks that the ensemble's device family reaches a system-info
 * parameter, and that a clone keeps the modules, the connection and the border point. Part chooses
 * its single conduit point during elaboration from its producer flag.
 */
package com.torrazo.sopcmodel.ensemble;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.torrazo.entityinterfaces.IConnection;
import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IPort;
import com.torrazo.entityinterfaces.moduleext.IDeviceFamily.EDeviceFamily;
import com.torrazo.entityinterfaces.parameterext.IParameterRequestSystemInfo.ESystemInfoType;
import com.torrazo.sopcdocument.Document;
import com.torrazo.sopcmodel.beanelement.BeanConnectionPoint;
import com.torrazo.sopcmodel.beanelement.BeanElementClass;
import com.torrazo.sopcmodel.beanelement.BeanModule;
import com.torrazo.sopcmodel.util.ParameterDescriptor;
import com.torrazo.sopcmodel.util.Port;
import com.torrazo.sopcmodel.wire.ConduitEndConnectionPoint;

class EnsembleTest {

	public static class Source extends BeanConnectionPoint {
		public Source(BeanElementClass<Source> ec) {
			// Passes true as the last constructor argument, unlike the point that
			// ConduitEndConnectionPoint.create() returns, so src.out and sink.in are two different
			// kinds of conduit point.
			super(ec, ConduitEndConnectionPoint.CONDUIT, true);
		}
	}

	/** A module with one conduit point: a start side named out, or an end side named in. */
	public static class Part extends BeanModule {
		private boolean producer;

		public Part(BeanElementClass<Part> ec) {
			super(ec);
		}

		public boolean isProducer() {
			return producer;
		}

		public void setProducer(boolean producer) {
			this.producer = producer;
		}

		@Override
		public List<? extends IConnectionPoint> elaborate() {
			// A fresh point on every call, holding one 8-bit data port whose direction follows the
			// flag, and tied to this module.
			BeanConnectionPoint p = producer ? BeanElementClass.newInstance(Source.class) : ConduitEndConnectionPoint.create();
			p.setName(producer ? "out" : "in");
			p.addPort(Port.create("data", "export", producer ? IPort.Direction.Output : IPort.Direction.Input, 8));
			p.setModule(this);
			return List.of(p);
		}
	}

	private static Part part(String name, boolean producer) {
		Part p = BeanElementClass.newInstance(Part.class);
		p.setName(name);
		// The flag is set by property name through the generic setValue, not by calling
		// setProducer.
		p.setValue("producer", producer);
		return p;
	}

	@Test
	void modulesConnectAndExportUnderBorderNames() {
		Ensemble e = Ensemble.create();
		e.addElement(part("src", true));
		Part sink = part("sink", false);
		ParameterDescriptor<?> family = ParameterDescriptor.create();
		family.setName("FAMILY");
		family.setType(String.class);
		// With DEVICE_FAMILY as its system info type, FAMILY receives the ensemble's device family
		// during validation.
		family.setSystemInfoType(ESystemInfoType.DEVICE_FAMILY);
		sink.addParameter(family);
		e.addElement(sink);

		// Start src.out, end sink.in; the reverse order below gives null, so the direction
		// matters.
		IConnection c = Document.instantiateConnection(null, e, "conduit", "src.out", "sink.in", null, false);
		c.setName("src.out/sink.in");
		e.addElement(c);
		assertNull(Document.instantiateConnection(null, e, "conduit", "sink.in", "src.out", null, false));
		assertEquals("src.out/sink.in", com.torrazo.sopcmodel.util.ElementUtils.getConnectionFullName(e.getConnections().get(0)));

		// The module is named here as SINK in upper case, yet the point is still exported, so the
		// lookup ignores case. Only result appears on the border, and its port data is renamed
		// result_data.
		e.setBorderConnectionPoint("result", "SINK", "in");
		e.setBorderPortName("result_valid", "sink", "valid");
		e.setDeviceFamily(EDeviceFamily.CYCLONE_III);
		// Validation repeats until no change notification remains, by which time FAMILY holds the
		// family's display name, Cyclone III.
		EnsembleUtils.validateUntilNoChangeNotifications(e);
		assertEquals("Cyclone III", sink.getValueString("FAMILY"));

		List<String> ports = new ArrayList<String>();
		for (IConnectionPoint p : e.getConnectionPoints())
			for (IPort port : p.getPorts())
				ports.add(p.getName() + ":" + port.getName());
		assertEquals(List.of("result:result_data"), ports);

		Ensemble copy = Ensemble.create();
		EnsembleUtils.cloneEnsemble(e, copy);
		assertEquals(2, copy.getModules().size());
		assertEquals("src", copy.getConnections().get(0).getStart().getModule().getName());
		assertEquals("result", copy.getConnectionPoints().get(0).getName());
	}
}
