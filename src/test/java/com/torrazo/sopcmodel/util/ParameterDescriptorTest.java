/*
 * Checks typed parameter descriptors: defaults converted from text by the basic Converter, the
 * strings they are written back as, and legal-range tests for a number and for a string array. It
 * also checks that port fragment lists are read, measured and written back, and that a reversed
 * bit range is rejected.
 */
package com.torrazo.sopcmodel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.torrazo.sopcmodel.internal.conversions.Converter;

class ParameterDescriptorTest {

	@Test
	void typedDefaultAndAllowedRanges() {
		ParameterDescriptor<?> width = ParameterDescriptor.create();
		width.setName("WIDTH");
		width.setType(int.class);
		// The converter reads the hex text "0x10" as 16, which the descriptor then writes back in
		// decimal.
		width.setDefaultValue(Converter.getBasicConverter().convert("0x10", String.class, int.class));
		assertEquals(16, width.getDefaultValue());
		assertEquals("16", width.getDefaultValueString());

		// The "*" leaves the second range open above, so 8 is inside 1..8, 16 falls in the gap,
		// and 1000 is above 32.
		width.setLegalRanges(List.of(new ParameterDescriptor.Range<Integer>(1, 8), new ParameterDescriptor.Range<Integer>(32, "*")));
		assertTrue(width.isLegalValue(8));
		assertFalse(width.isLegalValue(16));
		assertTrue(width.isLegalValue(1000));

		ParameterDescriptor<?> mode = ParameterDescriptor.create();
		mode.setType(String[].class);
		mode.setDefaultValue(Converter.getBasicConverter().convert("fast,tiny", String.class, String[].class));
		mode.setLegalRanges(List.of(new ParameterDescriptor.Range<String>("fast", "fast"), new ParameterDescriptor.Range<String>("small", "small")));
		assertEquals("fast,tiny", mode.getDefaultValueString());
		// Every element must lie in a range: the default fails because of "tiny", while
		// {"small","fast"} passes in any order.
		assertFalse(mode.isLegalValue(mode.getDefaultValue()));
		assertTrue(mode.isLegalValue(new String[] {"small", "fast"}));
		// Text that is not a number converts to null rather than throwing.
		assertNull(Converter.getBasicConverter().convert("eight", String.class, int.class));
	}

	@Test
	void fragmentsAreReadAndWrittenBack() {
		PortFragmentList list = PortFragmentList.fromStrings(List.of("data(7:4)", "valid(0)", "ready"));
		// The widths add up as 4 for data(7:4), 1 for valid(0) and 1 for ready, which has no range
		// and is written back as ready(0).
		assertEquals(6, PortFragmentList.getTotalWidth(list));
		assertEquals(List.of("data(7:4)", "valid(0)", "ready(0)"), PortFragmentList.toStrings(list));
		// A range with its low bit first makes the whole list null.
		assertNull(PortFragmentList.fromStrings(List.of("data(4:7)")));
	}
}
