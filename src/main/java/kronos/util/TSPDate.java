package kronos.util;

import java.io.Serializable;

/**
 * Campos de la fecha de una estampa, leidos del GeneralizedTime tal como lo entrega
 * DERGeneralizedTime.getTime(): "yyyyMMddHHmmss[.fraccion]GMT+hh:mm". Los tres primeros digitos de
 * la fraccion son los milisegundos y los tres siguientes los microsegundos.
 */
public class TSPDate implements Serializable {

	private int year;
	private int month;
	private int day;
	private int hour;
	private int minutes;
	private int seconds;
	private int millis;
	private int micros;

	/**
	 * Constructor.
	 * @param time fecha en formato "yyyyMMddHHmmss[.fraccion]GMT+hh:mm".
	 */
	public TSPDate(String time) {
		// The first 14 characters must be digits. A shorter string throws
		// StringIndexOutOfBoundsException, a non-digit NumberFormatException.
		year = Integer.parseInt(time.substring(0, 4));
		month = Integer.parseInt(time.substring(4, 6));
		day = Integer.parseInt(time.substring(6, 8));
		hour = Integer.parseInt(time.substring(8, 10));
		minutes = Integer.parseInt(time.substring(10, 12));
		seconds = Integer.parseInt(time.substring(12, 14));
		// Without a fraction, millis and micros stay 0.
		if (time.length() > 14 && time.charAt(14) == '.') {
			int end = 15;
			// The fraction ends at the first non-digit, the 'G' of "GMT". A bare "." gives an
			// empty fraction and 0.
			while (end < time.length() && Character.isDigit(time.charAt(end))) {
				end++;
			}
			// Pads or cuts the fraction to six digits: millis then micros.
			String fraction = (time.substring(15, end) + "000000").substring(0, 6);
			// For example ".5" becomes "500000": 500 ms and 0 us. Digits past the sixth are
			// dropped.
			millis = Integer.parseInt(fraction.substring(0, 3));
			micros = Integer.parseInt(fraction.substring(3, 6));
		}
	}

	public int getYear() {
		return year;
	}

	public int getMonth() {
		return month;
	}

	public int getDay() {
		return day;
	}

	public int getHour() {
		return hour;
	}

	public int getMinutes() {
		return minutes;
	}

	public int getSeconds() {
		return seconds;
	}

	public int getMillis() {
		return millis;
	}

	public int getMicros() {
		return micros;
	}
}
