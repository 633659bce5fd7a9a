/*
 * Converts between clock-style strings and whole seconds.
 */
package com.evlalor.player.util;

public class TimeUtils {

	/**
	 * Reads m:ss or h:mm:ss, e.g. 1:02:03 is 3600 + 120 + 3 = 3723; a string with no colon throws
	 * ArrayIndexOutOfBoundsException, and non-digits throw NumberFormatException.
	 */
	public static int parseTime(String timeStr) {
		int time = 0;

		String[] times = timeStr.split(":");

		if (times.length < 3) {
			time = Integer.parseInt(times[0]) * 60 + Integer.parseInt(times[1]);
		} else {
			time = Integer.parseInt(times[0]) * 3600 + Integer.parseInt(times[1]) * 60 + Integer.parseInt(times[2]);
		}

		return time;
	}

	// Formats as [h:]mm:ss, the hour part only when it is non-zero
	public static String formatTime(int seconds) {
		// E.g. 3725 gives hour 1, minute 2, second 5, printed as 1:02:05; the hour is not padded.
		int hour = seconds / 3600;
		int minute = seconds % 3600 / 60;
		int second = seconds % 3600 % 60;
		String hourStr = hour > 0 ? hour + ":" : "";
		String minuteStr = minute < 10 ? "0" + minute : "" + minute;
		String secondStr = second < 10 ? "0" + second : "" + second;
		return hourStr + minuteStr + ":" + secondStr;
	}

}
