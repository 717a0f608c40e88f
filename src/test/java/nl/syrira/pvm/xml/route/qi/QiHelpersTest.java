package nl.syrira.pvm.xml.route.qi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;

import nl.dorvolio.syrira.pvm.service.formulas.Formulas;
import nl.syrira.pvm.conversion.BirthdateFactory;

public class QiHelpersTest {

	private static final String MD5_ABC = "900150983cd24fb0d6963f7d28e17f72";

	@Test
	public void hasherHexDigestsWithSaltAndCharset() {
		Hasher h = hasher();
		assertEquals(MD5_ABC, h.md5("abc"));
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", h.sha2("abc"));
		assertEquals("3a985da74fe225b2045c172d6bd390bd855f086e3e9d525b46bfe24511431532", h.sha3("abc"));
		// With no charset set, é is hashed as the single byte 0xE9; after UTF-8 is set, it is
		// hashed as its two UTF-8 bytes.
		assertEquals(DigestUtils.sha256Hex(new byte[] { (byte) 0xE9 }), h.sha2("\u00e9"));
		h.setCharsetName("UTF-8");
		assertEquals(DigestUtils.sha256Hex("\u00e9".getBytes(StandardCharsets.UTF_8)), h.sha2("\u00e9"));
		h.setSalt("c");
		// The salt is appended: "ab" with salt "c" hashes like "abc".
		assertEquals(MD5_ABC, h.md5("ab"));
	}

	@Test
	public void hasherBlankValues() {
		Hasher h = hasher();
		// By default blank and null values are returned as they are, not hashed.
		assertEquals("", h.md5(""));
		assertEquals("  ", h.sha2("  "));
		assertNull(h.sha3(null));
		h.setHashEmptyString(true);
		h.setSalt("x");
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", h.md5(null));
		// With hashEmptyString, the empty string is hashed with its salt, while null is hashed as
		// the empty string without the salt.
		assertEquals(DigestUtils.sha256Hex("x"), h.sha2(""));
		assertEquals(DigestUtils.sha3_256Hex(""), h.sha3(null));
	}

	@Test
	public void obfuscatorsMapToRandomMemberOfTheSet() {
		GenderObfuscator g = new GenderObfuscator();
		// 200 calls make it near certain that every member of a set shows up; the value is trimmed
		// before lookup.
		assertEquals(set("27", "51", "72"), outcomes(g, " MALE "));
		assertEquals(set("38", "11"), outcomes(g, "9"));
		// Unknown and empty values share one set.
		assertEquals(set("40", "13"), outcomes(g, "x"));
		assertEquals(set("40", "13"), outcomes(g, ""));
		Obfuscator o = new Obfuscator();
		o.setMapping(Collections.<String, Collection<String>>singletonMap("apples", Arrays.asList("green", "red")));
		o.setMapUnmappedToUnknown(false);
		// Mapping keys match regardless of case.
		assertEquals(set("green", "red"), outcomes(o, "Apples"));
		// With mapUnmappedToUnknown off, an unmapped value comes back unchanged.
		assertEquals("pears", o.obfuscate("pears"));
	}

	@Test
	public void coalescingAndBirthdates() {
		// Null and blank values are skipped, so the first non-blank one wins.
		assertEquals("b", CoalescingTool.doWithDefault("d", null, " ", "b"));
		assertEquals("d", CoalescingTool.doWithDefault("d", (String[]) null));
		// Blank and null give the empty string.
		assertEquals("", new CoalescingTool().coalesce(" ", null));
		assertEquals("x", new CoalescingTool().coalesceWithDefault("x", ""));
		List<String> days = new BirthdateFactory().allDaysOfYear(2024, "yyyyMMdd");
		assertEquals(Arrays.asList(366, "20240101", "20240229", "20241231"),
				Arrays.asList(days.size(), days.get(0), days.get(59), days.get(365)));
		assertEquals(365, new BirthdateFactory().allDaysOfYear("2023", "dd-MM-yyyy").size());
	}

	private Hasher hasher() {
		Hasher h = new Hasher();
		h.setFormulas(new Formulas());
		return h;
	}

	private Set<String> outcomes(Obfuscator o, String value) {
		Set<String> s = new HashSet<String>();
		for (int i = 0; i < 200; i++) {
			s.add(o.obfuscate(value));
		}
		return s;
	}

	private Set<String> set(String... values) {
		return new HashSet<String>(Arrays.asList(values));
	}
}
