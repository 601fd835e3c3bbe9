package com.selberia.radioAcidJazz;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context in one static place for the code that has no context of its own
 * (the cache file writers and the network checks).
 */
public class RadioApplication extends Application {
	private static Context appContext;

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
	}

	public static Context getAppContext() {
		return appContext;
	}
}
