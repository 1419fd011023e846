/*
 * Checks that versions compare number by number, so 9.1 sorts before 10.0, a missing trailing
 * number counts as zero, and text without numbers gives null numbers.
 */
package com.torrazo.sopcmodel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class VersionTest {

	@Test
	void versionsCompareNumberByNumber() {
		assertEquals(-1, Integer.signum(Version.create("9.1").compareTo(Version.create("10.0"))));
		assertEquals(0, Version.create("10").compareTo(Version.create("10.0")));
		assertNull(Version.create("latest").getNumbers());
	}
}
