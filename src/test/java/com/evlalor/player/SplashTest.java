package com.evlalor.player;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
	@Test
	public void starts() {
		ViralSplashActivity a = Robolectric.buildActivity(ViralSplashActivity.class).setup().get();
		assertNotNull(a.findViewById(com.evlalor.player3.R.id.layoutRoot));
	}
}
