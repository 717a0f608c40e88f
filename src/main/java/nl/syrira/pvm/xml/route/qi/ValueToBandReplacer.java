/*
 * Rewrites elements selected as "bandedValue" by turning the numeric value attribute into a band
 * attribute. computeNewAttributes reads the value, ignore, pattern and unit attributes and passes
 * them to the configured BandDefinition, which defaults to RoundDown(10). It then copies every
 * attribute except an old band and appends the new band. The value attribute is also registered in
 * the inherited drop collection.
 */
package nl.syrira.pvm.xml.route.qi;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import javax.xml.namespace.QName;
import javax.xml.stream.events.Attribute;

import nl.dorvolio.syrira.pvm.xml.route.AbstractAttributeReplacer;

import org.apache.commons.lang3.StringUtils;

public class ValueToBandReplacer extends AbstractAttributeReplacer {

	public ValueToBandReplacer() {
		setElementSelector("bandedValue");
		// Field initializers run before this body, so valueAttribute is already set here.
		drop.add(valueAttribute);
	}

	public static interface BandDefinition {

		public String convertValueToBand(String value, String pattern, String unit);

	}

	public static class RoundDown implements BandDefinition {

		private long divisor = 1;
		private long min = Long.MIN_VALUE;
		private long max = Long.MAX_VALUE;
		protected Locale locale = Locale.US;
		
		public RoundDown(long d) {
			divisor = d;
		}

		public RoundDown(long d, long min, long max) {
			this.divisor = d;
			this.min = min;
			this.max = max;
		}

		/**
		 * For divisor 10 and input "37", floorDiv gives 30, which lies inside min and max, so the
		 * band is "30-40". With max 100, input 250 clamps to 100 and yields the open band "100-".
		 * With min 0, input -7 stays -7 after min(v, r) and prints as "-0", meaning up to the
		 * lower limit.
		 */
		@Override
		public String convertValueToBand(String value, String pattern, String unit) {
			try {
				long v = parseAndconvert(value, pattern, unit);
				long r = Math.floorDiv(v, divisor) * divisor;
				r = Math.min(Math.max(r,  min), max);
				r = Math.min(v, r);
				return valueAsString(r);
			} catch (ParseException e) {
				// A null band makes computeNewAttributes return the incoming attributes untouched.
				return null;
			}
		}

		protected NumberFormat createNumberFormat() {
			return locale == null ? NumberFormat.getInstance() : NumberFormat.getInstance(locale);
		}

		/**
		 * NumberFormat parses only the leading number, using US separators unless another locale
		 * is set; a value without a leading number throws ParseException.
		 */
		protected long parseAndconvert(String value, String pattern, String unit) throws ParseException {
			NumberFormat nf = createNumberFormat();
			Number numericValue = nf.parse(value);
			return numericValue.longValue();
		}

		/**
		 * Values below min print as "-min". Values at or above max print with an open upper end.
		 */
		protected String valueAsString(long value) {
			StringBuilder buf = new StringBuilder(formatValue(value));
			if (value < min) {
				buf = new StringBuilder(formatValue(min));
				buf.insert(0, "-");
			} else {
				buf
					.append("-")
				;
				if (value < max) {
					buf.append(formatValue(value+divisor));
				}
			}
			return buf.toString();
		}

		public void setLocale(Locale l) {
			locale = l;
		}

		protected String formatValue(long value) {
			return String.valueOf(value);
		}

		public void setMax(long max) {
			this.max = max;
		}

		public void setMin(long min) {
			this.min = min;
		}

		public void setDivisor(long divisor) {
			this.divisor = divisor;
		}

	}

	/**
	 * Works in integer units of 1/scale. For scale 100, "3.456" becomes 3456 / 10 = 345, and with
	 * divisor 50 the band is "3.00-3.50". Both the cast and the integer division truncate toward
	 * zero.
	 */
	public static class RoundDownDouble extends RoundDown {

		double scale = 100;
		String conversion = "%.2f";

		@Override
		protected long parseAndconvert(String value, String pattern, String unit) throws ParseException {
			NumberFormat nf = createNumberFormat();
			Number numericValue = nf.parse(value);
			return (long)(numericValue.doubleValue() * (scale * 10)) / 10;
		}

		@Override
		protected String formatValue(long value) {
			double v = value / scale;
			return String.format(locale, conversion, v) ;
		}

		public RoundDownDouble(double scale, long d, long min, long max) {
			super(d, min, max);
			this.scale = scale;
		}

		public void setScale(double scale) {
			this.scale  = scale;
		}

		public void setConversion(String conversion) {
			this.conversion = conversion;
		}

	}

	private String defaultPattern = "#";

	private QName valueAttribute = new QName("value");
	private QName bandAttribute = new QName("band");
	private QName patternAttribute = new QName("pattern");
	private QName unitAttribute = new QName("unit");
	private QName ignoreAttribute = new QName("ignore");

	private BandDefinition converter = new RoundDown(10);

	@Override
	public Collection<Attribute> computeNewAttributes(Collection<Attribute> in) {
		// Only an ignore value equal to "true", in any case, skips the element. A blank value
		// produces an empty band attribute, not null.
		String  bandedValue = 
			convertValueToBand(
				attributeValue(in, valueAttribute),
				attributeValue(in, ignoreAttribute, "false"),
				attributeValue(in, patternAttribute, defaultPattern),
				attributeValue(in, unitAttribute)
			)
		;
		Collection<Attribute> out = new ArrayList<Attribute>(5);
		if (bandedValue != null) {
			for (Attribute a: in) {
				if (!a.getName().equals(bandAttribute)) {
					out.add(a);
				}
			}
			out.add(createAttribute(bandAttribute, bandedValue));
		} else {
			out = in;
		}
		return out;
	}

	public String convertValueToBand(String value, String ignore, String pattern, String unit) {
		if (ignoreThisElement(ignore)) {
			return null;
		}
		if (StringUtils.isBlank(value)) {
			return "";
		} else {
			return converter.convertValueToBand(value, pattern, unit);
		}
	}

	private String attributeValue(Collection<Attribute> l, QName name) {
		return attributeValue(l, name, null);
	}

	/**
	 * The first attribute with a matching name wins, and a missing one gives defaultValue.
	 */
	private String attributeValue(Collection<Attribute> l, QName name, String defaultValue) {
		for (Attribute a: l) {
			if (a.getName().equals(name)) {
				return a.getValue();
			}
		}
		return defaultValue;
	}

	private boolean ignoreThisElement(String ignore) {
		return (Boolean.valueOf(ignore));
	}

	public void setDefaultPattern(String defaultPattern) {
		this.defaultPattern = defaultPattern;
	}

	public void setConverter(BandDefinition converter) {
		this.converter = converter;
	}

}
