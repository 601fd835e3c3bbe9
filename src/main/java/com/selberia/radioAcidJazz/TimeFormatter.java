/*
 * Turns a millisecond count into a clock-style duration, dropping any fraction of a second.
 */
package com.selberia.radioAcidJazz;

import java.util.Locale;

public class TimeFormatter {

	/** "m:ss", or "h:mm:ss" from an hour up. */
	public static String format(int millis) {
		int seconds = millis / 1000;
		int hours = seconds / 3600;
		// For 3723000 ms: 3723 s gives 1 h and 2 min.
		int minutes = seconds / 60 % 60;
		if (hours > 0)
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
