/*
 * Checks string and number helpers only by their results for fixed inputs.
 */
package com.obmevan.cattura_commons.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obmevan.cattura_commons.utilities.validators.NumericalValidator;
import com.obmevan.cattura_commons.utilities.validators.StringValidator;

import org.junit.jupiter.api.Test;

class UtilitiesTest {

	@Test
	void safeIdsAndValidators() {
		// The leading space is dropped, é becomes e, and the inner space, the slash and the
		// question mark each become a hyphen.
		assertEquals("Cafe-Noir-2-", StringUtilities.createSafeID(" Café Noir/2?"));
		assertEquals("-", StringUtilities.createSafeID("!"));
		assertTrue(StringValidator.isEqual("a", "B", "A", "b"));
		assertFalse(StringValidator.isEqual("a", "b", "c"));
		assertTrue(NumericalValidator.isEqual(1, 2, 1, 2));
		assertFalse(NumericalValidator.isEqual(1, 2, 2, 1));
		assertTrue(NumericalValidator.isPositive(0, 3));
		assertEquals(100, NumericalValidator.returnWithinRange(150, 0, 100));
		// With the extra true, 150 above the range gives 0 instead of the upper bound 100.
		assertEquals(0, NumericalValidator.returnWithinRange(150, 0, 100, true));
	}
}
