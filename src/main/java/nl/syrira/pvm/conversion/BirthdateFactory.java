/*
 * Lists each day of one year in calendar order, formatted with a SimpleDateFormat pattern, giving
 * 365 or 366 entries.
 */
package nl.syrira.pvm.conversion;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;

public class BirthdateFactory {

	public List<String> allDaysOfYear(int year, String datePattern) {
		return allDaysOfYear(String.valueOf(year), datePattern);
	}

	public List<String> allDaysOfYear(String year, String datePattern) {
		Calendar calendar = GregorianCalendar.getInstance();
		// Only the date is set; the time of day from getInstance stays, which date-only patterns
		// ignore. A non-numeric year throws NumberFormatException.
		calendar.set(Integer.valueOf(year), Calendar.JANUARY, 1);

		SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
		int y = calendar.get(Calendar.YEAR);
		List<String> l = new LinkedList<String>();
		// Stops once adding a day rolls over into January of the next year.
		while (y == calendar.get(Calendar.YEAR)) {

			l.add(sdf.format(calendar.getTime()));

			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}
		return l;
	}

}
