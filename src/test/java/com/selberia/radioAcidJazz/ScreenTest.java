/*
 * Checks the radio screen as a user sees it: the toolbar title, the control bar colour, the bold
 * row for the tapped station and the share entry of a row's context menu. It also checks which
 * parent screens AndromoActivity.ParentChecker treats as reachable, and which title ActivityTitles
 * gives.
 */
package com.selberia.radioAcidJazz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
	/** A screen whose parent list the test chooses. */
	public static class Child extends AndromoActivity {
		String[] parents;

		protected void setContentView() {
		}

		public String[] getParentClassNamesArray() {
			return parents;
		}
	}

	@Test
	public void screenMarksTheTappedStationAndSharesARowFromItsContextMenu() throws Exception {
		AppHost host = new AppHost();
		// Services started by the screen run before any check, so the station rows exist.
		Radio168876 activity = Robolectric.buildActivity(Radio168876.class).setup().get();
		host.runStartedServices();
		assertEquals(activity.getString(R.string.Radio168876_activity_title), activity.getSupportActionBar().getTitle());
		int primary = activity.getResources().getColor(R.color.primary);
		assertEquals(primary, ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());

		// Taps the second station; the adapter is then told to rebind, so the rows show the new
		// selection.
		AppHost.stations(activity).getChildAt(1).performClick();
		activity.playlistView.getAdapter().notifyDataSetChanged();
		RecyclerView list = AppHost.stations(activity);
		assertEquals(Typeface.NORMAL, title(list, 0).getTypeface().getStyle());
		assertEquals(Typeface.BOLD, title(list, 1).getTypeface().getStyle());
		assertEquals("Acid jazz, funk and soul", ((TextView) list.getChildAt(1).findViewById(R.id.row_description)).getText().toString());

		// A long press opens the context menu as an AlertDialog; the share entry is found by its
		// label, not by position.
		assertTrue(list.getChildAt(0).performLongClick());
		AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ListView entries = menu.getListView();
		int share = -1;
		for (int i = 0; i < entries.getCount(); i++) {
			if (entries.getItemAtPosition(i).toString().equals(activity.getString(R.string.audio_context_menu_share)))
				share = i;
		}
		shadowOf(entries).performItemClick(share);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// The shared text puts the station title before its stream uri.
		assertEquals(activity.getString(R.string.listening_to, "Acid Jazz One http://localhost:8000/;"), sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void parentIsReachableOnlyThroughAnotherDeclaredActivity() {
		Radio168876 radio = Robolectric.buildActivity(Radio168876.class).get();
		AndromoActivity.ParentChecker checker = new AndromoActivity.ParentChecker();
		// A screen whose only parent name is its own class has no reachable parent.
		assertFalse("own class", checker.isReachable(radio, "material"));

		Child child = Robolectric.buildActivity(Child.class).get();
		// Neither name is a declared activity, so no parent is reachable.
		child.parents = new String[] { "ScrollingTextView", "NoSuchActivity" };
		assertFalse("no declared activity", checker.isReachable(child, "material"));
		child.parents = new String[] { "NoSuchActivity", "Radio168876" };
		// One declared activity in the list is enough, whatever its position.
		assertTrue(checker.isReachable(child, "material"));
	}

	@Test
	public void activityTitleComesFromTheDeclaredLabelElseTheAppName() {
		Radio168876 radio = Robolectric.buildActivity(Radio168876.class).get();
		ActivityInfo info = new ActivityInfo();
		info.name = Radio168876.class.getName();
		info.packageName = radio.getPackageName();
		info.nonLocalizedLabel = "Jazz screen";
		shadowOf(radio.getPackageManager()).addOrUpdateActivity(info);

		// Index 0 gives the declared label; -1 and 1 both fall back to the app name.
		assertEquals("Jazz screen", ActivityTitles.getTitle(radio, 0));
		assertEquals(radio.getString(R.string.app_name), ActivityTitles.getTitle(radio, -1));
		assertEquals(radio.getString(R.string.app_name), ActivityTitles.getTitle(radio, 1));
	}

	private static TextView title(RecyclerView list, int row) {
		return (TextView) list.getChildAt(row).findViewById(R.id.row_title);
	}
}
