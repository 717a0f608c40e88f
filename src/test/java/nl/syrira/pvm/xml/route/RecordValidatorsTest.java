/*
 * Exercises record validators in two ways: through a full console route run, whose report XML is
 * searched for expected error fragments, and directly on hand-built record contexts. The run
 * helper drives any SingleValueValidator through its lifecycle. It sets the label and the
 * description factory, calls beforeFirstRecord, then validate once per value with 1-based source
 * refs, and returns what afterLastRecord gives, a finding or null.
 */
package nl.syrira.pvm.xml.route;

import static nl.dorvolio.syrira.pvm.xml.PseudonimizationRecordContext.BSN;
import static nl.dorvolio.syrira.pvm.xml.PseudonimizationRecordContext.NAME;
import static nl.dorvolio.syrira.pvm.xml.PseudonimizationScope.DEFAULT_SCOPE;
import static nl.dorvolio.syrira.pvm.xml.PseudonimizationScope.NGGV;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;

import nl.syrira.pvm.RouteTestBase;
import nl.dorvolio.syrira.pvm.console.ConsolePVMController;
import nl.dorvolio.syrira.pvm.core.ValidationDescription;
import nl.dorvolio.syrira.pvm.util.PropertiesUtil;
import nl.dorvolio.syrira.pvm.xml.std.DefaultPseudonimizationRecordContext;
import nl.dorvolio.syrira.pvm.xml.std.SingleValueValidator;

public class RecordValidatorsTest extends RouteTestBase {

	static final String ROUTE = "src/test/resources/validation/records.xml";

	@Test
	public void routeReportsFailingRecords() throws Exception {
		// A good input must end with exit code 0 before the bad input is expected to give exit
		// code 20 and a report holding four errors.
		assertEquals(0, ConsolePVMController.run(ROUTE, "config/example-input.xml"));
		assertEquals(20, ConsolePVMController.run(ROUTE, "src/test/resources/validation/bad.xml"));
		String report = new String(Files.readAllBytes(new File(tmp.getRoot(), "reports/bad_report.xml").toPath()));
		// Each fragment pins the code, fatal flag, source ref and offending data of one error; the
		// repeated BSN is reported at record 2.
		for (String error : new String[] { "errors=\"4\"><Details><Error code=\"102\" fatal=\"true\" sourceRef=\"2\">",
				"\"101\" fatal=\"true\" sourceRef=\"4\"><Message>BSN or name missing</Message><OffendingData>built-in:BSN, built-in:name<",
				"sourceRef=\"2\"><Message>BSN in too many records</Message><OffendingData>999999990<",
				"<Message>no gender M or V</Message><OffendingData>m, v<" }) {
			assertTrue(report, report.contains(error));
		}
	}

	@Test
	public void configFixSetsMissingUserProperties() throws Exception {
		PropertiesUtil util = new PropertiesUtil();
		Properties p = new Properties();
		p.setProperty("pvg.url", "http://127.0.0.1:1/own");
		// Only pvg.url is written to the user properties file, so pvg.tryToSend starts out
		// missing; after the run it must hold "false" while the own url is kept.
		util.saveProperties(p, util.getPropertyFile(PropertiesUtil.USER_PROPERTIES), null);
		assertEquals(0, ConsolePVMController.run(ROUTE, "config/example-input.xml"));
		assertEquals("false", util.getUserProperty("pvg.tryToSend"));
		assertEquals("http://127.0.0.1:1/own", util.getUserProperty("pvg.url"));
	}

