package nl.dorvolio.syrira.pvm.service.formulas.impl;

/**
 * Rules that bring a name to a normal form, for a gender code (cgeslacht, "9" = unknown).
 */
public interface NameNormalisationRules {

	String applyNormalisationRules(String inputString, String cgeslacht);
}
