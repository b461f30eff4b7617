/*
 * Builds a plain-text ACTION_SEND intent whose text is the listening_to string filled with
 * TrackLabels.getLabel for -1.
 */
package com.mivorio.dev712412.app997895;

import android.content.Context;
import android.content.Intent;

public final class ShareIntents {
	public static Intent createShareIntent( Context context ){
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.listening_to, TrackLabels.getLabel(context, -1)));
		return shareIntent;
	}
}
