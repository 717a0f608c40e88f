package nl.dorvolio.syrira.pvm.xml.pseudonyms;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import nl.dorvolio.syrira.pvm.service.formulas.Formulas;
import nl.dorvolio.syrira.pvm.service.formulas.impl.NameNormalisationRulesImpl;
import nl.dorvolio.syrira.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.syrira.pvm.xml.PseudonymGenerator;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;

/**
 * NGGV pseudonym: the uppercase hex SHA-256 of the ISO-8859-1 bytes of a basis made of the normalised name
 * (Formulas.normalizeName with the gender; by default NameNormalisationRulesImpl and DefaultCharacterNormalizerImpl),
 * the gender code ("9" when blank), the birth date as yyyyMMdd and the first initial (of the initials, else of the
 * first name), joined with "|". All values are read from the record context given, so a rerouting context can
 * supply them. Null (no pseudonym) when the name or a parseable birth date is missing.
 */
public class BaseGeneratorNGGV implements PseudonymGenerator {

	protected Formulas formulas = new Formulas();

	public BaseGeneratorNGGV() {
		NameNormalisationRulesImpl rules = new NameNormalisationRulesImpl();
		rules.setFormulas(formulas);
		formulas.setNameNormalisationRules(rules);
	}

	public String generate(PseudonimizationRecordContext pc) {
		String basis = getBasis(pc);
		return basis == null ? null : Hex.encodeHexString(formulas.sha256(formulas.encodeTo8859_1(basis)), false);
	}

	protected String getBasis(PseudonimizationRecordContext pc) {
		String gender = StringUtils.defaultIfBlank(pc.getGender(), "9").trim();
		String name = formulas.normalizeName(pc.getName(), gender);
		Date birth;
		try {
			birth = pc.getBirthdateAsDate();
		} catch (ParseException e) {
			birth = null;
		}
		if (StringUtils.isEmpty(name) || birth == null) {
			return null;
		}
		String initial = firstLetter(pc.getInitials());
		if (initial.isEmpty()) {
			initial = firstLetter(pc.getFirstname());
		}
		return name + "|" + gender + "|" + new SimpleDateFormat("yyyyMMdd").format(birth) + "|" + initial;
	}

	private String firstLetter(String s) {
		for (int i = 0; s != null && i < s.length(); i++) {
			if (Character.isLetter(s.charAt(i))) {
				byte[] b = formulas.encodeTo8859_1(String.valueOf(Character.toUpperCase(s.charAt(i))));
				return formulas.decodeFrom8859_1(formulas.universalNameChars(b));
			}
		}
		return "";
	}
}
