package nl.dorvolio.syrira.pvm.service.formulas.impl;

import java.util.Locale;

import nl.dorvolio.syrira.pvm.service.formulas.Formulas;

/**
 * The default Dutch name rules. The name's characters are normalised (through the Formulas, when set) and
 * uppercased; then these rules are applied, pass after pass, until the result is stable or maxIterationCount
 * passes are done: strip leading tussenvoegsels (VAN, VD, DE, DER, DEN, TER, TEN, TE, 'T, 'S); strip spaces,
 * hyphens, apostrophes and dots; IJ and EI to Y; PH to F; TH to T; CK to K; CH to G; DT at the end to T;
 * double letters to one. The gender code does not change these rules.
 */
public class NameNormalisationRulesImpl implements NameNormalisationRules {

	private static final String[][] RULES = {
		{ "^((VAN|VD|DE|DER|DEN|TER|TEN|TE|'T|'S)[\\s.-]+)+", "" },
		{ "[\\s.'-]", "" },
		{ "IJ|EI", "Y" },
		{ "PH", "F" },
		{ "TH", "T" },
		{ "CK", "K" },
		{ "CH", "G" },
		{ "DT$", "T" },
		{ "(.)\\1+", "$1" } };

	private int maxIterationCount = 25;
	private Formulas formulas;

	public void setMaxIterationCount(int maxIterationCount) {
		this.maxIterationCount = maxIterationCount;
	}

	public void setFormulas(Formulas formulas) {
		this.formulas = formulas;
	}

	@Override
	public String applyNormalisationRules(String inputString, String cgeslacht) {
		if (inputString == null) {
			return null;
		}
		String s = inputString;
		if (formulas != null) {
			s = formulas.decodeFrom8859_1(formulas.universalNameChars(formulas.encodeTo8859_1(s)));
		}
		s = s.trim().toUpperCase(Locale.ROOT);
		for (int i = 0; i < maxIterationCount; i++) {
			String before = s;
			for (String[] rule : RULES) {
				s = s.replaceAll(rule[0], rule[1]);
			}
			if (s.equals(before)) {
				break;
			}
		}
		return s;
	}
}
