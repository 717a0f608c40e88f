/*
 * Parses a date string with a DateTimeFormatter pattern into a LocalDate and reads a week field
 * from it, by default the ISO week with pattern "d-M-yyyy". The string variants turn any runtime
 * parse or field failure into an empty string, and mask places that result as the second value of
 * a MaskedDateTime.
 */
package nl.syrira.pvm.conversion;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.IsoFields;
import java.time.temporal.TemporalField;
import java.time.temporal.UnsupportedTemporalTypeException;

import nl.syrira.pvm.xml.route.qi.MaskDateTime;

/**
 * Calculator to get the week number (week of year) from a date in string form.
 * 
 */
public class WeekNumberCalculator implements MaskDateTime.MaskingOption {
	
	/**
	 * ISO weeks start on Monday, so 1-1-2021, a Friday, still falls in week 53.
	 */
	private TemporalField week  = IsoFields.WEEK_OF_WEEK_BASED_YEAR;
	private String pattern = "d-M-yyyy"; // For 19-08-1979
	
	public String weekNumberAsString(String dateAsString, String pattern) {
		try {
			return String.valueOf(compute(dateAsString,pattern));				
		} catch (RuntimeException rte) {
			// Return and log nothing, just return an empty string.
			return "";
		}
	}
	
	public String weekNumberAsString(String dateAsString) {
		return weekNumberAsString(dateAsString,pattern);
	}
	
	public int compute(String dateAsString) {
		return compute(dateAsString, pattern);
	}
	public int compute(String dateAsString, String pattern)
			throws java.lang.ArithmeticException, DateTimeException,
			DateTimeParseException {
		// The pattern must resolve year, month and day; for example, 19-8-1979 gives week 33.
		return compute(LocalDate.from(DateTimeFormatter.ofPattern(pattern)
				.parse(dateAsString)), week);
	}

	private int compute(LocalDate d, TemporalField f)
			throws java.lang.ArithmeticException, DateTimeException,
			UnsupportedTemporalTypeException {
		return d.get(f);
	}
	
	/**
	 * Set week fields used for week number computation
	 */
	public void setWeekFields(TemporalField weekField) {
		this.week = weekField;
	}
	
	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	@Override
	public MaskDateTime.MaskedDateTime mask(String date, String pattern,
			String time, String seed) {
		// The time and seed arguments are unused, and the given pattern overrides the configured
		// one.
		return new MaskDateTime.MaskedDateTime("",
				weekNumberAsString(date,pattern));
	}
}
