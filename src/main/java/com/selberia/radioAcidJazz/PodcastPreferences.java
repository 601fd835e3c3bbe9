package com.selberia.radioAcidJazz;

import android.content.Context;
import android.preference.PreferenceManager;

public class PodcastPreferences {
	static final String PLAYER_TYPE = "player_type";

	/** The player type kept in the default shared preferences, STREAM when none is kept. */
	public static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, null);
		return name != null ? PlayerType.valueOf(name) : PlayerType.STREAM;
	}
}
