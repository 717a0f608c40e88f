/*
 * Checks the QI masking route output through MaskingRouteTest.run, and the band and date helpers
 * on their own. The band tests show lower bounds as inclusive and values outside a range as
 * open-ended bands. The date tests cover ISO week years, strict parsing with an error value, and a
 * per-seed date offset.
 */
package nl.syrira.pvm.xml.route.qi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nl.syrira.pvm.xml.route.MaskingRouteTest;

public class MaskingQiTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void masksDatesAndBandsValues() throws Exception {
		String out = MaskingRouteTest.run(tmp.getRoot(), "replacers", "input", 0);
		// The second half of the list covers edge input: an empty age, a BMI of 40 or more
		// (escaped as &gt;), ignored values, and unparsable or empty dates left blank or as they
		// were.
		for (String s : new String[] { "<leeftijd band=\"55-60\">", "<bmi band=\"18.5-25.0\">", "<bandedValue band=\"40-50\">",
				"<week band=\"2026W01\">", "<maskedDateTime date=\"2026-02-06 10:30\" sequence=\"\">", "<tijd date=\"2026-01-15\"",
				"<datum date=\"19991231\"", "<weekDatum date=\"\" sequence=\"1\">", "<leeftijd></leeftijd><bmi band=\"&gt;=40.0\">",
				"<bandedValue ignore=\"true\">", "<week band=\"\">", "<maskedDateTime date=\"garbage\"", "<datum date=\"\"" }) {
			assertTrue(s, out.contains(s));
		}
	}

	@Test
	public void blanksLeaksAndMarksTheRecord() throws Exception {
		String out = MaskingRouteTest.run(tmp.getRoot(), "privacy", "privacy-input", 0);
		// Record 1 had two leaks, blanked in both the id attribute and the text, and is marked
		// 2/2/0; record 3 had none and gets no leak pseudonym.
		assertTrue(out, out.contains("<Record sourceRef=\"1\"><Pseudonyms><Pseudonym type=\"leak\">2/2/0</Pseudonym></Pseudonyms>"
				+ "<Data><Note id=\"x-########\">seen ########</Note>"));
		assertTrue(out, out.contains("<Pseudonym type=\"leak\">1/1/0</Pseudonym></Pseudonyms><Data><Note>########</Note>"));
		assertTrue(out, out.contains("<Record sourceRef=\"3\"><Data><Note>ABC</Note>"));
	}

	@Test
	public void bandEdges() {
		AgeBandDefinition age = new AgeBandDefinition();
		assertEquals("<11", age.convertValueToBand("10.9", null, null));
		// 11 falls in 11-18, so lower bounds are inclusive and 10.9 is below the first band.
		assertEquals("11-18", age.convertValueToBand("11", null, null));
		assertEquals(">=80", age.convertValueToBand("80", null, null));
		assertEquals("1.7-1.9", new BSABandDefinition().convertValueToBand("1.8", "#.#", "m2"));
		// Steps of 10 between a minimum of 0 and a maximum of 100.
		ValueToBandReplacer.RoundDown down = new ValueToBandReplacer.RoundDown(10, 0, 100);
		assertEquals("90-100", down.convertValueToBand("99", null, null));
		// Above the maximum the band is open at the top; below the minimum it is open at the
		// bottom.
		assertEquals("100-", down.convertValueToBand("250", null, null));
		assertEquals("-0", down.convertValueToBand("-5", null, null));
		// Without bounds, -5 rounds down to -10, giving -10-0.
		assertEquals("-10-0", new ValueToBandReplacer.RoundDown(10).convertValueToBand("-5", null, null));
		// 1.87 scaled by 100 is 187, rounded down in steps of 10 to 180-190, then scaled back to
		// 1.80-1.90.
		assertEquals("1.80-1.90", new ValueToBandReplacer.RoundDownDouble(100, 10, 0, 1000).convertValueToBand("1.87", null, null));
		assertEquals(null, down.convertValueToBand("abc", null, null));
	}

	@Test
	public void datesThatDoNotParseOrAtWeekYearEdges() {
		// In ISO weeks, 3 January 2021 is a Sunday of week 53 of 2020.
		assertEquals("2020W53", StringDateConverter.convertDate("2021-01-03", "yyyy-M-d", StringDateConverter.FORMAT_YYYY_W_ISO_WEEK));
		assertEquals("?", StringDateConverter.convertDate("2026-02-30", "uuuu-M-d", "yyyy", false, "", "?"));
		StringDateConverter strict = new StringDateConverter();
		strict.setLenient(false);
		strict.setInCaseOfError("?");
		assertEquals("2026W01", strict.convert("2026-01-01"));
		assertEquals("?", strict.convert("2026-02-30"));
		// A date in 1899 is not passed through and gives an empty date.
		assertEquals("", new ValidDatesPassThrough().mask("1899-12-31", "yyyy-MM-dd", null, null).getDate());
		MaskDateTime.DateOffset offset = new MaskDateTime.DateOffset();
		// A date with month 13 is returned unchanged.
		assertEquals("2026-13-01", offset.mask("2026-13-01", "yyyy-MM-dd", null, "s").getDate());
		for (int i = 0; i < 50; i++) {
			int days = offset.computeOffset("seed" + i);
			// Each seed always maps to the same offset, from 10 up to 24 days.
			assertTrue(days >= 10 && days < 25 && days == offset.computeOffset("seed" + i));
		}
	}
}
