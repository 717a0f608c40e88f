/*
 * Validators may add errors from several threads through a synchronized method. getErrors builds a
 * fresh copy, sorted when a sorter is set, and hasFatalErrors scans that copy.
 */
package nl.dorvolio.syrira.pvm.reporting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.dorvolio.syrira.pvm.ProcessingResult;
import nl.dorvolio.syrira.pvm.core.ValidationDescription;

/**
 * Collects the validation errors of a run: errors whose code is in the ignore list are left out, at most
 * maxSameTypeError errors of one code are kept (0: no limit), and the errors are ordered by the sorter.
 */
public class DefaultProcessingResult implements ProcessingResult {

	private final Collection<Integer> errorIgnoreList;
	private final List<ValidationDescription> errors = Collections.synchronizedList(new ArrayList<ValidationDescription>());
	/**
	 * Counts every error that is not ignored, per code, including the ones the limit drops, so
	 * once a code reaches the cap it stays capped.
	 */
	private final Map<Integer, Integer> countByCode = new HashMap<Integer, Integer>();
	private int maxSameTypeError;
	private Comparator<ValidationDescription> errorSorter;
	private int recordCount;

	public DefaultProcessingResult(Collection<Integer> errorIgnoreList) {
		// A null ignore list becomes an empty list, so the contains check needs no null test.
		this.errorIgnoreList = errorIgnoreList == null ? Collections.<Integer> emptyList() : errorIgnoreList;
	}

	public synchronized void addErrorDesc(ValidationDescription description) {
		if (description == null || errorIgnoreList.contains(description.getCode())) {
			return;
		}
		int count = countByCode.getOrDefault(description.getCode(), 0) + 1;
		countByCode.put(description.getCode(), count);
		// With a limit of 2, the first two errors of code 7 are kept and a third is counted but
		// dropped. A limit of zero or less keeps every error.
		if (maxSameTypeError <= 0 || count <= maxSameTypeError) {
			errors.add(description);
		}
	}

	public List<ValidationDescription> getErrors() {
		// The stored list stays in insertion order; each call sorts a new copy, which the caller
		// may change freely.
		List<ValidationDescription> sorted = new ArrayList<ValidationDescription>(errors);
		if (errorSorter != null) {
			sorted.sort(errorSorter);
		}
		return sorted;
	}

	public boolean hasFatalErrors() {
		for (ValidationDescription error : getErrors()) {
			if (error.isFatal()) {
				return true;
			}
		}
		return false;
	}

	public synchronized void addRecord() {
		recordCount++;
	}

	public int getRecordCount() {
		return recordCount;
	}

	public void setMaxSameTypeError(int maxSameTypeError) {
		this.maxSameTypeError = maxSameTypeError;
	}

	public void setErrorSorter(Comparator<ValidationDescription> errorSorter) {
		this.errorSorter = errorSorter;
	}
}
