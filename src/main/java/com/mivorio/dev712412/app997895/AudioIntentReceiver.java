/*
 * Declares a broadcast receiver whose onReceive ignores every intent it is given.
 */
package com.mivorio.dev712412.app997895;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
