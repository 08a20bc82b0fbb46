/*
 * Reads PLS playlist lines, adding a channel for each FileN entry whose value holds http and
 * naming the most recently added channel from each TitleN entry.
 */
package com.garrorel.animeradio.playlist;

import com.garrorel.animeradio.data.RadioChannel;
import com.garrorel.utils.ListUtils;

import java.util.ArrayList;

public class PlsParser extends AbstractParser {

	@Override
	public void parse(String[] lines, ArrayList<RadioChannel> channesList) {
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];

			// url
			if (line.toLowerCase().startsWith("file")) {
				// Keys are matched case-insensitively by prefix. The value is everything after the
				// first '=', trimmed, so "File1= <address> " gives "<address>".
				String url = line.substring(line.indexOf("=") + 1).trim();
				if (url.toLowerCase().contains("http")) {
					channesList.add(new RadioChannel(0, "", url, "mp3"));
				}
			}

			// title
			if (line.toLowerCase().startsWith("title")) {
				if (ListUtils.getLast(channesList) != null) {
					ListUtils.getLast(channesList).title = line.substring(line.indexOf("=") + 1).trim();
				}
			}
		}
	}

}
