package com.evlalor.player.util;

/**
 * The app's hidden values. Their encoded forms are not in this tree, so decode hands back what it
 * is given: addresses stay empty and the package check fails.
 */
public class AppConfig {

	public static String decode(String value) {
		return value;
	}
}
