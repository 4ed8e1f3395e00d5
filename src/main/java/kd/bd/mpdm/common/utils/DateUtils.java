/*
 * Shifts a date by whole days using Calendar in the default time zone; negative days move it
 * backward.
 */
package kd.bd.mpdm.common.utils;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

	private DateUtils() {
	}

	public static Date addDay(Date date, int days) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(Calendar.DATE, days);
		return c.getTime();
	}
}
