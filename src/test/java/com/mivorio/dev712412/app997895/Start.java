/*
 * Starts the app as a launcher would and offers the two steps other tests reuse: launch resolves
 * the app's own launcher activity and runs it through setup, and grid lays out the root screen's
 * recycler so its tiles have view holders. The start test prints the screen title and each
 * laid-out tile's title.
 */
package com.mivorio.dev712412.app997895;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part of a start (README): resolves the launcher from the manifest, creates and
 * resumes it, and prints the titles that its screen shows. Run it with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	static Activity launch() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// get(0) takes the first resolved activity and throws if the package declares none.
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
		Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, main).setup().get();
	}

	static RecyclerView grid(Activity activity) {
		RecyclerView grid = activity.findViewById(R.id.recycler);
		// Idles first so that posted adapter updates land before layout.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		grid.measure(0, 0);
		// The 100000-pixel height lets a view be laid out for each tile, so open can click a tile
		// by position.
		grid.layout(0, 0, 1080, 100000);
		return grid;
	}

	@Test
	public void start() throws Exception {
		Activity home = launch();
		System.out.println(home.getTitle());
		RecyclerView grid = grid(home);
		for (int i = 0; i < grid.getChildCount(); i++) {
			System.out.println(((TextView) grid.getChildAt(i).findViewById(R.id.tile_title)).getText());
		}
	}
}
