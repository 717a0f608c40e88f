package nl.syrira.pvm.xml.route.qi;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ValidDatesPassThrough implements MaskDateTime.MaskingOption {

	int lowerBound = 1900;

	@Override
	public MaskDateTime.MaskedDateTime mask(String in, String pattern, String time, String seed) {
		String d = in;
		Date dd;
		try {
			SimpleDateFormat fmt = new SimpleDateFormat(pattern);
			fmt.setLenient(false);
			dd = fmt.parse(d.trim());
			rangeCheck(dd);
		} catch (Exception e) {
			return new MaskDateTime.MaskedDateTime("", "");
		}
		if (time != null) {
			return new MaskDateTime.MaskedDateTime(d, time);
		}
		return new MaskDateTime.MaskedDateTime(d);
	}

	private void rangeCheck(Date date) throws IllegalArgumentException {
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
