package com.garrorel.animeradio.data;

public class SongItem {

    public String title;
    public String track;
    public String time;
    public String station;
    public boolean isFavorite;

    /**
     * title is the artist part of the stream title, track the part after " - "; time is "HH:mm".
     */
    public SongItem(String title, String track, String time, String station) {
        this.title = title;
        this.track = track;
        this.time = time;
        this.station = station;
    }

}
