/*
 * Robolectric tests that drive RadioService the way a user would: media-button broadcasts, the
 * media session callback, notification and widget views, and call-state, audio-focus and
 * headset-plug events. Each test starts a fresh Host and a local IcyStation, and points every
 * channel at that station. It then waits, idling the main looper, until the latest broadcast
 * event, the service's isPlaying and the controller's playback state all agree. Helper predicates
 * read the service's private playbackState and mediaSessionCallback fields by reflection, so
 * renaming them in RadioService breaks these tests.
 */
package com.garrorel.animeradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.view.KeyEvent.*;
import static com.garrorel.animeradio.service.RadioService.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.data.RadioChannel;
import com.garrorel.animeradio.data.RadioList;
import com.garrorel.animeradio.service.RadioHelper;
import com.garrorel.animeradio.service.RadioService;
import com.garrorel.animeradio.widget.LockWidgetProvider;
import com.garrorel.animeradio.widget.PlayWidgetProvider;
import com.un4seen.bass.BASS;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Jobs 16-18: media keys, media session and browsing, notification buttons, interruptions, widgets. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    /**
     * Started per test and closed in tearDown; setUp appends each channel's id to its URL, but the
     * server streams the same bytes and title for any path.
     */
    private IcyStation station;
    /**
     * Bound to the service's session token, so state() reads whatever PlaybackStateCompat the
     * session last published.
     */
    private MediaControllerCompat controller;
    /** Where the system hands a controller's commands (Robolectric's session service hands none on). */
    private MediaSession.Callback session;

    @Before
    public void setUp() throws Exception {
        station = new IcyStation();
        host.start();
        // Must follow host.start(): that call builds the RadioList that Host's constructor reset,
        // and host.service exists only once the activity's started-service intent has been idled.
        // The loop rewrites every channel's stream so playback reaches only the local station.
        for (RadioChannel c : RadioList.getInstance().getChannels()) c.stream = station.url() + c.id;
        controller = new MediaControllerCompat(app, host.service.getSessionToken());
        // Unwraps the compat callback to the framework callback held in its private fields;
        // calling that object directly plays the part of the system forwarding controller
        // commands.
        session = ReflectionHelpers.getField(ReflectionHelpers.getField(host.service, "mediaSessionCallback"), "mCallbackObj");
    }

    @After
    public void tearDown() throws Exception {
        // Stops through the same helper the app uses and idles so the stop intent reaches the
        // service before the station's sockets are closed.
        RadioHelper.stopPlayback(app);
        host.idle();
        station.close();
    }

    /**
     * Fails the test unless the condition holds within 8 seconds; Host.waitFor idles, advances the
     * looper clock and sleeps 20 ms between checks.
     */
    private void until(BooleanSupplier condition) throws InterruptedException {
        assertTrue(host.waitFor(condition, 8000));
    }

    private int state() {
        return controller.getPlaybackState().getState();
    }

    /** The station's start is the last playback event, and the session plays. */
    private boolean playing(String station) {
        // Walks broadcasts newest first and decides at the first start, connecting or stop event.
        // Only a start whose FIELD_RADIO_TITLE matches counts, and only while the service plays
        // and the session is in STATE_PLAYING. Example: if the list ends with START_PLAYBACK for
        // One followed by START_CONNECTING, the newest event decides and the result is false.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            String event = String.valueOf(sent.get(i).getAction());
            if (event.equals(EVENT_START_PLAYBACK) || event.equals(EVENT_START_CONNECTING) || event.equals(EVENT_STOP_PLAYBACK))
                return event.equals(EVENT_START_PLAYBACK) && ("Example Radio " + station).equals(sent.get(i).getStringExtra(FIELD_RADIO_TITLE))
                        && host.service.isPlaying() && state() == PlaybackStateCompat.STATE_PLAYING;
        }
        // No playback event at all means nothing has played yet.
        return false;
    }

    private boolean stopped() {
        return is(PlaybackState.STOPED);
    }

    /**
     * Needs both isPlaying() false and the service's private playbackState field identical to the
     * given value.
     */
    private boolean is(PlaybackState state) {
        return !host.service.isPlaying() && ReflectionHelpers.getField(host.service, "playbackState") == state;
    }

    /**
     * Idles only the main looper, not Host.idle, so the started-service intent the key produces
     * stays queued; keyCodesMapToServiceActions depends on that to read it.
     */
    private void key(int action, int code) {
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Host.idle afterwards delivers any service intent started by the click's pending intent to
     * RadioService.
     */
    private void click(View view, int id) {
        view.findViewById(id).performClick();
        host.idle();
    }

    @Test
    public void mediaKeysSessionAndBrowsing() throws Exception {
        // A play key with no channel chosen is expected to start the first channel, One.
        key(ACTION_DOWN, KEYCODE_MEDIA_PLAY);
        until(() -> playing("One"));
        // Skip-to-next moves one channel forward in list order.
        session.onSkipToNext();
        until(() -> playing("Two"));
        // Pause is expected to end in PlaybackState.STOPED, not PAUSED.
        session.onPause();
        until(this::stopped);

        ComponentName name = new ComponentName(app, RadioService.class);
        // Registers the service's browser binder for its component, because Robolectric's
        // bindService returns only binders registered this way; the intent's action selects the
        // media browser interface in onBind.
        shadowOf(app).setComponentNameAndServiceForBindService(name, host.service.onBind(new Intent("android.media.browse.MediaBrowserService")));
        MediaBrowserCompat browser = new MediaBrowserCompat(app, name, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        host.idle();
        // The browse root id is expected to be the app_name string.
        assertEquals(app.getString(R.string.app_name), browser.getRoot());
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        browser.subscribe(browser.getRoot(), new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
                items.addAll(children);
            }
        });
        host.idle();
        // One item per channel, in RadioList order, so index 2 is channel Three.
        assertEquals(5, items.size());
        MediaBrowserCompat.MediaItem third = items.get(2);
        // Joins the playable flag, title and bitrate subtitle into one string, so a mismatch shows
        // all three at once.
        assertEquals("true Example Radio Three 64 kbps", third.isPlayable() + " " + third.getDescription().getTitle() + " " + third.getDescription().getSubtitle());
        // Playing by the browsed item's media id must select that same channel.
        session.onPlayFromMediaId(third.getMediaId(), null);
        until(() -> playing("Three"));
    }

    @Test
    public void keyCodesMapToServiceActions() {
        // Parallel arrays: PLAY, PLAY_PAUSE and HEADSETHOOK all map to ACTION_PLAY_STREAM, and
        // PAUSE and STOP both map to ACTION_STOP_PLAYBACK.
        int[] codes = {KEYCODE_MEDIA_NEXT, KEYCODE_MEDIA_PREVIOUS, KEYCODE_MEDIA_PLAY, KEYCODE_MEDIA_PLAY_PAUSE, KEYCODE_HEADSETHOOK, KEYCODE_MEDIA_PAUSE, KEYCODE_MEDIA_STOP};
        String[] actions = {ACTION_PLAY_NEXT_STREAM, ACTION_PLAY_PREV_STREAM, ACTION_PLAY_STREAM, ACTION_PLAY_STREAM, ACTION_PLAY_STREAM, ACTION_STOP_PLAYBACK, ACTION_STOP_PLAYBACK};
        for (int i = 0; i < codes.length; i++) {
            key(ACTION_DOWN, codes[i]);
            // getNextStartedService removes the intent it returns, so each key is checked against
            // its own intent only.
            assertEquals(actions[i], shadowOf(app).getNextStartedService().getAction());
        }
        // Key-up events must start nothing.
        key(ACTION_UP, KEYCODE_MEDIA_NEXT);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void sessionSearchPreviousPlayAndStop() throws Exception {
        // Search is expected to match a partial, lower-case query: "radio fiv" selects channel
        // Five.
        session.onPlayFromSearch("radio fiv", null);
        until(() -> playing("Five"));
        // Previous from Five gives Four.
        session.onSkipToPrevious();
        until(() -> playing("Four"));
        session.onStop();
        until(this::stopped);
        // A plain play after stop resumes the last channel, Four, not the first.
        session.onPlay();
        until(() -> playing("Four"));
        // An unmatched query stops playback and puts STATE_ERROR, with the error_not_found
        // message, into the session.
        session.onPlayFromSearch("no such station", null);
        until(() -> stopped() && state() == PlaybackStateCompat.STATE_ERROR);
        assertEquals(app.getString(R.string.error_not_found), controller.getPlaybackState().getErrorMessage());
        // An empty query still starts playback; which channel it picks is not checked.
        session.onPlayFromSearch("", null);
        until(() -> host.service.isPlaying() && state() == PlaybackStateCompat.STATE_PLAYING);
    }

    /**
     * Uses the channel's stream and the "Example Radio " title that playing() compares against.
     */
    private void play(String station) throws InterruptedException {
        RadioHelper.playStream(app, RadioList.getInstance().searchForChannel(station).stream, "Example Radio " + station);
        until(() -> playing(station));
    }

    /**
     * Inflates the last foreground notification's RemoteViews into real views so their buttons can
     * be clicked.
     */
    private View notification() {
        return shadowOf(host.service).getLastForegroundNotification().contentView.apply(app, null);
    }

    @Test
    public void notificationButtons() throws Exception {
        play("One");
        click(notification(), R.id.notification_base_next);
        until(() -> playing("Two"));
        click(notification(), R.id.notification_base_previous);
        until(() -> playing("One"));
        // The play button while playing stops playback rather than pausing it.
        click(notification(), R.id.notification_base_play);
        until(this::stopped);
        play("One");
        // Collapse also stops playback.
        click(notification(), R.id.notification_base_collapse);
        until(this::stopped);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Recording posts its own notification under id 20, separate from the foreground one.
        RadioHelper.recordStream(app, RadioList.getInstance().getChannel(1).stream, app.getFilesDir() + "/rec.mp3");
        until(() -> shadowOf(manager).getNotification(20) != null);
        // Collapsing the recording notification removes it and leaves nothing playing.
        click(shadowOf(manager).getNotification(20).contentView.apply(app, null), R.id.notification_base_collapse);
        until(() -> shadowOf(manager).getNotification(20) == null && !host.service.isPlaying());
    }

    @Test
    public void callFocusLossAndUnplugInterruptPlayback() throws Exception {
        play("One");
        // Ringing pauses (PAUSED, not STOPED), and the following idle state resumes the same
        // channel.
        call(TelephonyManager.CALL_STATE_RINGING);
        until(() -> is(PlaybackState.PAUSED));
        call(TelephonyManager.CALL_STATE_IDLE);
        until(() -> playing("One"));
        // Transient focus loss pauses in the same way, and regaining focus resumes.
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        until(() -> is(PlaybackState.PAUSED));
        focus(AudioManager.AUDIOFOCUS_GAIN);
        until(() -> playing("One"));
        // With the default preference, a plug followed by an unplug stops playback.
        headset(1);
        headset(0);
        until(this::stopped);
    }

    private void call(int state) {
        // Changes the shadow telephony state, which notifies the listener the service registered.
        shadowOf(host.service.getSystemService(TelephonyManager.class)).setCallState(state);
    }

    private void focus(int change) {
        // Calls the listener of the service's last focus request directly, as the system would on
        // a focus change.
        shadowOf(host.service.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener.onAudioFocusChange(change);
    }

    private void headset(int state) {
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        host.idle();
    }

    @Test
    public void duckingOffHookAndUnplugRules() throws Exception {
        play("One");
        // Ducking keeps the stream playing and only sets the volume held in BASS's static field to
        // VOLUME_DUCK; these assertions run without waiting, so the change must happen
        // synchronously.
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(VOLUME_DUCK, (float) ReflectionHelpers.getStaticField(BASS.class, "volume"), 0);
        assertTrue(playing("One"));
        focus(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(VOLUME_NORMAL, (float) ReflectionHelpers.getStaticField(BASS.class, "volume"), 0);
        // Off-hook pauses in the same way as ringing.
        call(TelephonyManager.CALL_STATE_OFFHOOK);
        until(() -> is(PlaybackState.PAUSED));
        call(TelephonyManager.CALL_STATE_IDLE);
        until(() -> playing("One"));
        // An unplug with no earlier plug event is expected to keep playing.
        headset(0);
        assertTrue(playing("One"));
        // commit writes synchronously, so the next broadcasts already see the option turned off;
        // after that, even plug then unplug keeps playing.
        app.getSharedPreferences("AnimeRadio", 0).edit().putBoolean(AppSetup.PREF_STOP_WHEN_UNPLUGGED, false).commit();
        headset(1);
        headset(0);
        assertTrue(playing("One"));
    }

    /** Hands each widget update to a new instance of the provider it names, as Android does. */
    private void deliverWidgetUpdates() throws Exception {
        // Iterates over a copy so broadcasts sent by the receivers do not change the list being
        // walked; the clear afterwards means the next call sees only newer updates.
        for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
            if (PlayWidgetProvider.ACTION_WIDGET_UPDATE.equals(intent.getAction()))
                ((BroadcastReceiver) Class.forName(intent.getComponent().getClassName()).newInstance()).onReceive(app, intent);
        }
        shadowOf(app).clearBroadcastIntents();
    }

    /**
     * Joins each widget's title, track text and play-button visibility into one string, so a
     * single failure shows all three.
     */
    private void assertWidgets(String title, String song, int playVisibility, int... ids) {
        for (int id : ids) {
            View view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
            assertEquals(title + "|" + song + "|" + playVisibility, ((TextView) view.findViewById(R.id.tvTitle)).getText() + "|"
                    + ((TextView) view.findViewById(R.id.tvTrack)).getText() + "|" + view.findViewById(R.id.btnPlay).getVisibility());
        }
    }

    @Test
    public void widgetsShowStatusAndDriveTheService() throws Exception {
        play("One");
        // Drops the broadcasts from starting playback, so deliverWidgetUpdates replays only
        // updates sent after the widgets exist.
        shadowOf(app).clearBroadcastIntents();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int home = shadowOf(manager).createWidget(PlayWidgetProvider.class, R.layout.new_widget);
        int lock = shadowOf(manager).createWidget(LockWidgetProvider.class, R.layout.lock_widget);
        host.idle();
        deliverWidgetUpdates();
        // While playing, both widgets show the channel title and song and hide the play button.
        assertWidgets("Example Radio One", "Artist - Track", View.GONE, home, lock);
        // The system's own update reaches a new instance of each provider too, and keeps what they show.
        new PlayWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {home}));
        new LockWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {lock}));
        assertWidgets("Example Radio One", "Artist - Track", View.GONE, home, lock);
        // The lock widget's next button drives the service to channel Two.
        click(shadowOf(manager).getViewFor(lock), R.id.btnNext);
        until(() -> playing("Two"));
        deliverWidgetUpdates();
        assertWidgets("Example Radio Two", "Artist - Track", View.GONE, home, lock);
        // Pausing from the home widget stops playback; both widgets then fall back to the app
        // name, an empty song and a visible play button.
        click(shadowOf(manager).getViewFor(home), R.id.btnPause);
        until(this::stopped);
        deliverWidgetUpdates();
        assertWidgets(app.getString(R.string.app_name), "", View.VISIBLE, home, lock);
    }

    @Test
    public void widgetRedrawsOnlyWhenSongOrLogoChanges() {
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(PlayWidgetProvider.class, R.layout.new_widget);
        PlayWidgetProvider widget = new PlayWidgetProvider();
        widget.onReceive(app, widgetUpdate("A", "Song", "logo"));
        // This update differs only in letter case, and the widget is expected to keep its earlier
        // title, so song and logo are compared without regard to case.
        widget.onReceive(app, widgetUpdate("B", "SONG", "LOGO"));
        assertWidgets("A", "Song", View.GONE, id);
        // A different logo forces a redraw; an empty title then shows the app name with the play
        // button visible.
        widget.onReceive(app, widgetUpdate("", "Song", "other"));
        assertWidgets(app.getString(R.string.app_name), "Song", View.VISIBLE, id);
    }

    private Intent widgetUpdate(String title, String song, String logo) {
        return new Intent(PlayWidgetProvider.ACTION_WIDGET_UPDATE).putExtra(FIELD_RADIO_TITLE, title).putExtra(FIELD_SONG_INFO, song).putExtra("imageUrl", logo);
    }
}
