/*
 * Formats milliseconds as h:mm:ss, or as mm:ss under an hour; for example, 3725000 gives 1:02:05
 * and 65000 gives 01:05.
 */
package com.stream.download;

public class TimeFormatter {
	public static String formatTime(int milis) {
		int hour = milis / (1000 * 60 * 60);
		int min = (milis % (1000 * 60 * 60)) / (1000 * 60);
		int sec = ((milis % (1000 * 60 * 60)) % (1000 * 60)) / 1000;

		String time = hour > 0 ? hour + ":" : "";

		if (min < 10) {
			time += "0" + min + ":";
		} else {
			time += min + ":";
		}

		if (sec < 10) {
			time += "0" + sec;
		} else {
			time += sec;
		}

		return time;
	}
}
