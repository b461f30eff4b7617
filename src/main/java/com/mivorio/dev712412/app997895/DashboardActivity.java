/*
 * Abstract base for dashboard screens that adds shared action-bar, ad and menu behaviour. On
 * create, a root screen hides the up button. Any other screen finds its own position in
 * getActivityClasses by matching fully qualified class names and caches it in activityIndex.
 * Subclasses decide through isAdEnabled whether a content ad is loaded, but AdManager is told of
 * every creation. The options menu adds an always-shown share action and lets TrackLabels handle
 * items before the default handling.
 */
package com.mivorio.dev712412.app997895;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

public abstract class DashboardActivity extends MivorioRecyclerActivity {
	int activityIndex = -1;
	private ImageView headerImage;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	protected abstract boolean isAdEnabled();
	protected abstract boolean isRootScreen();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int activityIndex = this.activityIndex;

		if( isRootScreen() ){
			ActionBar actionBar = getSupportActionBar();
			if( actionBar != null ) {
				actionBar.setDisplayHomeAsUpEnabled(false);
			}
		}else if( activityIndex == -1 ) {
			String myClassName = getClass().getName();
			String myPackagePrefix = getPackageName() + ".";
			String[] classNames = getActivityClasses();

			// Stays -1 when no listed name matches this class.
			activityIndex = -1;
			int classCount = classNames.length;
			for( int i = 0; i < classCount; i ++ ) {
				// Entries are names relative to the package, so "Foo" is compared as the package
				// name plus ".Foo".
				String className = myPackagePrefix + classNames[i];

				if( myClassName.equals( className ) ){
					activityIndex = i;
					break;
				}
			}
			this.activityIndex = activityIndex;
		}

		if( isAdEnabled() ) {
			LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
			AdManager.loadContentAd(this, contentAdLayout );
		}

		AdManager.onActivityCreated();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		if( menuInflater != null ){
			menuInflater.inflate(R.menu.dashboard_options_menu, menu);
		}
		MenuItem item = menu.add( 0, R.id.share, 0, R.string.options_menu_share );
		if( item != null ) {
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			item.setIcon(R.drawable.ic_share_black_24dp);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Clearing both drawables releases the image view's references to them once the activity
		// is gone.
		if( headerImage != null ) {
			headerImage.setImageDrawable(null);
			//noinspection deprecation
			headerImage.setBackgroundDrawable(null);
			headerImage = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ){
		if( item.getItemId() == R.id.share ){
			startActivity( ShareIntents.createShareIntent(this) );
			return true;
		}

		// TrackLabels returns true when it consumed the item, which stops the default handling.
		if( TrackLabels.handleOptionsItem(this, item) )
			return true;

		return super.onOptionsItemSelected( item );
	}

	@Override
	protected void onPause(){
		super.onPause();
	}

	@Override
	protected void onResume(){
		super.onResume();
	}

	@Override
	protected void onStart(){
		super.onStart();
	}

	@Override
	protected void onStop(){
		super.onStop();
	}
}