	@Test
	public void atLeastOneValidFollowsTypesScopesAndNotProvided() {
		AtLeastOneValidValidator v = new AtLeastOneValidValidator();
		v.setLabels(Arrays.asList(BSN, NAME));
		v.setScopes(Arrays.asList(NGGV));
		DefaultPseudonimizationRecordContext pc = record("1", BSN, "1");
		// BSN is invalid only in the default scope, so in NGGV it is still valid, and one valid
		// label among BSN and name is enough for no finding.
		pc.invalidateValue(BSN, DEFAULT_SCOPE);
		pc.invalidateValue(NAME, NGGV);
		v.setNotProvidedIsValid(false);
		assertNull(v.validate(pc));
		pc.invalidateValue(BSN, NGGV);
		// Once BSN is invalid in NGGV too, the finding lists every configured label.
		assertEquals("built-in:BSN, built-in:name", v.validate(pc).getContent());
		v.setNotProvidedIsValid(true);
		// With notProvidedIsValid true, the name, which the record never got a value for, counts
		// as valid again.
		assertNull(v.validate(pc));
		pc.setType("visit");
		v.setNotProvidedIsValid(false);
		v.setTypes(Arrays.asList("patient"));
		// The record type visit is not among the configured types, so the record is skipped even
		// though nothing in it is valid.
		assertNull(v.validate(pc));
	}

	@Test
	public void duplicatesNeedLowerboundThresholdAndRoom() {
		DuplicatesValidator d = new DuplicatesValidator();
		d.setLowerbound(4);
		d.setThresholdPercentage(50);
		// Three equal values stay below the lowerbound of four and give no finding.
		assertNull(run(d, "a", "a", "a"));
		// Two a in four records is 50 percent, which does not pass the threshold.
		assertNull(run(d, "a", "a", "b", "c"));
		// The leading space is trimmed, so three a in four records (75 percent) are reported; the
		// source ref is 2, the record where a is first seen again.
		ValidationDescription e = run(d, "a", " a", "a", "b");
		assertEquals("a", e.getContent());
		assertEquals("2", e.getSourceRef());
		d.setSizeLimit(1);
		// With a size limit of 1, these six records give no finding although a occurs four times.
		assertNull(run(d, "b", "c", "a", "a", "a", "a"));
		DuplicatesValidator any = new DuplicatesValidator();
		any.setLowerbound(1);
		any.setThresholdPercentage(0);
		// With lowerbound 1 and threshold 0, any repeat is reported; b repeats first at record 3.
		assertEquals("3", run(any, "a", "b", "b", "b").getSourceRef());
	}

	@Test
	public void valueRangeNeedsOneExpectedValue() {
		ValueRangeValidator r = new ValueRangeValidator();
		r.setExpectedRange(Arrays.asList("M", "V"));
		// Zero records give no finding by default; setNoRecordsValid(false) below turns that off.
		assertNull(run(r));
		// One value in the range is enough; " v " matches V after trimming and ignoring case.
		assertNull(run(r, "x", " v "));
		// The finding lists the expected range in lower case.
		assertEquals("m, v", run(r, "x").getContent());
		r.setNoRecordsValid(false);
		assertEquals("m, v", run(r).getContent());
	}

	@Test
	public void validFieldIsProvidedAndValidInItsScope() {
		ValidField f = new ValidField();
		f.setLabel(BSN);
		f.setScope(NGGV);
		// A record without a BSN value is not a valid field.
		assertFalse(f.compare(record("1", NAME, "x")));
		DefaultPseudonimizationRecordContext pc = record("1", BSN, "1");
		pc.invalidateValue(BSN, DEFAULT_SCOPE);
		// Invalidating BSN in the default scope does not touch its validity in NGGV.
		assertTrue(f.compare(pc));
		pc.invalidateValue(BSN, NGGV);
		assertFalse(f.compare(pc));
	}

	private static DefaultPseudonimizationRecordContext record(String ref, String label, String value) {
		DefaultPseudonimizationRecordContext pc = new DefaultPseudonimizationRecordContext();
		pc.setSourceRef(ref);
		pc.setValue(label, value);
		return pc;
	}

	private static ValidationDescription run(SingleValueValidator v, String... values) {
		v.setLabel(BSN);
		v.setValidationDescriptionFactory(ValidationDescription::new);
		v.beforeFirstRecord();
		for (int i = 0; i < values.length; i++) {
			v.validate(record(String.valueOf(i + 1), BSN, values[i]));
		}
		return v.afterLastRecord();
	}
}
