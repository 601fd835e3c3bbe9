/*
 * Opens the radio screen with a launcher intent, runs the services it started, and prints the
 * title, each station row's texts and whether play, pause and stop are visible. It then draws the
 * window into a PNG.
 */
package com.selberia.radioAcidJazz;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start, not a test: opens Radio168876 as the launcher would, with Robolectric as the Android host,
 * prints what the screen shows and saves it as target/radio.png. Run it with `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		AppHost host = new AppHost();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// ACTION_MAIN with the launcher category is the same intent a home screen sends.
		Radio168876 activity = Robolectric.buildActivity(Radio168876.class, launch).setup().get();
		host.runStartedServices();

		System.out.println("Title: " + activity.getSupportActionBar().getTitle());
		RecyclerView list = activity.findViewById(R.id.recycler);
		for (int i = 0; i < list.getChildCount(); i++) {
			System.out.println("Station " + (i + 1) + ": " + texts(list.getChildAt(i)));
		}
		System.out.println("Controls: " + texts(activity.findViewById(R.id.music_controls))
				+ " | play " + shown(activity, R.id.play) + ", pause " + shown(activity, R.id.pause)
				+ ", stop " + shown(activity, R.id.stop));

		// NATIVE graphics mode gives the decor view real pixels when it is drawn into an ARGB
		// bitmap of its own size.
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream("target/radio.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to target/radio.png");
	}

	private static String shown(Radio168876 activity, int id) {
		// Anything other than VISIBLE, whether INVISIBLE or GONE, prints as hidden.
		return activity.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden";
	}

	/**
	 * Walks the view tree depth-first and joins each TextView's text in brackets, for example
	 * "[Acid Jazz One][…]"; views with no text add nothing.
	 */
	private static String texts(View view) {
		if (view instanceof TextView) {
			return "[" + ((TextView) view).getText() + "]";
		}
		StringBuilder text = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				text.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return text.toString();
	}
}
