/*
 * Checks pseudonym building blocks one at a time, outside any route: name normalisation rules, the
 * justifiers that rewrite a field value, refused reroutings, and the optional wrapper that can
 * leave a pseudonym out. The helpers at the bottom build a GenericField over label v and a record
 * context that holds v with a fixed name, gender and birth date.
 */
package nl.syrira.pvm.pseudonyms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import nl.dorvolio.syrira.pvm.service.formulas.Formulas;
import nl.dorvolio.syrira.pvm.service.formulas.impl.NameNormalisationRulesImpl;
import nl.dorvolio.syrira.pvm.xml.PseudonimizationScope;
import nl.dorvolio.syrira.pvm.xml.pseudonyms.impl.GenericField;
import nl.dorvolio.syrira.pvm.xml.pseudonyms.justifiers.Justifier;
import nl.dorvolio.syrira.pvm.xml.std.DefaultPseudonimizationRecordContext;
import nl.syrira.pvm.xml.pseudonyms.justifiers.CharacterNormalizer;
import nl.syrira.pvm.xml.pseudonyms.justifiers.NameNormalizer;
import nl.syrira.pvm.xml.pseudonyms.justifiers.NoNameNormalisationRules;
import nl.syrira.pvm.xml.pseudonyms.justifiers.UTF8CharacterNormalizer;

public class PseudonymRulesTest {

	@Test
	public void nameRulesStripPrefixesAndDiacriticsAndStopWhenStable() {
		NameNormalisationRulesImpl rules = new NameNormalisationRulesImpl();
		rules.setFormulas(new Formulas());
		assertEquals("BERG", rules.applyNormalisationRules("van der Berg", "9"));
		assertEquals("HOF", rules.applyNormalisationRules("van 't Hof", "9"));
		assertEquals("MULER", rules.applyNormalisationRules("M\u00fcller", "9"));
		// The rules are applied again until the name stops changing. With one pass, Smidtt only
		// becomes SMIDT, and a later pass turns that into SMIT.
		assertEquals("SMIT", rules.applyNormalisationRules("Smidtt", "9"));
		rules.setMaxIterationCount(1);
		assertEquals("SMIDT", rules.applyNormalisationRules("Smidtt", "9"));
	}

	@Test
	public void justifiers() {
		assertEquals("Aroskobing", new CharacterNormalizer().justify("\u00c6r\u00f8sk\u00f8bing"));
		NameNormalizer names = new NameNormalizer();
		assertEquals("VRIES", names.justify("de Vries"));
		names.setRules(new NoNameNormalisationRules());
		assertEquals("de Vries", names.justify("de Vries"));
		// The two justifiers together turn van Jánssen into JANSEN: the prefix is dropped, the
		// accent removed and the double s reduced.
		assertEquals("JANSEN", field(new CharacterNormalizer(), new NameNormalizer()).generate(record("van J\u00e1nssen")));
		assertNull(field(new UTF8CharacterNormalizer(), new NameNormalizer()).generate(record("x")));
	}

	@Test
	public void reroutingRefusals() {
		GeneratorRoutedNGGV routed = new GeneratorRoutedNGGV();
		// Routing the birth date to a label the record lacks makes generate throw.
		routed.setRouting(Collections.singletonMap("built-in:dateOfBirth", "other"));
		refused(routed, null);
		// A built-in label may not be mapped onto another built-in label. A label that is already
		// a mapping target may not be mapped on again.
		refused(null, map("built-in:name", "a", "built-in:initials", "built-in:name"));
		refused(null, map("built-in:name", "a", "a", "b"));
	}

	@Test
	public void optionalWrapperKeepsLabelOrLeavesOut() {
		OptionalPseudonymWrapper optional = new OptionalPseudonymWrapper();
		optional.setGenerator(field());
		DefaultPseudonimizationRecordContext pc = record("[L]abc");
		assertEquals("[L]abc", optional.generate(pc));
		// With the gender invalidated, the wrapper leaves the pseudonym out until required labels
		// are set. Then only label v decides, and a null v leaves it out again.
		pc.invalidateGender(PseudonimizationScope.DEFAULT_SCOPE);
		assertNull(optional.generate(pc));
		optional.setRequiredLabels(Arrays.asList("v"));
		assertEquals("[L]abc", optional.generate(pc));
		pc.setValue("v", null);
		assertNull(optional.generate(pc));
	}

	private void refused(GeneratorRoutedNGGV routed, Map<String, String> mapping) {
		try {
			if (routed != null) {
				routed.generate(record("x"));
			} else {
				new ReroutedRecordContext(null).setMapping(mapping);
			}
			// fail() throws an AssertionError, which this catch does not take, so a call that is
			// accepted fails the test.
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	/**
	 * Pairs consecutive arguments as key and value in insertion order; an odd count throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private Map<String, String> map(String... kv) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put(kv[i], kv[i + 1]);
		}
		return m;
	}

	private GenericField field(Justifier... justifiers) {
		GenericField f = new GenericField();
		f.setLabel("v");
		f.setManipulators(Arrays.asList(justifiers));
		return f;
	}

	private DefaultPseudonimizationRecordContext record(String v) {
		DefaultPseudonimizationRecordContext pc = new DefaultPseudonimizationRecordContext();
		pc.setValue("v", v);
		pc.setName("Jansen");
		pc.setGender("M");
		pc.setBirthdate("1970-03-05");
		return pc;
	}
}
