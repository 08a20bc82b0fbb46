/*
 * Picks a parser for raw playlist text by its first line. A line containing #EXTM3U selects M3U,
 * [playlist] selects PLS, and anything else falls back to M3U.
 */
package com.garrorel.animeradio.playlist;

import com.garrorel.animeradio.data.RadioChannel;

import java.util.ArrayList;

public class PlaylistParser {

    public static ArrayList<RadioChannel> getRadioChannels(String playlistData) {
        String[] lines;
        ArrayList<RadioChannel> channesList = new ArrayList<RadioChannel>();

        lines = playlistData.split("\n");
        // Only text made of newlines alone, such as "\n\n", splits into zero pieces; in that case
        // an empty list is returned.
        if (lines.length == 0) {
            return channesList;
        }

        if (lines[0].contains("#EXTM3U")) {
            new M3uParser().parse(lines, channesList);
        } else if (lines[0].contains("[playlist]")) {
            new PlsParser().parse(lines, channesList);
        } else {
            new M3uParser().parse(lines, channesList);
        }

        return channesList;
    }

}
