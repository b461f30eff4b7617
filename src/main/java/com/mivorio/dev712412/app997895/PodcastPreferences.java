package com.mivorio.dev712412.app997895;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Playback settings kept in the app's default preferences.
 */
public final class PodcastPreferences {
	/**
	 * The stored player type, STREAM when none is stored.
	 */
	public static PlayerType getPlayerType( Context context ){
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("PLAYER_TYPE", PlayerType.STREAM.name()));
	}
}
