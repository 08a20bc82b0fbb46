package com.garrorel.animeradio.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.text.TextUtils;
import android.util.Xml;

import com.garrorel.animeradio.AppSetup;
import com.garrorel.animeradio.MyApp;
import com.garrorel.animeradio.base.R;
import com.garrorel.utils.FileUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;

public class RadioList {

    private static final String PREFS_CUSTOM = "customChannels";
    private static final String PREFS_FAVORITES = "favoriteChannels";
    private static final String PREFS_SONGS = "songs";

    /**
     * Header groups of the live list, in display order. ChannelAdapter indexes its header names
     * with these values.
     */
    private static final int GROUP_FAVORITE = 0;
    private static final int GROUP_CUSTOM = 1;
    private static final int GROUP_STOCK = 2;

    /**
     * Newest first: index 0 is the current song.
     */
    public ArrayList<SongItem> songList = new ArrayList<SongItem>();
    private static RadioList instance;
    /**
     * Stock stations in playlist order, then custom ones in the order they were added.
     */
    private final ArrayList<RadioChannel> allChannels = new ArrayList<RadioChannel>();
    /**
     * The list shown by ChannelAdapter; only ever rebuilt in place.
     */
    private final ArrayList<RadioChannel> channels = new ArrayList<RadioChannel>();
    private Set<String> bitrateFilter = new HashSet<String>();
    private final SharedPreferences prefs = MyApp.get().getSharedPreferences("AnimeRadio", Context.MODE_PRIVATE);
    private final Random random = new Random();

    /**
     * Lazily created on first call; the check is not synchronized, so use from one thread.
     */
    public static RadioList getInstance() {
        if (instance == null)
            instance = new RadioList();
        return instance;
    }

