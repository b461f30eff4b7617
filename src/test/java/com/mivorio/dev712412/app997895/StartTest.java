/*
 * Checks the root screen: it must be Home, show one tile per entry of activity_000_classes, and
 * its share menu item must start ACTION_SEND with the listening_to text built from the app name.
 */
package com.mivorio.dev712412.app997895;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherShowsOneTilePerListedScreen() throws Exception {
		Activity home = Start.launch();
		assertEquals(Home.class, home.getClass());
		assertEquals(home.getResources().getStringArray(R.array.activity_000_classes).length,
				Start.grid(home).getAdapter().getItemCount());
	}

	@Test
	public void shareSendsAShareIntent() throws Exception {
		Activity home = Start.launch();
		shadowOf(home).clickMenuItem(R.id.share);
		// The click only records the started activity, which the shadow gives back here.
		Intent share = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(home.getString(R.string.listening_to, home.getString(R.string.app_name)), share.getStringExtra(Intent.EXTRA_TEXT));
	}
}
