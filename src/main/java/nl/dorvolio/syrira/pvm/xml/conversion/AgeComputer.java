package nl.dorvolio.syrira.pvm.xml.conversion;

import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.Date;

/**
 * Computes an age in whole years between a date (of birth) and a reference date, today by default.
 */
public class AgeComputer {

	public int forDate(Date date) {
		return forDate(date, new Date());
	}

	public int forDate(Date date, Date reference) {
		return Period.between(toLocalDate(date), toLocalDate(reference)).getYears();
	}

	private static LocalDate toLocalDate(Date date) {
		return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
	}
}