    /**
     * Load failures are only logged, leaving the lists empty or partly filled.
     */
    private RadioList() {
        try {
            load();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        rebuild();
    }

    private void load() throws IOException, JSONException {
        final String xmlData = FileUtils.readAssetTextFile(MyApp.get(), AppSetup.get().playlistUrl);
        RootElement root = new RootElement("channels");
        root.getChild("channel").setStartElementListener(new StartElementListener() {
            public void start(Attributes attr) {
                allChannels.add(new RadioChannel(Integer.parseInt(attr.getValue("id")), attr.getValue("title"),
                        attr.getValue("stream"), attr.getValue("site"), attr.getValue("logo"), attr.getValue("type"), attr.getValue("bitrate")));
            }
        });
        try {
            Xml.parse(xmlData, root.getContentHandler());
        } catch (Exception e) {
            e.printStackTrace();
        }

        JSONArray custom = new JSONArray(prefs.getString(PREFS_CUSTOM, "[]"));
        for (int i = 0; i < custom.length(); i++) {
            JSONObject item = custom.getJSONObject(i);
            allChannels.add(new RadioChannel(item.getInt("id"), item.getString("title"), item.getString("stream"), item.getString("type")));
        }
        JSONArray favorites = new JSONArray(prefs.getString(PREFS_FAVORITES, "[]"));
        for (int i = 0; i < favorites.length(); i++) {
            RadioChannel channel = getChannel(favorites.getInt(i));
            // A favourite whose station left the playlist is dropped.
            if (channel != null)
                channel.isFavorite = true;
        }
        JSONArray songs = new JSONArray(prefs.getString(PREFS_SONGS, "[]"));
        for (int i = 0; i < songs.length(); i++) {
            JSONObject item = songs.getJSONObject(i);
            // put() drops null values, so a missing field reads as "".
            SongItem song = new SongItem(item.optString("title"), item.optString("track"), item.optString("time"), item.optString("station"));
            song.isFavorite = item.optBoolean("isFavorite");
            songList.add(song);
        }
    }

    public static int getGroup(RadioChannel channel) {
        return channel.isFavorite ? GROUP_FAVORITE : channel.isCustom ? GROUP_CUSTOM : GROUP_STOCK;
    }

    /**
     * Refills the live list: favourites, then custom, then stock stations, each group in
     * allChannels order. Stock stations outside the bitrate filter are left out.
     */
    private void rebuild() {
        boolean noFilter = bitrateFilter.isEmpty() || bitrateFilter.containsAll(getBitrates());
        channels.clear();
        for (int group = GROUP_FAVORITE; group <= GROUP_STOCK; group++) {
            for (RadioChannel channel : allChannels) {
                if (getGroup(channel) == group && (noFilter || channel.isCustom || bitrateFilter.contains(channel.bitrate)))
                    channels.add(channel);
            }
        }
    }

    public ArrayList<RadioChannel> getChannels() {
        return channels;
    }

    public RadioChannel getChannel(int id) {
        for (RadioChannel channel : allChannels) {
            if (channel.id == id)
                return channel;
        }
        return null;
    }

    /**
     * Never null: an unknown url, "" or null gives a placeholder with id -1, an empty title and
     * that url as its stream.
     */
    public RadioChannel getChannelByUrl(String url) {
        for (RadioChannel channel : allChannels) {
            if (channel.stream.equals(url))
                return channel;
        }
        return new RadioChannel(-1, "", url, "", "", "mp3", "");
    }

    public RadioChannel getNextChannel(RadioChannel channel, boolean favOnly) {
        return getChannelAtOffset(channel, favOnly, 1);
    }

    public RadioChannel getPrevChannel(RadioChannel channel, boolean favOnly) {
        return getChannelAtOffset(channel, favOnly, -1);
    }

    /**
     * Wraps at both ends. A channel that is not in the list, or null, gives the first one; an
     * empty list gives null.
     */
    private RadioChannel getChannelAtOffset(RadioChannel channel, boolean favOnly, int offset) {
        ArrayList<RadioChannel> list = getChannels(favOnly);
        if (list.isEmpty())
            return null;
        int index = list.indexOf(channel);
        if (index < 0)
            return list.get(0);
        return list.get((index + offset + list.size()) % list.size());
    }

    private ArrayList<RadioChannel> getChannels(boolean favOnly) {
        ArrayList<RadioChannel> list = new ArrayList<RadioChannel>();
        for (RadioChannel channel : channels) {
            if (!favOnly || channel.isFavorite)
                list.add(channel);
        }
        return list;
    }

    /**
     * Never returns current unless it is the only choice; null when there is nothing to pick.
     */
    public RadioChannel getRandomChannel(boolean favOnly, RadioChannel current) {
        ArrayList<RadioChannel> list = getChannels(favOnly);
        if (list.size() > 1)
            list.remove(current);
        return list.isEmpty() ? null : list.get(random.nextInt(list.size()));
    }

    /**
     * The first station whose title contains query, ignoring case; null when none does.
     */
    public RadioChannel searchForChannel(String query) {
        for (RadioChannel channel : channels) {
            if (channel.title.toLowerCase().contains(query.toLowerCase()))
                return channel;
        }
        return null;
    }

    /**
     * The browse tree is flat: every parent gets all stations of the live list as playable items,
     * with the station id as media id.
     */
    public List<MediaBrowserCompat.MediaItem> getMediaChildren(String parentId, Resources resources) {
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<MediaBrowserCompat.MediaItem>();
        for (RadioChannel channel : channels) {
            MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                    .setMediaId(String.valueOf(channel.id))
                    .setTitle(channel.title)
                    .setSubtitle(getSubtitle(channel, resources))
                    .build();
            items.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }
        return items;
    }

    /**
     * "128 kbps" for a stock station, the stream url for a custom one.
     */
    public static String getSubtitle(RadioChannel channel, Resources resources) {
        return channel.isCustom ? channel.stream : resources.getString(R.string.channel_bitrate, channel.bitrate);
    }

    /**
     * Distinct non-empty bitrates of the stock stations, in playlist order.
     */
    public ArrayList<String> getBitrates() {
        ArrayList<String> bitrates = new ArrayList<String>();
        for (RadioChannel channel : allChannels) {
            if (!channel.isCustom && !TextUtils.isEmpty(channel.bitrate) && !bitrates.contains(channel.bitrate))
                bitrates.add(channel.bitrate);
        }
        return bitrates;
    }

    public Set<String> getBitrateFilter() {
        return bitrateFilter;
    }

    /**
     * An empty set, or one holding every bitrate, shows all stations. Kept for this process only.
     */
    public void setBitrateFilter(Set<String> filter) {
        bitrateFilter = new HashSet<String>(filter);
        rebuild();
    }

    /**
     * Adds a custom station with an id above every other one, so ids stay unique.
     */
    public void addChannel(String title, String stream, String type) {
        int maxId = 0;
        for (RadioChannel channel : allChannels) {
            maxId = Math.max(maxId, channel.id);
        }
        allChannels.add(new RadioChannel(maxId + 1, title, stream, type));
        rebuild();
        save();
    }

    public void removeChannel(RadioChannel channel) {
        allChannels.remove(channel);
        rebuild();
        save();
    }

    /**
     * Call after changing isFavorite: moves stations between header groups and saves.
     */
    public void updateFavorites() {
        rebuild();
        save();
    }

    /**
     * Saves the custom stations and the ids of the favourites.
     */
    public void save() {
        JSONArray custom = new JSONArray();
        JSONArray favorites = new JSONArray();
        try {
            for (RadioChannel channel : allChannels) {
                if (channel.isCustom)
                    custom.put(new JSONObject().put("id", channel.id).put("title", channel.title)
                            .put("stream", channel.stream).put("type", channel.type));
                if (channel.isFavorite)
                    favorites.put(channel.id);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        prefs.edit().putString(PREFS_CUSTOM, custom.toString()).putString(PREFS_FAVORITES, favorites.toString()).apply();
    }

    public void addSong(String artist, String track, String time, String station) {
        songList.add(0, new SongItem(artist, track, time, station));
        saveSongs();
    }

    public void saveSongs() {
        JSONArray songs = new JSONArray();
        try {
            for (SongItem song : songList) {
                songs.put(new JSONObject().put("title", song.title).put("track", song.track).put("time", song.time)
                        .put("station", song.station).put("isFavorite", song.isFavorite));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        prefs.edit().putString(PREFS_SONGS, songs.toString()).apply();
    }

}
