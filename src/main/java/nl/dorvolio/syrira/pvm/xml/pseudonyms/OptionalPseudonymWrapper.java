package nl.dorvolio.syrira.pvm.xml.pseudonyms;

import java.util.Arrays;
import java.util.List;

import nl.dorvolio.syrira.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.syrira.pvm.xml.PseudonimizationScope;
import nl.dorvolio.syrira.pvm.xml.PseudonymGenerator;

/**
 * Wraps a generator and leaves its pseudonym out (null) when the record lacks what it needs: a required label
 * (default built-in:name, built-in:gender, built-in:dateOfBirth) that is not provided or not valid in the default scope.
 */
public class OptionalPseudonymWrapper implements PseudonymGenerator {

	private PseudonymGenerator generator;
	private List<String> requiredLabels = Arrays.asList("built-in:name", "built-in:gender", "built-in:dateOfBirth");

	public String generate(PseudonimizationRecordContext pc) {
		return moderate(generator.generate(pc), pc);
	}

	/** The pseudonym, or null when it is null or a required label is missing or invalid. */
	protected String moderate(String originalResult, PseudonimizationRecordContext pc) {
		if (originalResult == null) {
			return null;
		}
		for (String label : requiredLabels) {
			if (!pc.isValueProvided(label) || !pc.isValueValid(label, PseudonimizationScope.DEFAULT_SCOPE)) {
				return null;
			}
		}
		return originalResult;
	}

	public void setGenerator(PseudonymGenerator generator) {
		this.generator = generator;
	}

	public void setRequiredLabels(List<String> requiredLabels) {
		this.requiredLabels = requiredLabels;
	}
}
