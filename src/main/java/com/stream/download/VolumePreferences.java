/*
 * Stores the playback volume as a float in a private preferences file; commit writes the value
 * synchronously.
 */
package com.stream.download;

import android.content.Context;
import android.content.SharedPreferences;

public class VolumePreferences {
	private	SharedPreferences preferences;
	
	public VolumePreferences(Context c){
		preferences=c.getSharedPreferences("MusicTubePreferene", Context.MODE_PRIVATE);
	}
	
	public void setVolume(float volume){
		preferences.edit().putFloat("volume", volume).commit();
	}
	
	public float getVolume(){
		// Returns 0.8 until setVolume has saved a value.
		return preferences.getFloat("volume",0.8f);
	}
	
}
