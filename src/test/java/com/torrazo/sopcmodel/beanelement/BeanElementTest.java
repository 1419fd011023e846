/*
 * Tests bean-backed modules through a small BeanModule subclass. Its getter and setter pairs
 * become parameter descriptors unless an annotation excludes them. Descriptors added later keep
 * their defaults and ranges and send change events. validate reports bad values to a
 * MessageLogger, and an instance's assignments fall back to its element class's.
 */
package com.torrazo.sopcmodel.beanelement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.torrazo.entityinterfaces.IParameterDescriptor;
import com.torrazo.entityinterfaces.message.IMessage;
import com.torrazo.sopcmodel.util.MessageLogger;
import com.torrazo.sopcmodel.util.ParameterDescriptor;

class BeanElementTest {

	/**
	 * The Name annotation gives the element class's name, checked as test_tie below.
	 */
	@BeanElementAnnotation.Name("test_tie")
	public static class Tie extends BeanModule {
		private String outputs = "";
		private int internal;

		public Tie(BeanElementClass<Tie> ec) {
			super(ec);
		}

		public String getOutputs() {
			return outputs;
		}

		public void setOutputs(String outputs) {
			this.outputs = outputs;
		}

		public int getInternal() {
			return internal;
		}

		/**
		 * This marks internal as not a parameter, so only outputs is listed as a descriptor.
		 */
		@BeanElementAnnotation.NotAParameter
		public void setInternal(int internal) {
			this.internal = internal;
		}
	}

	@Test
	void beanPropertiesAreParametersAndAddedOnesAreKept() {
		Tie tie = BeanElementClass.newInstance(Tie.class);
		assertEquals("test_tie", tie.getElementClass().getName());
		List<String> names = new ArrayList<String>();
		for (Object pd : tie.getParameterDescriptors())
			names.add(((IParameterDescriptor<?>) pd).getName());
		assertEquals(List.of("outputs"), names);
		// setValue by parameter name reaches the bean setter, as getOutputs shows.
		tie.setValue("outputs", "q,data,Output,8");
		assertEquals("q,data,Output,8", tie.getOutputs());

		ParameterDescriptor<?> width = ParameterDescriptor.create();
		width.setName("WIDTH");
		width.setType(int.class);
		width.setDefaultValue(8);
		width.setSingleLegalRange(1, 32);
		tie.addParameter(width);
		List<String> changed = new ArrayList<String>();
		// The listener is added after addParameter, so the single expected event comes from
		// setValueString; getValueString adds none.
		tie.addChangeListener(e -> changed.add(e.getPropertyName()));
		assertEquals("8", tie.getValueString("WIDTH"));
		tie.setValueString("WIDTH", "16");
		assertEquals(16, tie.getValue("WIDTH", Integer.class));
		assertEquals(List.of("WIDTH"), changed);
	}

	@Test
	void validateReportsValuesOutOfRangeOrOfTheWrongType() {
		Tie tie = BeanElementClass.newInstance(Tie.class);
		ParameterDescriptor<?> width = ParameterDescriptor.create();
		width.setName("WIDTH");
		width.setType(int.class);
		width.setSingleLegalRange(1, 32);
		tie.addParameter(width);
		// One logger collects the messages of all three validate calls.
		MessageLogger logger = MessageLogger.create();
		tie.setValueString("WIDTH", "64");
		assertFalse(tie.validate(logger));
		tie.setValueString("WIDTH", "wide");
		assertFalse(tie.validate(logger));
		// 32 is the upper bound of 1 to 32 and passes without adding a message, since exactly two
		// messages are listed at the end.
		tie.setValueString("WIDTH", "32");
		assertTrue(tie.validate(logger));
		List<String> texts = new ArrayList<String>();
		for (IMessage m : logger.getMessages())
			texts.add(m.getProblemDescription());
		assertEquals(List.of("PARAMETER_VALUE_NOT_ALLOWED: WIDTH, 64", "PARAMETER_VALUE_WRONG_TYPE: WIDTH, wide"), texts);
	}

	@Test
	void assignmentsOfTheClassShowThroughUnlessSet() {
		BeanElementClass<Tie> ec = BeanElementClass.create(Tie.class, null);
		ec.getAssignmentsExtension().setAssignment("embeddedsw.CMacro.A", "1");
		Tie tie = ec.newInstance();
		tie.getAssignmentsExtension().setAssignment("embeddedsw.CMacro.B", "2");
		// A is set only on the element class, yet it shows through on the instance.
		assertEquals("1", tie.getAssignmentsExtension().getAssignment("embeddedsw.CMacro.A"));
		tie.getAssignmentsExtension().setAssignment("embeddedsw.CMacro.A", "3");
		assertEquals("{embeddedsw.CMacro.A=3, embeddedsw.CMacro.B=2}", tie.getAssignmentsExtension().getExtAssignments().toString());
		// Setting A on the instance leaves the class's own value at 1.
		assertEquals("1", ec.getAssignmentsExtension().getAssignment("embeddedsw.CMacro.A"));
	}
}
