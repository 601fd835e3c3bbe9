package com.selberia.radioAcidJazz;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: shows the subclass's layout, titles the action bar and tells the
 * subclass the theme's primary colour once its layout is up.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Sets the screen's layout; called from onCreate. */
	protected abstract void setContentView();

	/** Class names, relative to the package, of the activities this screen may go up to. */
	public abstract String[] getParentClassNamesArray();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
	}

	/**
	 * Runs after the subclass's onCreate, so its layout (stubs included) is inflated. -1 stands for
	 * "no colour" when the theme has no colorPrimary. The ad load follows once the window is laid out.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		TypedArray a = getTheme().obtainStyledAttributes(new int[] { R.attr.colorPrimary });
		int primary = a.getColor(0, -1);
		a.recycle();
		onToolbarSwatchReady(primary, -1);
		getWindow().getDecorView().post(new Runnable() {
			public void run() {
				onDelayedAdLoad();
			}
		});
	}

	protected void setToolbarTitle(int titleRes) {
		getSupportActionBar().setTitle(titleRes);
	}

	/** iconColor -1 asks the subclass to take the icon colour from its toolbar theme. */
	protected void onToolbarSwatchReady(int toolbarColor, int iconColor) {
	}

	public void onDelayedAdLoad() {
	}

	/** The base adds no items of its own; true lets the menu show. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
		return true;
	}

	static class ParentChecker {
		/**
		 * True when the activity's parent list names an activity the package declares, other than
		 * the activity itself. The style name does not change the rule.
		 */
		boolean isReachable(AndromoActivity activity, String style) {
			String own = activity.getClass().getName();
			for (String name : activity.getParentClassNamesArray()) {
				String className = activity.getPackageName() + "." + name;
				if (className.equals(own))
					continue;
				try {
					activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
					return true;
				} catch (PackageManager.NameNotFoundException e) {
					// not an activity of this package
				}
			}
			return false;
		}
	}
}
