/*
 * Checks that GtmVersionMacro, evaluated with an empty argument map, returns its version string.
 */
package com.google.tagmanager;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;

public class GtmVersionMacroTest {

	@Test
	public void evaluatesToItsVersion() {
		assertEquals("3.0", new GtmVersionMacro().evaluate(Collections.emptyMap()).getString());
	}
}
