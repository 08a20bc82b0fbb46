/*
 * Describes one radio station. The seven-argument constructor builds a listed station. The
 * four-argument one builds a user-added station, marked isCustom, with empty site and bitrate,
 * logo "unknow", and type mp3 when none is given.
 */
package com.garrorel.animeradio.data;

public class RadioChannel {

    public int id = 0;
    public String title;
    public String stream;
    public String site;
    public String logo;
    public String type;
    public String bitrate;
    public boolean isCustom;
    /**
     * Neither constructor sets this, so it starts false.
     */
    public boolean isFavorite;

    public RadioChannel(int id, String title, String stream, String site, String logo, String type, String bitrate) {
        this.id = id;
        this.title = title;
        this.stream = stream;
        this.site = site;
        this.logo = logo;
        this.type = type;
        this.bitrate = bitrate;
        isCustom = false;
    }
    
    public RadioChannel(int id, String title, String stream, String type) {
        this.id = id;
        this.title = title;
        this.stream = stream;
        this.site = "";
        this.logo = "unknow";
        this.type = type != null ? type : "mp3";
        this.bitrate = "";
        isCustom = true;
    }

}
