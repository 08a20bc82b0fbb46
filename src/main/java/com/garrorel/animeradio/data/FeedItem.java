/*
 * Plain mutable holder for one news feed's fields: numeric id, name, RSS url, site, flag, logo and
 * text encoding, each set by the constructor and read directly.
 */
package com.garrorel.animeradio.data;

public class FeedItem {

    public int id;
    public String name;
    public String rssUrl;
    public String site;
    public String flag;
    public String logo;
    public String encoding;

    public FeedItem(int id, String name, String rssUrl, String site, String flag, String logo, String encoding) {
        this.id = id;
        this.name = name;
        this.rssUrl = rssUrl;
        this.site = site;
        this.flag = flag;
        this.logo = logo;
        this.encoding = encoding;
    }

}
