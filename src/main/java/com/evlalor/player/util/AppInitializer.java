package com.evlalor.player.util;

import android.content.Context;

import com.evlalor.player.database.DatabaseManager;

/**
 * Prepares the app's shared state when the splash starts online: opens the local database.
 */
public class AppInitializer {

	public static void init(Context context) {
		DatabaseManager.getDatabase(context.getApplicationContext());
	}
}
