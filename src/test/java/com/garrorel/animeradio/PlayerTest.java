/*
 * Drives playback, song history, station choice, reconnection and recording through
 * RadioActivity's widgets and RadioService intents, using an IcyStation on loopback as the stream.
 * setUp starts the activity through Host, pauses the choreographer and adds an "Own/Radio" channel
 * that points at the station. tearDown stops playback, lets pending work run and closes the
 * station. Playback and metadata arrive on other threads, so the helpers poll with until, a
 * ten-second host.waitFor. They read state from the buttons, a row's state label, the track bar
 * and the service's media session. Tests change the station's fields mid-run to alter what it
 * serves.
 */
package com.garrorel.animeradio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.data.RadioChannel;
import com.garrorel.animeradio.data.RadioList;
import com.garrorel.animeradio.data.SongItem;
import com.garrorel.animeradio.service.RadioHelper;
import com.garrorel.animeradio.service.RadioService;
import com.garrorel.animeradio.views.SongsView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The player jobs, driven from RadioActivity with a local ICY station standing in for a radio. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private final Host host = new Host();
    private RadioActivity a;
    private IcyStation station;
    /**
     * Looked up again by url after addChannel, so tests hold the instance the list itself uses.
     */
    private RadioChannel own;

    @Before
    public void setUp() throws Exception {
        a = host.start().get();
        // A device draws frames at its vsync as the clock runs; here frames follow the idled clock.
        ShadowChoreographer.setPaused(true);
        station = new IcyStation();
        a.addChannel("Own/Radio", station.url(), "mp3");
        own = a.radioList.getChannelByUrl(station.url());
    }

    @After
    public void tearDown() throws Exception {
        RadioHelper.stopPlayback(a);
        host.idle();
        station.close();
    }

    /**
     * Clicks the wrapped list at the channel's adapter position, so the tap goes through the same
     * item-click path as a touch.
     */
    private void tap(RadioChannel c) {
        a.lvChannels.getWrappedList().performItemClick(null, a.channelAdapter.getPosition(c), 0);
    }

    private String mark(RadioChannel c) {
        // Renders the channel's row afresh on each call. A hidden state label is reported as "",
        // meaning no state is shown.
        TextView state = a.channelAdapter.getView(a.channelAdapter.getPosition(c), null, null).findViewById(R.id.tvChannelState);
        return state.getVisibility() == View.VISIBLE ? state.getText().toString() : "";
    }

    private boolean playing(RadioChannel c) throws InterruptedException {
        String playing = a.getString(R.string.channel_state_playing);
        // Counts as playing only when three signals agree at once: Stop is shown, Play is gone,
        // and the row carries the playing label.
        return until(() -> a.btnStop.getVisibility() == View.VISIBLE && a.btnPlay.getVisibility() == View.GONE && playing.equals(mark(c)));
    }

    private int session() {
        // mediaSession is a private field of the service read by reflection. The result is one of
        // the PlaybackStateCompat STATE_ constants.
        MediaSessionCompat session = ReflectionHelpers.getField(host.service, "mediaSession");
        return session.getController().getPlaybackState().getState();
    }

    private boolean stopped() throws InterruptedException {
        // Accepts any session state except STATE_PLAYING, so both paused and stopped pass.
        return until(() -> a.btnPlay.getVisibility() == View.VISIBLE && a.btnStop.getVisibility() == View.GONE
                && mark(own).isEmpty() && session() != PlaybackStateCompat.STATE_PLAYING);
    }

    /**
     * Returns false after ten seconds rather than failing, so callers wrap it in assertTrue.
     */
    private boolean until(java.util.function.BooleanSupplier condition) throws InterruptedException {
        return host.waitFor(condition, 10000);
    }

    private String bar() { return a.tvTrackTitle.getText().toString(); }

    @Test
    public void tapPlaysAndStops() throws Exception {
        tap(own);
        List<String> seen = new ArrayList<>();
        // ArrayList.add always returns true, so the first clause only records each bar text seen
        // while polling and the second clause decides.
        assertTrue(until(() -> seen.add(bar()) && bar().equals("Artist - Track")));
        // While connecting, the bar shows the connecting string and a percentage; "[1-7]?\d"
        // accepts 0 to 79 percent. The seen list is the failure message.
        assertTrue(seen.toString(), seen.stream().anyMatch(s -> s.matches(a.getString(R.string.connecting_to_stream) + " [1-7]?\\d%")));
        assertTrue(playing(own));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, session());
        // 10 is the id of the playback foreground notification, whose title is the channel name
        // and whose text is the stream title.
        assertEquals(10, shadowOf(host.service).getLastForegroundNotificationId());
        Bundle n = shadowOf(host.service).getLastForegroundNotification().extras;
        assertEquals("Own/Radio|Artist - Track", n.getString("android.title") + "|" + n.getString("android.text"));
        // A second tap on the channel that is playing stops it and takes the service out of the
        // foreground.
        tap(own);
        assertTrue(stopped());
        assertTrue(shadowOf(host.service).isForegroundStopped());
        a.btnPlay.performClick();
        assertTrue(playing(own));
        a.btnStop.performClick();
        assertTrue(stopped());
    }

    @Test
    public void songTitlesFillHistoryAndFavourites() throws Exception {
        tap(own);
        assertTrue(until(() -> bar().equals("Artist - Track")));
        Thread.sleep(400); // the same title again in every metadata block adds no song
        station.title = "Next - $ong"; // a dollar sign is plain text in a title
        // A count of 2 means the repeated first title added no further entry.
        assertTrue(until(() -> bar().equals("Next - $ong") && a.songsAdapter.getCount() == 2));
        SongItem song = a.songsAdapter.getItem(0);
        // Newest first: item 0 holds the latest title split at " - " into title and track, with
        // the channel name as station.
        assertEquals("Next|$ong|Own/Radio|Artist", song.title + "|" + song.track + "|" + song.station + "|" + a.songsAdapter.getItem(1).title);
        assertTrue(song.time.matches("\\d\\d:\\d\\d"));
        ((SongsView) a.views[1]).lvItems.performItemClick(null, 0, 0);
        // Item 0 of the song menu starts a search whose query is the whole stream title; item 3
        // below shares it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Next - $ong", shadowOf(a).getNextStartedActivity().getStringExtra(SearchManager.QUERY));
        ((SongsView) a.views[1]).lvItems.performItemClick(null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        // The started intent carries the share intent in EXTRA_INTENT; its text is share_song_text
        // with @song@ and @link@ filled in.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(a.getString(R.string.share_song_text).replace("@song@", "Next - $ong").replace("@link@", AppSetup.APP_FULL_URL), share.getStringExtra(Intent.EXTRA_TEXT));
        a.songsAdapter.getView(0, null, null).findViewById(R.id.btnToggleFavorite).performClick();
        // Marking a favourite saves the song list as JSON under "songs", newest first, with the
        // slash in the station name written as \/.
        assertTrue(a.prefs.getString("songs", "").startsWith("[{\"title\":\"Next\",\"track\":\"$ong\",\"time\":\"" + song.time + "\",\"station\":\"Own\\/Radio\",\"isFavorite\":true}"));
        a.onOptionsItemSelected(new RoboMenuItem(R.id.item_favorites));
        // The favourites menu filters the song list down to the one favourite, and the very same
        // SongItem instance is shown.
        assertTrue(until(() -> a.songsAdapter.getCount() == 1 && a.songsAdapter.getItem(0) == song));
    }

    @Test
    public void streamTitleSplitsAtTheFirstDash() throws Exception {
        station.title = "A - B - C";
        tap(own);
        // Titles split only at the first " - ": "A - B - C" gives title A and track "B - C". A
        // title with no dash keeps an empty track.
        assertTrue(until(() -> a.radioList.songList.size() == 1));
        station.title = "Solo";
        assertTrue(until(() -> bar().equals("Solo") && a.radioList.songList.size() == 2));
        SongItem solo = a.radioList.songList.get(0), abc = a.radioList.songList.get(1);
        assertEquals("A|B - C|Solo|", abc.title + "|" + abc.track + "|" + solo.title + "|" + solo.track);
    }

    @Test
    public void nextPreviousRandomFollowTheList() throws Exception {
        List<RadioChannel> list = new ArrayList<>(a.radioList.getChannels());
        // Every channel streams from the local station, and the id query keeps each url distinct.
        for (RadioChannel c : list) c.stream = station.url() + "?" + c.id;
        tap(list.get(0));
        assertTrue(playing(list.get(0)));
        // Previous from the first channel wraps to the last, and next from the last wraps back to
        // the first.
        a.btnPrev.performClick();
        assertTrue(playing(list.get(list.size() - 1)));
        a.startService(new Intent(RadioService.ACTION_PLAY_NEXT_STREAM).setClass(a, RadioService.class)); // the notification's next
        assertTrue(playing(list.get(0)));
        a.btnNext.performClick();
        assertTrue(playing(list.get(1)));
        // With two favourites and the favourites filter on, next cycles favA, favB, favA. Random
        // must then give favB, the only choice other than the current one.
        RadioChannel favA = list.get(2), favB = list.get(4);
        for (RadioChannel c : new RadioChannel[] {favA, favB})
            a.channelAdapter.getView(a.channelAdapter.getPosition(c), null, null).findViewById(R.id.ivChannelFavorite).performClick();
        a.onOptionsItemSelected(new RoboMenuItem(R.id.item_favorites));
        a.btnNext.performClick();
        assertTrue(playing(favA));
        a.btnNext.performClick();
        assertTrue(playing(favB));
        a.btnNext.performClick();
        assertTrue(playing(favA));
        a.btnRandom.performClick();
        assertTrue(playing(favB));
    }

    @Test
    public void stationChoiceRules() {
        RadioList list = a.radioList;
        RadioChannel first = list.getChannels().get(0);
        // A channel that is not in the list makes next fall back to the first channel.
        assertSame(first, list.getNextChannel(new RadioChannel(99, "gone", "http://127.0.0.1:1/", "mp3"), false));
        // With the favourites filter and no favourites marked, both next and random return null.
        assertNull(list.getNextChannel(first, true));
        assertNull(list.getRandomChannel(true, first));
        // Random never returns the channel passed to it while other channels remain; fifty tries
        // check this.
        for (int i = 0; i < 50; i++) assertNotSame(first, list.getRandomChannel(false, first));
        first.isFavorite = true;
        list.updateFavorites();
        // Once it is the only favourite, the excluded channel is returned anyway because nothing
        // else qualifies.
        assertSame(first, list.getRandomChannel(true, first));
    }

    @Test
    public void endedStreamReopensRefusedOneIsRetriedThenReported() throws Exception {
        // The limit is saved before the tap so the service reads a value of 2.
        a.prefs.edit().putInt("reconnect_attempts", 2).commit();
        station.blocks = 0;
        tap(own);
        // Three connections show the player opening the stream again after it ends.
        assertTrue(until(() -> station.connections.get() >= 3));
        // Once connections are refused, the player retries up to the saved limit, shows
        // network_error and stops. The sleep confirms no further try follows the two refusals.
        station.refuse = true;
        assertTrue(until(() -> a.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(stopped());
        Thread.sleep(1500);
        assertEquals(2, station.refused.get());
        tap(own);
        // A new tap starts afresh and makes the third refused connection.
        assertTrue(until(() -> station.refused.get() == 3));
        RadioHelper.stopPlayback(a); // a stop before the reconnect is due, as the sleep timer sends it
        // waitFor timing out false after three seconds shows the stop cancelled the pending
        // reconnect.
        assertFalse(host.waitFor(() -> station.refused.get() > 3, 3000));
    }

    @Test
    public void recordingStoppedAndStartedAgainLeavesTheFirstFileAlone() throws Exception {
        tap(own);
        assertTrue(playing(own));
        a.btnRecord.performClick();
        assertTrue(until(() -> a.btnRecord.isSelected()));
        // Stopping and restarting while the recorder is blocked must produce two separate
        // Own_Radio files.
        station.pause = 1500; // the stream stalls, so the recorder waits in a read
        Thread.sleep(200);
        a.btnRecord.performClick();
        host.waitFor(() -> false, 100); // a frame passes before the next tap
        a.btnRecord.performClick();
        java.util.function.Supplier<String[]> names = () -> new File(AppSetup.RECORDING_DIR).list((dir, name) -> name.startsWith("Own_Radio"));
        assertTrue(until(() -> names.get().length == 2));
        station.pause = 40;
        // Names hold a millisecond stamp of equal length, so sorting puts the first recording at
        // index 0.
        String[] both = names.get();
        java.util.Arrays.sort(both);
        File first = new File(AppSetup.RECORDING_DIR, both[0]);
        long size = first.length();
        Thread.sleep(2500);
        // The first file stays the same size after the stall ends, so the restarted recorder
        // writes only to its own file.
        assertEquals(size, first.length());
        RadioHelper.stopRecording(a);
        host.idle();
        for (String name : names.get()) new File(AppSetup.RECORDING_DIR, name).delete();
    }

    @Test
    public void recordWritesListsPlaysAndDeletes() throws Exception {
        // An older file with a fixed modification time makes the list hold two records, with the
        // new one first.
        File dir = new File(AppSetup.RECORDING_DIR), old = new File(dir, "old.mp3");
        dir.mkdirs();
        Files.write(old.toPath(), new byte[1]);
        old.setLastModified(1000000000000L);
        tap(own);
        assertTrue(playing(own));
        long before = System.currentTimeMillis();
        a.btnRecord.performClick();
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        // Notification 20 is present only while recording and is removed when recording stops.
        assertTrue(until(() -> a.btnRecord.isSelected() && shadowOf(nm).getNotification(20) != null));
        Thread.sleep(500);
        a.btnRecord.performClick();
        assertTrue(until(() -> !a.btnRecord.isSelected() && a.recordsAdapter.getCount() == 2));
        assertNull(shadowOf(nm).getNotification(20));
        String name = a.recordsAdapter.getItem(0).filename;
        assertTrue(name, name.matches("Own_Radio \\d+\\.mp3"));
        // The name is "Own_Radio " plus epoch milliseconds plus ".mp3"; substring(10, length - 4)
        // drops the 10-character prefix and the 4-character extension.
        long millis = Long.parseLong(name.substring(10, name.length() - 4));
        assertTrue(millis >= before && millis <= System.currentTimeMillis());
        File file = new File(dir, name);
        byte[] data = Files.readAllBytes(file.toPath());
        assertTrue(data.length > 2000);
        // Offset i must hold (byte) i, so the recorder copies the stream byte for byte from its
        // start.
        for (int i = 0; i < data.length; i++) assertEquals((byte) i, data[i]);
        assertEquals(file.lastModified(), a.recordsAdapter.getItem(0).date.getTime());
        ListView records = ((SongsView) a.views[2]).lvItems;
        records.performItemClick(null, 0, 0);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " audio/* " + file, view.getAction() + " " + view.getType() + " " + view.getData().getPath());
        // Long click, then item 0 of the dialog deletes the record from the disk and from the
        // list.
        records.getOnItemLongClickListener().onItemLongClick(records, null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(until(() -> a.recordsAdapter.getCount() == 1 && a.recordsAdapter.getItem(0).filename.equals("old.mp3")));
        assertFalse(file.exists());
    }
}
