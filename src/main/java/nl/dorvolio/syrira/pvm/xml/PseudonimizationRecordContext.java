/*
 * Declares the labelled values of one record: generic access by label, plus for each built-in
 * label a shortcut set of get, set, provided, valid-per-scope and invalidate methods. Validity is
 * asked and withdrawn per PseudonimizationScope, apart from whether a value is provided.
 * Generators read their inputs through it, and OptOutValidator writes a label back with setValue.
 */
package nl.dorvolio.syrira.pvm.xml;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;

/**
 * The labelled values of one record, with their validity per scope. The built-in labels have shortcuts.
 */
public interface PseudonimizationRecordContext {

	/**
	 * OptionalPseudonymWrapper spells three of these labels as literal strings in its default
	 * required labels, so renaming a constant here does not change that list.
	 */
	String BSN = "built-in:BSN";
	String DATE_OF_BIRTH = "built-in:dateOfBirth";
	String NAME = "built-in:name";
	String INITIALS = "built-in:initials";
	String FIRST_NAME = "built-in:firstName";
	String GENDER = "built-in:gender";

	String getType();

	void setType(String type);

	String getValue(String label);

	void setValue(String label, String value);

	/**
	 * OptionalPseudonymWrapper drops a pseudonym unless each required label is both provided and
	 * valid in DEFAULT_SCOPE, so both checks matter.
	 */
	boolean isValueValid(String label, PseudonimizationScope scope);

	boolean isValueValid(String label);

	boolean isValueProvided(String label);

	void invalidateValue(String label, PseudonimizationScope scope);

	void invalidateValue(String label);

	boolean isBSNValid(PseudonimizationScope scope);

	boolean isBSNProvided();

	String getBSN();

	void setBSN(String bsn);

	void invalidateBSN(PseudonimizationScope scope);

	boolean isBirthdateValid(PseudonimizationScope scope);

	boolean isBirthdateProvided();

	/**
	 * BaseGeneratorNGGV and MediqHashField treat a ParseException and a null result alike: no
	 * pseudonym.
	 */
	Date getBirthdateAsDate() throws ParseException;

	String getBirthdate();

	void setBirthdate(String date);

	void invalidateBirthdate(PseudonimizationScope scope);

	boolean isInitialsValid(PseudonimizationScope scope);

	boolean isInitialsProvided();

	String getInitials();

	void setInitials(String initials);

	void invalidateInitials(PseudonimizationScope scope);

	boolean isGenderValid(PseudonimizationScope scope);

	boolean isGenderProvided();

	String getGender();

	void setGender(String gender);

	void invalidateGender(PseudonimizationScope scope);

	boolean isNameValid(PseudonimizationScope scope);

	boolean isNameProvided();

	String getName();

	void setName(String name);

	void invalidateName(PseudonimizationScope scope);

	boolean isFirstnameValid(PseudonimizationScope scope);

	boolean isFirstnameProvided();

	String getFirstname();

	void setFirstname(String firstname);

	void invalidateFirstname(PseudonimizationScope scope);

	void setSourceRef(String ref);

	String getSourceRef();

	void setAdditionalSourceRefLabel(String additionalSourceRefLabel);

	String getAdditionalSourceRef();

	String getPseudonymLineID();

	void setPseudonymLineID(String id);

	/** All values by label. */
	Map<String, String> getLabeledValues();
}
