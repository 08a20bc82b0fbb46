/*
 * Holds the list of feeds as a lazily created singleton, filled from the feeds.xml asset when it
 * is first requested. Each feed element under the feeds root becomes a FeedItem built from that
 * tag's attributes. Failures are printed, not thrown, so callers may get an empty or partial list.
 */
package com.garrorel.animeradio.data;

import android.sax.Element;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.garrorel.animeradio.MyApp;
import com.garrorel.utils.FileUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.xml.sax.Attributes;

public class FeedList {

    public ArrayList<FeedItem> feedList = new ArrayList<FeedItem>();
    private static FeedList instance;
    /**
     * Ids are given in document order starting at 0, so three feed tags get 0, 1 and 2.
     */
    private int lastInternalId = 0;

    public static FeedList getInstance() {
        if (instance == null)
            instance = new FeedList();
        return instance;

    }

    private FeedList() {
        try {
            load();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void load() throws UnsupportedEncodingException, IOException {
        final String xmlData = FileUtils.readAssetTextFile(MyApp.get(), "feeds.xml");
        RootElement root = new RootElement("feeds");
        Element schedule = root.getChild("feed");

        schedule.setStartElementListener(new StartElementListener() {
            public void start(Attributes attr) {
                // An absent attribute makes getValue return null, and that null is passed into the
                // FeedItem as it is.
                feedList.add(new FeedItem(lastInternalId++,
                        attr.getValue("name"), attr.getValue("rss"), attr.getValue("site"), attr.getValue("flag"), attr.getValue("logo"), attr.getValue("encoding")));
            }
        });
        try {
            feedList.clear();
            Xml.parse(xmlData, root.getContentHandler());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
