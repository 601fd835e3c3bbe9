package com.selberia.radioAcidJazz;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public class ActivityTitles {

	/**
	 * The label of the activity at that index of activity_000_classes; the app's name when the
	 * index is out of range or the package declares no such activity.
	 */
	public static String getTitle(Context context, int index) {
		String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		if (index < 0 || index >= classes.length)
			return context.getString(R.string.app_name);
		PackageManager pm = context.getPackageManager();
		try {
			ComponentName name = new ComponentName(context, context.getPackageName() + "." + classes[index]);
			return pm.getActivityInfo(name, 0).loadLabel(pm).toString();
		} catch (PackageManager.NameNotFoundException e) {
			return context.getString(R.string.app_name);
		}
	}
}
