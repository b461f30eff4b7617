/*
 * Configures the dashboard base class as the app's root screen, with the activity class names read
 * from a string array resource, type "Audio", the app name as title and ads off.
 */
package com.mivorio.dev712412.app997895;

/**
 * The root screen, started by the launcher.
 */
public class Home extends DashboardActivity {
	@Override
	public String[] getActivityClasses(){
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityType(){
		return "Audio";
	}

	@Override
	protected String getActivityTitle(){
		return getString(R.string.app_name);
	}

	@Override
	protected boolean isAdEnabled(){
		return false;
	}

	@Override
	protected boolean isRootScreen(){
		return true;
	}
}
