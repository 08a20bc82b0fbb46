package com.garrorel.animeradio.playlist;

import com.garrorel.animeradio.data.RadioChannel;

import java.util.ArrayList;

public abstract class AbstractParser {

	/**
	 * Appends the channels found in the playlist lines to channesList. Lines may keep a trailing
	 * "\r".
	 */
	public abstract void parse(String[] lines, ArrayList<RadioChannel> channesList);

}
