package nl.syrira.pvm.xml.route;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import nl.dorvolio.syrira.pvm.core.ValidationDescription;
import nl.dorvolio.syrira.pvm.xml.std.SingleValueValidator;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

/**
 * A simple implementation of duplicate-detection: occurrences are counted per normalized value, and after the last
 * record the most frequent value whose count exceeds a percentage of all values is reported.
 * <p>
 * Nothing is reported when the number of values is below {@link #lowerbound}.
 */
public class DuplicatesValidator extends SingleValueValidator {

	private static final Logger LOGGER = Logger.getLogger(DuplicatesValidator.class);

	/**
	 * Below this number of records no signaling will be done.
	 */
	private long lowerbound = 100;
	/**
	 * Number of values seen; see {@link #lowerbound}.
	 */
	private long valueCount = 0;
	/**
	 * When the number of occurences exceeds this percentage of the value-count, then the
	 * duplicate-ness is signaled.
	 */
	private long thresholdPercentage = 10;
	/**
	 * When the cardinality of the remembered (normalized) values exceeds this, then no new values are recorded -
	 * processing continues on, but only values recorded before this limit was reached are counted.
	 */
	private long sizeLimit = 25000;
	/**
	 * Whether or not {@link #sizeLimit} has been reached (only needed to have a log-warning).
	 */
	private boolean limitApplied = false;
	/**
	 * Occurences keyed unto normalized values.
	 */
	private Map<String, Long> occurences = new HashMap<String, Long>(25000);
	/**
	 * Source references of the second occurrence (of the first while a value occurred once), keyed unto normalized
	 * values, for reporting purposes.
	 */
	private Map<String, Pair<String, String>> sourceReferences = new HashMap<String, Pair<String, String>>();

	@Override
	public ValidationDescription beforeFirstRecord() {
		// Resets all state so one instance can validate several runs.
		this.valueCount = 0L;
		this.occurences.clear();
		this.sourceReferences.clear();
		this.limitApplied = false;
		return super.beforeFirstRecord();
	}

	protected ValidationDescription validateValue(String value, String sourceRef, String additionalSourceRef) {
		// The map is also the lock for valueCount and sourceReferences.
		synchronized (this.occurences) {
			// Counted even when the value is refused by the size limit, so the threshold covers
			// all input values.
			this.valueCount = this.valueCount + 1;
			String key = normalize(value);
			long previous = this.occurences.getOrDefault(key, 0L);
			// New values are refused once the map holds more than sizeLimit keys, so it can reach
			// sizeLimit + 1; values already known keep being counted. A negative sizeLimit
			// disables the limit.
			if (previous == 0L && this.sizeLimit >= 0L && this.occurences.size() > this.sizeLimit) {
				this.limitApplied = true;
				return null;
			}
			this.occurences.put(key, 1 + previous);
			// The first occurrence stores its references and the second overwrites them; later
			// occurrences leave them alone.
			if (previous <= 1L) {
				this.sourceReferences.put(key, Pair.of(sourceRef, additionalSourceRef));
			}
			// Nothing is reported per value; reporting happens only in afterLastRecord.
			return null;
		}
	}

	/**
	 * By default only trimming.
	 */
	protected String normalize(String s) {
		return s.trim();
	}

	public ValidationDescription afterLastRecord() {
		if (this.valueCount < this.lowerbound) {
			LOGGER.debug("Total record count (" + this.valueCount + ") below lower bound (" + this.lowerbound
					+ "), not computing duplicate-statistics.");
			return null;
		}
		// E.g. 1000 values at 10% gives 100, so a value needs at least 101 occurrences.
		long threshold = computeThreshold(this.valueCount);
		LOGGER.debug("Not signaling duplicates below threshold of " + threshold + ".");
		List<Duplicate> list = new LinkedList<DuplicatesValidator.Duplicate>();
		long max = 0L;
		for (Map.Entry<String, Long> entry : this.occurences.entrySet()) {
			if (entry.getValue() > threshold) {
				Pair<String, String> ref = this.sourceReferences.get(entry.getKey());
				Duplicate dup = new Duplicate(entry.getKey(), entry.getValue(), ref.getLeft(), ref.getRight());
				// The head of the list ends up being the first entry seen with the highest count;
				// the rest is unordered.
				max = this.addMaxAsHead(list, max, dup);
			}
		}
		if (list.isEmpty()) {
			// Warned only when nothing was found, since a missed duplicate matters only then.
			if (this.limitApplied) {
				LOGGER.warn("Size limit " + this.sizeLimit + " has been applied to reduce memory consumption ("
						+ this.valueCount + " values in input), a duplicate may have gone undetected as a result.");
			}
			return null;
		}
		int offendingValues = list.size();
		LOGGER.info("Duplicate '" + this.label + "' " + (offendingValues == 1 ? "value detected." : "values detected: " + offendingValues));
		return createError(list);
	}

	/**
	 * When this is called, the list has at least one element of type {@link Duplicate}.
	 */
	protected ValidationDescription createError(List<Duplicate> list) {
		// Only the most frequent value is reported.
		Duplicate dup = list.get(0);
		return this.createError(dup.value, dup.sourceRef, dup.additionalSourceRef);
	}

	private long addMaxAsHead(List<Duplicate> list, long max, Duplicate dup) {
		if (dup.occurences > max) {
			max = dup.occurences;
			list.add(0, dup);
		} else {
			list.add(dup);
		}
		return max;
	}

	protected long computeThreshold(long total) {
		// Rounded half up: 255 values at 10% gives 25.5, so 26.
		return Math.round(total / 100D * this.thresholdPercentage);
	}

	public void setSizeLimit(long sizeLimit) {
		this.sizeLimit = sizeLimit;
	}

	/**
	 * @see #lowerbound
	 */
	public void setLowerbound(long lowerbound) {
		this.lowerbound = lowerbound;
	}

	/**
	 * @see #thresholdPercentage
	 */
	public void setThresholdPercentage(long thresholdPercentage) {
		this.thresholdPercentage = thresholdPercentage;
	}
	
	protected long getThresholdPercentage() {
		return thresholdPercentage;
	}

	protected static class Duplicate {
		String value;
		long occurences;
		String sourceRef;
		String additionalSourceRef;

		public Duplicate(String v, long count, String ref, String additionalRef) {
			this.value = v;
			this.occurences = count;
			this.sourceRef = ref;
			this.additionalSourceRef = additionalRef;
		}
	}

}
