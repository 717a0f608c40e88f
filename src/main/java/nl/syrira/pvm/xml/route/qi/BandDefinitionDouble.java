/*
 * Turns a numeric text value into a band label. parseAndconvert reads the number, and
 * convertValueToBand places it among the ascending boundaries: it returns a less-than label below
 * the first boundary, a greater-or-equal label at or above the last, and otherwise "lower-upper"
 * for the half-open interval holding it. Subclasses set the boundaries and may override the three
 * format hooks. A parse failure yields null instead of an exception.
 */
package nl.syrira.pvm.xml.route.qi;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Maps a numeric value onto a band defined by sorted class boundaries
 * 
 * 
 */
abstract class BandDefinitionDouble implements ValueToBandReplacer.BandDefinition {

	/**
	 * Log
	 */
	private static final Logger LOGGER = Logger.getLogger(BandDefinitionDouble.class);

	/**
	 * Must be non-empty and sorted ascending; the array is held by reference.
	 */
	private double[] classBoundaries;

	/**
	 * Default format output
	 */
	private String lessThan;
	private String greaterOrEqual;

	/**
	 * When null, parsing uses the JVM default locale; the default US locale reads "." as the
	 * decimal point.
	 */
	private Locale locale;

	/**
	 * Defaults
	 */
	public BandDefinitionDouble() {
		super();
		classBoundaries = new double[] { 18.5, 25, 30, 35, 40 };
		lessThan = "<";
		greaterOrEqual = ">=";
		locale = Locale.US;
	}

	@Override
	public String convertValueToBand(String value, String pattern, String unit) {
		try {
			double numericValue = parseAndconvert(value, pattern, unit);

			int n = classBoundaries.length;
			// With the default boundaries, 17 gives "<18.5".
			if (numericValue < classBoundaries[0])
				return formatLeast(lessThan, classBoundaries[0]); // "< 18.5";

			// 40 or more gives ">=40.0" in this base format, since the double is concatenated as
			// is.
			if (numericValue >= classBoundaries[n - 1])
				return formatGreatest(greaterOrEqual, classBoundaries[n - 1]); // ">= 40";

			// For 27 the scan moves past 25, stops at 30 and returns "25.0-30.0". Because the
			// value is already known to be below the last boundary, index+1 never passes n-1.
			int index = 0;
			while (numericValue >= classBoundaries[index + 1])
				index++;

			return format(classBoundaries[index], classBoundaries[index + 1]);
		} catch (ParseException e) {
			return null;
		}
	}

	protected String formatLeast(String lessThan, double d) {
		return lessThan + d;
	}

	protected String format(double lowerInclusive, double upperExclusive) {
		return lowerInclusive + "-" + upperExclusive;
	}

	protected String formatGreatest(String greaterOrEqual, double d) {
		return greaterOrEqual + d;
	}

	/**
	 * The unit is only logged and never converts the value. NumberFormat.parse reads a leading
	 * number, so "27.3 kg" parses as 27.3, and in the US locale "1,234" parses as 1234.
	 */
	protected double parseAndconvert(String value, String internalFormatting, String unit) throws ParseException {
		NumberFormat nf;
		if (StringUtils.isBlank(internalFormatting)) {
			if (this.locale == null) {
				nf = NumberFormat.getInstance();
				LOGGER.debug("Default numeric parsing.");
			} else {
				nf = NumberFormat.getInstance(locale);
			}
		} else {
			if (this.locale == null) {
				nf = new DecimalFormat(internalFormatting);
				LOGGER.debug("Numeric parsing with " + internalFormatting);
			} else {
				nf = new DecimalFormat(internalFormatting, new DecimalFormatSymbols(locale));
			}
		}
		if (!StringUtils.isBlank(unit)) {
			LOGGER.debug("Ignoring unit '" + unit + "'");
		}
		Number numericValue = nf.parse(value);
		return numericValue.doubleValue();
	}

	public void setLessThan(String lessThan) {
		this.lessThan = lessThan;
	}

	public void setGreaterOrEqual(String greaterOrEqual) {
		this.greaterOrEqual = greaterOrEqual;
	}

	/**
	 * Uses a sorted copy of the given boundaries
	 */
	public void setBMIClasses(double[] BMIClasses) {
		// Null and empty input are rejected up front, since a non-empty sorted array is what
		// convertValueToBand relies on.
		if (BMIClasses == null) {
			throw new NullPointerException();
		}
		if (BMIClasses.length < 1) {
			throw new IllegalArgumentException("Need at least one age.");
		}
		double[] boundaries = new double[BMIClasses.length];
		System.arraycopy(BMIClasses, 0, boundaries, 0, BMIClasses.length);
		Arrays.sort(boundaries);
		setClassBoundaries(boundaries);
	}

	protected void setClassBoundaries(double[] a) {
		// Callers in these files pass freshly built arrays, so sharing the reference is not
		// visible outside.
		this.classBoundaries = a; // no copy
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

}
