package com.mivorio.dev712412.app997895;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the layout, gates the ads and sets up the action bar and the shared
 * options menu.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/**
	 * Ads gate, shared per screen class. Ads are off in this build, so no gate opens.
	 */
	public static class AdGate {
		public boolean isEnabled( Context context, String policy ){
			return false;
		}
	}

	public abstract String[] getActivityClasses();
	protected abstract String getActivityType();
	protected abstract String getActivityTitle();
	protected abstract boolean isAdEnabled();
	protected abstract void setContentLayout();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout();
		if( isAdEnabled() ){
			reloadAds();
		}
	}

	/**
	 * Called once the layout is set when ads are enabled; screens load their content ad here.
	 */
	public void reloadAds(){
	}

	/**
	 * -1 for either color means "not given".
	 */
	protected void applyColors( int controlsBackground, int accent ){
	}

	protected void setupToolbar( int titleResId ){
		setTitle(titleResId);
		ActionBar actionBar = getSupportActionBar();
		if( actionBar != null ){
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return createOptionsMenu(getMenuInflater(), menu);
	}

	protected boolean createOptionsMenu( MenuInflater inflater, Menu menu ){
		return true;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ){
		if( TrackLabels.handleOptionsItem(this, item) )
			return true;
		return super.onOptionsItemSelected(item);
	}
}
