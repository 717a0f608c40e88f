/*
 * Holds one record's labeled values and, for each label, the set of scopes in which that value was
 * marked invalid; it also holds the record's type, source reference and pseudonym line ID. Setting
 * a value clears all its invalidations, while invalidating adds a scope and leaves the value
 * alone. Validity and presence are therefore independent: a value never set is still valid, and a
 * blank value is valid but not provided. The BSN, birthdate, initials, gender, name and first name
 * accessors delegate to the generic label methods. Birthdate validity also requires the text to
 * parse as a date.
 */
package nl.dorvolio.syrira.pvm.xml.std;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import nl.dorvolio.syrira.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.syrira.pvm.xml.PseudonimizationScope;

/**
 * Map-backed record context. A value is valid in a scope when it was not invalidated in that scope; a date of birth
 * must also be provided and parse with the date pattern (default yyyy-MM-dd).
 */
public class DefaultPseudonimizationRecordContext implements PseudonimizationRecordContext {

	/**
	 * LinkedHashMap keeps labels in the order they were first set; setting a label again replaces
	 * its value but keeps its position.
	 */
	private final Map<String, String> values = new LinkedHashMap<String, String>();
	/**
	 * Only labels invalidated at least once have an entry here; no entry means the value is valid
	 * in every scope.
	 */
	private final Map<String, Set<PseudonimizationScope>> invalid = new HashMap<String, Set<PseudonimizationScope>>();
	private String type;
	private String sourceRef;
	private String additionalSourceRefLabel;
	private String pseudonymLineID;
	/**
	 * A fixed pattern. Because parsing is not lenient, a date like 2021-02-30 is rejected instead
	 * of being rolled over into March.
	 */
	private final String datePattern = "yyyy-MM-dd";

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getValue(String label) {
		return values.get(label);
	}

	public void setValue(String label, String value) {
		values.put(label, value);
		// A new value starts out valid in every scope, even if the old value had been invalidated.
		invalid.remove(label);
	}

	public boolean isValueValid(String label, PseudonimizationScope scope) {
		// Checks invalidation only, not presence, so a label with no value counts as valid.
		return !(invalid.containsKey(label) && invalid.get(label).contains(scope));
	}

	public boolean isValueValid(String label) {
		return isValueValid(label, PseudonimizationScope.DEFAULT_SCOPE);
	}

	public boolean isValueProvided(String label) {
		// Null, empty and whitespace-only values all count as not provided.
		return StringUtils.isNotBlank(values.get(label));
	}

	public void invalidateValue(String label, PseudonimizationScope scope) {
		if (!invalid.containsKey(label)) {
			// EnumSet needs the scope type to be an enum and gives a compact set per label.
			invalid.put(label, EnumSet.noneOf(PseudonimizationScope.class));
		}
		invalid.get(label).add(scope);
	}

	public void invalidateValue(String label) {
		invalidateValue(label, PseudonimizationScope.DEFAULT_SCOPE);
	}

	public boolean isBSNValid(PseudonimizationScope scope) {
		return isValueValid(BSN, scope);
	}

	public boolean isBSNProvided() {
		return isValueProvided(BSN);
	}

	public String getBSN() {
		return getValue(BSN);
	}

	public void setBSN(String bsn) {
		setValue(BSN, bsn);
	}

	public void invalidateBSN(PseudonimizationScope scope) {
		invalidateValue(BSN, scope);
	}

	public boolean isBirthdateValid(PseudonimizationScope scope) {
		try {
			// Needs the value to be valid in the scope and also provided. A blank birthdate yields
			// a null date and so false, and a ParseException from text that does not parse is
			// caught and turned into false.
			return isValueValid(DATE_OF_BIRTH, scope) && getBirthdateAsDate() != null;
		} catch (ParseException e) {
			return false;
		}
	}

	public boolean isBirthdateProvided() {
		return isValueProvided(DATE_OF_BIRTH);
	}

	public Date getBirthdateAsDate() throws ParseException {
		if (!isBirthdateProvided()) {
			return null;
		}
		// A new formatter is made on each call because SimpleDateFormat keeps mutable parse state
		// and is not thread-safe.
		SimpleDateFormat format = new SimpleDateFormat(datePattern);
		format.setLenient(false);
		// Surrounding whitespace is trimmed first, so " 2020-01-31 " parses as 2020-01-31.
		return format.parse(getBirthdate().trim());
	}

	public String getBirthdate() {
		return getValue(DATE_OF_BIRTH);
	}

	public void setBirthdate(String date) {
		setValue(DATE_OF_BIRTH, date);
	}

	public void invalidateBirthdate(PseudonimizationScope scope) {
		invalidateValue(DATE_OF_BIRTH, scope);
	}

	public boolean isInitialsValid(PseudonimizationScope scope) {
		return isValueValid(INITIALS, scope);
	}

	public boolean isInitialsProvided() {
		return isValueProvided(INITIALS);
	}

	public String getInitials() {
		return getValue(INITIALS);
	}

	public void setInitials(String initials) {
		setValue(INITIALS, initials);
	}

	public void invalidateInitials(PseudonimizationScope scope) {
		invalidateValue(INITIALS, scope);
	}

	public boolean isGenderValid(PseudonimizationScope scope) {
		return isValueValid(GENDER, scope);
	}

	public boolean isGenderProvided() {
		return isValueProvided(GENDER);
	}

	public String getGender() {
		return getValue(GENDER);
	}

	public void setGender(String gender) {
		setValue(GENDER, gender);
	}

	public void invalidateGender(PseudonimizationScope scope) {
		invalidateValue(GENDER, scope);
	}

	public boolean isNameValid(PseudonimizationScope scope) {
		return isValueValid(NAME, scope);
	}

	public boolean isNameProvided() {
		return isValueProvided(NAME);
	}

	public String getName() {
		return getValue(NAME);
	}

	public void setName(String name) {
		setValue(NAME, name);
	}

	public void invalidateName(PseudonimizationScope scope) {
		invalidateValue(NAME, scope);
	}

	public boolean isFirstnameValid(PseudonimizationScope scope) {
		return isValueValid(FIRST_NAME, scope);
	}

	public boolean isFirstnameProvided() {
		return isValueProvided(FIRST_NAME);
	}

	public String getFirstname() {
		return getValue(FIRST_NAME);
	}

	public void setFirstname(String firstname) {
		setValue(FIRST_NAME, firstname);
	}

	public void invalidateFirstname(PseudonimizationScope scope) {
		invalidateValue(FIRST_NAME, scope);
	}

	public void setSourceRef(String ref) {
		this.sourceRef = ref;
	}

	public String getSourceRef() {
		return sourceRef;
	}

	public void setAdditionalSourceRefLabel(String additionalSourceRefLabel) {
		this.additionalSourceRefLabel = additionalSourceRefLabel;
	}

	public String getAdditionalSourceRef() {
		// Returns the value stored under the configured label; it is null when no label is
		// configured or the record has no value under it.
		return additionalSourceRefLabel == null ? null : getValue(additionalSourceRefLabel);
	}

	public String getPseudonymLineID() {
		return pseudonymLineID;
	}

	public void setPseudonymLineID(String id) {
		this.pseudonymLineID = id;
	}

	public Map<String, String> getLabeledValues() {
		// Returns the map itself, so changes made through it bypass the invalidation reset that
		// setValue performs.
		return values;
	}
}
