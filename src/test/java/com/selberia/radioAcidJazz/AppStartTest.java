package com.selberia.radioAcidJazz;

import static org.junit.Assert.assertArrayEquals;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Test
	public void launcherScreenListsTheStations() throws Exception {
		AppHost host = new AppHost();
		Radio168876 activity = Robolectric.buildActivity(Radio168876.class).setup().get();
		host.runStartedServices();

		PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
		String[] titles = activity.getResources().getStringArray(R.array.Radio168876_track_titles);
		String[] shown = new String[adapter.getItemCount()];
		for (int i = 0; i < shown.length; i++) {
			shown[i] = adapter.getItem(i).title;
		}
		assertArrayEquals(titles, shown);
	}
}
