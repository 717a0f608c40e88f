/*
 * Masking option that passes a date through unchanged only if it parses strictly with the given
 * SimpleDateFormat pattern. Its year must also lie between lowerBound and the current year.
 * Otherwise both masked parts become empty strings.
 */
package nl.syrira.pvm.xml.route.qi;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ValidDatesPassThrough implements MaskDateTime.MaskingOption {

	int lowerBound = 1900;

	@Override
	public MaskDateTime.MaskedDateTime mask(String in, String pattern, String time, String seed) {
		Date parsed;
		try {
			SimpleDateFormat fmt = new SimpleDateFormat(pattern);
			fmt.setLenient(false);
			parsed = fmt.parse(in.trim());
			rangeCheck(parsed);
		} catch (Exception e) {
			// Parse errors, range violations and a null input all land here.
			return new MaskDateTime.MaskedDateTime("", "");
		}
		if (time != null) {
			return new MaskDateTime.MaskedDateTime(in, time);
		}
		return new MaskDateTime.MaskedDateTime(in);
	}

	private void rangeCheck(Date date) throws IllegalArgumentException {
		// A negative lowerBound turns off the whole range check, including the future-year test.
		if (lowerBound < 0) {
			return;
		}
		Calendar cal = GregorianCalendar.getInstance();
		int currentYear = cal.get(Calendar.YEAR);
		cal.setTime(date);
		int y = cal.get(Calendar.YEAR);
		if (y > currentYear) {
			throw new IllegalArgumentException("Future date: "+y+" > "+currentYear);
		}
		if (y < lowerBound) {
			throw new IllegalArgumentException("Too early date: "+y+" < "+lowerBound);
		}
	}

	public void setLowerBound(int lowerBound) {
		this.lowerBound  = lowerBound;
	}

}
