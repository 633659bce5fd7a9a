/*
 * Holds the three quality tiers that extracted video links are tagged with.
 */
package com.evlalor.player.stream;

public class QualityTypes {

	public enum Quality {
		High, Medium, Low
	};

}
