package com.garrorel.animeradio.playlist;

import com.garrorel.animeradio.data.RadioChannel;

import java.util.ArrayList;

public class M3uParser extends AbstractParser {

	@Override
	public void parse(String[] lines, ArrayList<RadioChannel> channesList) {
		// "#EXTINF:-1,Title" names the next url; a url without one gets an empty title.
		String title = "";
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();

			// title
			if (line.toUpperCase().startsWith("#EXTINF")) {
				title = line.substring(line.indexOf(",") + 1).trim();
			}
			// url
			else if (line.toLowerCase().contains("http")) {
				channesList.add(new RadioChannel(0, title, line, "mp3"));
				title = "";
			}
		}
	}

}
