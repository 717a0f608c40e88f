/*
 * Checks how DefaultProcessingResult filters and orders errors: codes listed in the constructor
 * are dropped, a null description is ignored, the error sorter orders getErrors, and
 * setMaxSameTypeError limits how many errors are kept per code.
 */
package nl.dorvolio.syrira.pvm.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.Comparator;

import org.junit.Test;

import nl.dorvolio.syrira.pvm.core.ValidationDescription;

public class DefaultProcessingResultTest {

	private ValidationDescription error(int code, String sourceRef, boolean fatal) {
		return new ValidationDescription(code, null, "msg", null, sourceRef, fatal, null);
	}

	@Test
	public void ignoresListedCodesAndSortsTheRest() {
		// Code 5 is ignored, so the only fatal error is dropped; codes 6 (sourceRef c) and 7
		// (sourceRef b) remain, sorted by sourceRef so that b comes first, and none of them is
		// fatal.
		DefaultProcessingResult result = new DefaultProcessingResult(Arrays.asList(5));
		result.setErrorSorter(Comparator.comparing(ValidationDescription::getSourceRef));
		result.addErrorDesc(error(5, "a", true));
		result.addErrorDesc(error(6, "c", false));
		result.addErrorDesc(error(7, "b", false));
		result.addErrorDesc(null);
		assertEquals(2, result.getErrors().size());
		assertEquals("b", result.getErrors().get(0).getSourceRef());
		assertFalse(result.hasFatalErrors());
	}

	@Test
	public void keepsAtMostMaxSameTypeErrors() {
		DefaultProcessingResult result = new DefaultProcessingResult(null);
		result.setMaxSameTypeError(2);
		// With a limit of 2, only two of the four code 8 errors are kept; adding one code 9 error
		// gives 3 in total.
		for (int i = 0; i < 4; i++) {
			result.addErrorDesc(error(8, "r" + i, false));
		}
		result.addErrorDesc(error(9, "x", false));
		assertEquals(3, result.getErrors().size());
	}
}
