/*
 * Checks the settings page, views[4] of RadioActivity, against the "AnimeRadio" shared preferences
 * in both directions. Stored values appear in the controls on start, and control changes are
 * written back. One test seeds autostart with a proxy and a saved playback url, runs a
 * one-connection proxy on loopback, and reads equalizer gains from the BASS FX handles of the
 * service's player. The last test checks how a stored gain maps to bar progress.
 */
package com.garrorel.animeradio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import com.garrorel.animeradio.base.R;
import com.un4seen.bass.BASS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.net.*;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The same preferences file the app uses, reached through the application, so tests can seed
     * values before start and read saved ones after.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("AnimeRadio", 0);
    }

    static SeekBar bar(View v, int id) {
        return v.findViewById(id);
    }

    @Test
    public void controlsRestoreAndSave() {
        prefs().edit().putInt("reconnect_attempts", 7).putBoolean("use_default_player", true)
                .putBoolean("use_proxy", true).putString("proxy_server", "p.example:80").commit();
        RadioActivity a = new Host().start().get();
        View s = a.views[4];
        assertEquals(7, bar(s, R.id.sbReconnectAttempts).getProgress());
        // With use_default_player true the equalizer block is hidden; choosing the BASS radio
        // makes it visible.
        assertEquals(View.GONE, s.findViewById(R.id.llEqualizer).getVisibility());
        assertEquals("p.example:80", NewsTest.text(s, R.id.etProxyServer));

        SeekBar attempts = bar(s, R.id.sbReconnectAttempts);
        attempts.setProgress(3);
        // The attempts value is applied when tracking stops, so the listener is called by hand
        // after setProgress.
        shadowOf(attempts).getOnSeekBarChangeListener().onStopTrackingTouch(attempts);
        assertEquals(a.getString(R.string.reconnect_attempts) + " 3", NewsTest.text(s, R.id.tvReconnectAttempts));
        AudioManager audio = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        // A volume change made elsewhere arrives by this broadcast; idling the main looper
        // delivers it before the bar is read.
        a.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, bar(s, R.id.sbVolume).getProgress());
        bar(s, R.id.sbVolume).setProgress(5);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Each click toggles the seeded or default value, turning stopIfUnplugged and the proxy
        // off, autostart on, and use_default_player off by choosing BASS.
        for (int id : new int[] {R.id.cbStopPlaybackUnplugged, R.id.cbAutostartLastRadio, R.id.rbBASS, R.id.cbUseProxy})
            s.findViewById(id).performClick();
        ((EditText) s.findViewById(R.id.etProxyServer)).setText("127.0.0.1:3128");
        assertEquals(View.VISIBLE, s.findViewById(R.id.llEqualizer).getVisibility());
        SharedPreferences p = prefs();
        assertEquals(3, p.getInt("reconnect_attempts", 0));
        assertFalse(p.getBoolean("stopIfUnplugged", true) || p.getBoolean("use_default_player", true) || p.getBoolean("use_proxy", true));
        assertTrue(p.getBoolean("autostart", false));
        assertEquals("127.0.0.1:3128", p.getString("proxy_server", null));
    }

    static float gain(Host host, int band) {
        // equalizer holds one FX handle per band in the service's bassMediaPlayer.
        // BASS_FXGetParameters fills a DX8 PARAMEQ struct, of which only the gain is used.
        int[] eq = ReflectionHelpers.getField(ReflectionHelpers.getField(host.service, "bassMediaPlayer"), "equalizer");
        BASS.BASS_DX8_PARAMEQ param = new BASS.BASS_DX8_PARAMEQ();
        BASS.BASS_FXGetParameters(eq[band], param);
        return param.fGain;
    }

    static void click(Host host, View v, int id) {
        v.findViewById(id).performClick();
        // Idling lets posted work reach the player before the gains are read.
        host.idle();
    }

    @Test
    public void autostartPlaysSavedStationThroughProxyAndEqualizerReachesPlayer() throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String[] request = new String[1];
        Thread proxy = new Thread(() -> {
            // Takes one connection, records its request line, answers 200 with 60000 zero bytes,
            // then blocks in read until the client or the socket closes.
            try (Socket c = server.accept()) {
                request[0] = new BufferedReader(new InputStreamReader(c.getInputStream())).readLine();
                c.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
                c.getOutputStream().write(new byte[60000]);
                c.getInputStream().read();
            } catch (Exception ignored) { }
        });
        proxy.start();
        prefs().edit().putBoolean("autostart", true).putBoolean("use_proxy", true).putString("proxy_server", "127.0.0.1:" + server.getLocalPort())
                .putString("playbackUrl", "http://radio.invalid/a.mp3").putFloat("eq_param_2", 6f).commit();
        Host host = new Host();
        RadioActivity a = host.start().get();
        // the player polls its buffer with delayed posts
        assertTrue(host.waitFor(() -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); return host.service.isPlaying(); }, 10000));
        // An absolute URL in the request line shows the player went through the proxy, so the
        // invalid host never had to resolve.
        assertEquals("GET http://radio.invalid/a.mp3 HTTP/1.1", request[0]);
        assertEquals(6f, gain(host, 2), 0);
        View s = a.views[4];
        // Progress 70 gives 70 × 0.3 − 15 = 6 dB on band 0.
        bar(s, R.id.sb32).setProgress(70);
        host.idle();
        assertEquals(6f, gain(host, 0), 0.001);
        click(host, s, R.id.cbEqualizer);
        // Unchecking the equalizer sets every band to 0, checking it again restores the saved
        // gains, and reset clears them.
        assertEquals(0f, gain(host, 0) + gain(host, 2), 0);
        click(host, s, R.id.cbEqualizer);
        assertEquals(6f, gain(host, 2), 0);
        click(host, s, R.id.btnReset);
        assertEquals(0f, gain(host, 0) + gain(host, 2), 0);
        a.btnStop.performClick();
        host.idle();
        // Closing the socket unblocks the proxy thread so join can return.
        server.close();
        proxy.join(5000);
    }

    @Test
    public void equalizerGainMapsToProgress() {
        prefs().edit().putFloat("eq_param_3", 6.1f).commit();
        RadioActivity a = new Host().start().get();
        SeekBar band = bar(a.views[4], R.id.sb250);
        // Progress 0 to 100 spans −15 to 15 dB. A gain of 6.1 maps to (6.1 + 15) / 0.3 ≈ 70.3,
        // shown as 70, and is saved back as 6.0 from that progress.
        assertEquals(70, band.getProgress());
        assertEquals(6f, prefs().getFloat("eq_param_3", 0), 0.001);
        band.setProgress(0);
        assertEquals(-15f, prefs().getFloat("eq_param_3", 0), 0);
        band.setProgress(100);
        assertEquals(15f, prefs().getFloat("eq_param_3", 0), 0);
    }
}
