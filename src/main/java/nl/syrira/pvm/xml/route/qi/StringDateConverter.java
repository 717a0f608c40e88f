/*
 * Reformats date strings from a java.time parse pattern into an output pattern or a built-in ISO
 * week form. The instance methods fill in the configured parse pattern, output format, leniency
 * and fallback strings. They then hand off to the static convertDate, which does all the work.
 * Blank input yields the blank fallback, and any parse or format exception yields the error
 * fallback, so callers never see an exception. As a BandDefinition it lets the band replacer turn
 * a date value into its week band.
 */
package nl.syrira.pvm.xml.route.qi;

import java.time.chrono.IsoChronology;
import java.time.chrono.IsoEra;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.ResolverStyle;
import java.time.format.SignStyle;
import java.time.temporal.ChronoField;
import java.time.temporal.IsoFields;

import org.apache.commons.lang3.StringUtils;

public class StringDateConverter implements ValueToBandReplacer.BandDefinition {
	
	/**
	 * Marker value, compared in convertDate; it is never handed to DateTimeFormatter.ofPattern,
	 * where the "builtin:" prefix would not be a valid pattern.
	 */
	public static final String FORMAT_YYYY_W_ISO_WEEK = "builtin:yyyyWww";
	
	/**
	 * The bracketed time part is optional, so both a bare date and a date with time parse.
	 */
	private String parseFormat = "yyyy-M-d[ H:m:s]";
	
	private String format = FORMAT_YYYY_W_ISO_WEEK;

	private String inCaseOfBlank = "";

	private String inCaseOfError = "";

	boolean lenient = true;

	public String convert(String s) {
		return convert(s, parseFormat, format);
	}

	public String convert(String s, String parseP) {
		return convert(s, parseP, format);
	}

	public String convert(String s, String parseP, String out) {
		return convertDate(s, parseP, out, lenient, inCaseOfBlank, inCaseOfError);
	}

	public static String convertDate(String s, String in, String out) {
		return convertDate(s, in, out, "", "");
	}

	/**
	 * The short overloads default to lenient parsing, and the two-argument form also makes both
	 * fallbacks the empty string.
	 */
	public static String convertDate(String s, String in, String out, String cob, String coe) {
		return convertDate(s, in, out, true, cob, coe);
	}

	public static String convertDate(String s, String in, String out, boolean lenient, String cob, String coe) {
		if (StringUtils.isBlank(s)) {
			return cob;
		}
		try {
			DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
			// Leniency drives both the parse mode and the resolver style set below, so a strict
			// converter rejects impossible dates instead of rolling them over.
			if (lenient) {
				builder.parseLenient();
			} else {
				builder.parseStrict();
			}
			builder.appendPattern(in);
			if (!lenient) {
				// The strict resolver only resolves a year-of-era ('y') with an era.
				builder.parseDefaulting(ChronoField.ERA, IsoEra.CE.getValue());
			}
			DateTimeFormatter p = builder.toFormatter().withResolverStyle(lenient ? ResolverStyle.LENIENT : ResolverStyle.STRICT);

			// Weeks are ISO week-based, so days near a year boundary can carry the neighbouring
			// year. The year is padded to four digits and gets a sign only when it is longer than
			// that.
			DateTimeFormatter f = FORMAT_YYYY_W_ISO_WEEK.equals(out) ? createISO_WEEK() : DateTimeFormatter.ofPattern(out);
			// The input is trimmed first. An output pattern asking for fields the parse did not
			// supply, such as week fields after a time-only pattern, throws and returns coe.
			return f.format(p.parse(s.trim()));
		} catch (Exception e) {
			return coe;
		}
	}

	/**
	 * Builds a new formatter on each call.
	 */
	public static DateTimeFormatter createISO_WEEK() {
        return new DateTimeFormatterBuilder()
                .parseCaseInsensitive()
                .appendValue(IsoFields.WEEK_BASED_YEAR, 4, 10, SignStyle.EXCEEDS_PAD)
                .appendLiteral("W")
                .appendValue(IsoFields.WEEK_OF_WEEK_BASED_YEAR, 2)
                .toFormatter()
                .withChronology(IsoChronology.INSTANCE)
                .withResolverStyle(ResolverStyle.STRICT);
	}

	public void setLenient(boolean lenient) {
		this.lenient = lenient;
	}

	public void setInCaseOfBlank(String inCaseOfBlank) {
		this.inCaseOfBlank = inCaseOfBlank;
	}

	public void setInCaseOfError(String inCaseOfError) {
		this.inCaseOfError = inCaseOfError;
	}

	public void setParseFormat(String parseFormat) {
		this.parseFormat = parseFormat;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	/**
	 * A blank pattern falls back to the configured parseFormat. The output always uses the
	 * configured format, and unit plays no part.
	 */
	@Override
	public String convertValueToBand(String value, String pattern, String unit) {
		return this.convert(value, StringUtils.isBlank(pattern) ? parseFormat : pattern, format);
	}

}
