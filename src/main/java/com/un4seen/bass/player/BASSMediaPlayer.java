/*
 * Wraps the BASS audio library to play network streams or local files through a ten-band
 * equalizer, reporting progress to a listener. The constructor configures and initializes BASS.
 * play sends http URLs to a background OpenURL thread and opens other paths directly. Both paths
 * bump a lock-guarded request counter, so an older URL open that finishes late frees its stream
 * instead of replacing the current one. For URLs, a timer posted on the handler reports buffering
 * until the buffer is over 75% full or the download ends; it then attaches sync callbacks, sets up
 * the equalizer and starts playback.
 */
package com.un4seen.bass.player;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.un4seen.bass.BASS;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

public class BASSMediaPlayer {
    static String tag = BASSMediaPlayer.class.getSimpleName();
    static boolean inDebug = true;

    /**
     * Warning-level logging, skipped for null input or when inDebug is false.
     */
    public static void log(String s) {
        if (inDebug && s != null) Log.w(tag,s);
    }
    /**
     * Logs each element of the array as its own entry; a null array logs nothing.
     */
    public static void log(String[] s) {
        if (inDebug && s != null) {
            for (String a : s) {
                Log.w(tag,a);
            }
        }
    }

    /**
     * Number of equalizer bands; it sizes both the effect handle array and the frequency table.
     */
    public static final int EQ_LINES = 10;

    /**
     * Created on the constructing thread, so the buffering timer runs on that thread's Looper;
     * Handler() needs a Looper there.
     */
    private final Handler handler = new Handler();
    /**
     * Guards requestNumber and the swap of streamHandle between the caller and OpenURL threads.
     */
    private final Object lock = new Object();
    /**
     * Incremented by every open; an open whose number is no longer current drops its result.
     */
    private int requestNumber;
    /**
     * Current BASS stream or music handle; zero when nothing has been opened or the last open
     * failed.
     */
    private int streamHandle;
    /**
     * Effect handles from initEQ, one per band, indexed like eq.
     */
    private final int[] equalizer = new int[EQ_LINES];
    /**
     * Center frequency of each band in hertz, from low to high.
     */
    private final int[] eq = { 32, 64, 125, 250, 500, 1000, 2000, 4000, 8000, 16000 };

    /**
     * Buffering poll; it stays null if BASS initialization failed.
     */
    private Runnable timer;

    /**
     * Registered for both Shoutcast and Icecast/OGG metadata changes, so the listener receives
     * each new title.
     */
    private final BASS.SYNCPROC MetaSync = new BASS.SYNCPROC() {
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            DoMeta();
        }
    };
    private final BASS.SYNCPROC EndSync = new BASS.SYNCPROC() {
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            eventListener.onComplete();
        }
    };
    /**
     * user carries the request number given at open, so data from a superseded request is ignored.
     * It acts only on a non-null buffer with zero length: it copies the bytes into a fresh buffer,
     * rewinds it, decodes it as UTF-8 and splits it on NUL characters, returning silently on any
     * decoding error.
     */
    private final BASS.DOWNLOADPROC StatusProc = new BASS.DOWNLOADPROC() {
        public void DOWNLOADPROC(ByteBuffer buffer, int length, Object user) {
            if (buffer != null && length == 0 && (Integer)user == requestNumber) {
                try {
                    CharsetDecoder dec = Charset.forName("UTF-8").newDecoder();
                    ByteBuffer temp = ByteBuffer.allocate( buffer.limit() );
                    temp.put(buffer);
                    ((Buffer) temp).position(0);
                    String s = dec.decode(temp).toString();
                    String[] ss = s.split("\0");
                }
                catch (Exception ex) {
                    return;
                }
            }
        }
    };



    private final BASSEventListener eventListener;
    private final Context context;

    /**
     * BASS is initialized at once, so the listener may receive onInitCompleted or onError before
     * the constructor returns.
     */
    public BASSMediaPlayer(Context context, BASSEventListener eventListener) {
        this.context = context;
        this.eventListener = eventListener;
        initBass();
    }

    /**
     * Nothing here initializes BASS again, so playing after release needs a new instance.
     */
    public void release() {
        BASS.BASS_Free();
        BASS.BASS_PluginFree(0);

        eventListener.onReleased();
    }

    private void initBass() {
        // Lets BASS follow playlist URLs when opening a stream.
        BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_PLAYLIST, 1);
        // minimize automatic pre-buffering, so we can do it (and display it) instead
        BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_PREBUF, 0);

        // Sends the app package name as the HTTP user agent.
        BASS.BASS_SetConfigPtr(BASS.BASS_CONFIG_NET_AGENT, context.getPackageName());

        // Opens the default output device at 44100 Hz; on failure the timer is never created and
        // only onError is sent.
        if (!BASS.BASS_Init(-1, 44100, 0)) {
            log("Can't initialize device "+BASS.BASS_ErrorGetCode());
            eventListener.onError();
        }
        else {
            loadPlugins();

            // Polls every 50 ms. Progress is buffered bytes times 100 over the total, using
            // integer division: 300 of 400 gives 75, which still counts as buffering, while 320 of
            // 400 gives 80 and starts playback. A connected position of zero also ends the wait.
            timer = new Runnable() {
                @Override
                public void run() {
                    // Calculate the downloading progress
                    long progress = BASS.BASS_StreamGetFilePosition(streamHandle, BASS.BASS_FILEPOS_BUFFER) * 100 /
                            BASS.BASS_StreamGetFilePosition(streamHandle, BASS.BASS_FILEPOS_END); // percentage of buffer filled

                    // This branch does not repost the timer, so playback setup runs once per open.
                    if (progress > 75 || BASS.BASS_StreamGetFilePosition(streamHandle, BASS.BASS_FILEPOS_CONNECTED)==0) { // over 75% full (or end of download)
                        BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_META, 0, MetaSync, 0); // Shoutcast
                        BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_OGG_CHANGE, 0, MetaSync, 0); // Icecast/OGG
                        BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_END, 0, EndSync, 0); // detect end of stream

                        initEQ();

                        // The listener hears of playback before the channel starts and before the
                        // first metadata report.
                        eventListener.onStartPlayback();
                        BASS.BASS_ChannelPlay(streamHandle, false); // start playing
                        // Update meta data
                        DoMeta();
                    }
                    else {
                        eventListener.onBuffering(progress);
                        // Reposts itself until the threshold is reached or stop removes it.
                        handler.postDelayed(this, 50);
                    }
                }
            };

            eventListener.onInitCompleted();
        }
    }

    /**
     * Adds one parametric EQ effect per band to the current stream, each flat at zero gain and
     * centered on its eq frequency. It runs for every newly opened stream, overwriting the
     * previous handles.
     */
    private void initEQ() {
        for (int i=0; i<EQ_LINES; i++) {
            // setup equalizer
            equalizer[i] = BASS.BASS_ChannelSetFX(streamHandle, BASS.BASS_FX_DX8_PARAMEQ, 0);
            BASS.BASS_DX8_PARAMEQ param = new BASS.BASS_DX8_PARAMEQ();
            param.fGain=0.0f;
            param.fBandwidth= 18;
            param.fCenter= eq[i];
            BASS.BASS_FXSetParameters(equalizer[i], param);
        }
    }

    /**
     * Changes only the gain of one band, keeping the center and bandwidth read back from BASS.
     * line must be 0 to EQ_LINES minus one, or the array access throws.
     */
    public void setEQParam(int line, float value) {
        BASS.BASS_DX8_PARAMEQ param = new BASS.BASS_DX8_PARAMEQ();
        BASS.BASS_FXGetParameters(equalizer[line], param);
        param.fGain = value;
        if (!BASS.BASS_FXSetParameters(equalizer[line], param)) {
            log("setEQParam failed "+BASS.BASS_ErrorGetCode());
        }
    }

    /**
     * Sets the BASS output volume for the device rather than for one stream.
     */
    public void setVolume(float value) {
        BASS.BASS_SetVolume(value);
    }

    /**
     * The proxy setting is global and applies to later URL opens.
     */
    public void play(String url, String proxy) {
        // setup proxy
        BASS.BASS_SetConfigPtr(BASS.BASS_CONFIG_NET_PROXY, proxy);

        // Any url beginning with http, including https, is opened on a new thread because opening
        // a URL can wait on the network. Other values are treated as file paths and opened on the
        // caller's thread.
        final boolean isURL = url.startsWith("http");
        // open URL
        if (isURL) {
            new Thread(new OpenURL(url)).start();
        } else {
            // play in file
            openFile(url);
        }
    }

    private void openFile(String url) {
        // A URL open that is still connecting is superseded, so it frees its stream instead.
        synchronized (lock) {
            ++requestNumber;
        }
        // free old stream and open new
        BASS.BASS_MusicFree(streamHandle);
        BASS.BASS_StreamFree(streamHandle);
        // Tries the path as a sampled stream first; if that yields zero, it loads it as a tracker
        // module.
        streamHandle = BASS.BASS_StreamCreateFile(url, 0, 0, 4);
        if (streamHandle == 0) {
            // try musics
            streamHandle = BASS.BASS_MusicLoad(url, 0, 0, 516, 1);
        }

        // A path that neither call can open leaves streamHandle zero and plays nothing, without
        // notifying the listener.
        if (streamHandle != 0) {
            initEQ();
            BASS.BASS_ChannelPlay(streamHandle, false);
        }
    }

    public void stop() {
        // Ends a buffering poll that is still due, so a new open starts the only one.
        handler.removeCallbacks(timer);
        // Both free calls are made because the handle may be a module or a stream.
        BASS.BASS_MusicFree(streamHandle);
        BASS.BASS_StreamFree(streamHandle);

        // streamHandle keeps its freed value until the next open.
        eventListener.onStopPlayback();
    }

    /**
     * Pauses without freeing, yet reports the same onStopPlayback event as stop.
     */
    public void pause() {
        BASS.BASS_ChannelPause(streamHandle);

        eventListener.onStopPlayback();
    }

    /**
     * Prefers Shoutcast metadata; OGG tags are read only when it is absent.
     */
    private void DoMeta() {
        BASS.BASS_CHANNELINFO info = new BASS.BASS_CHANNELINFO();
        BASS.BASS_ChannelGetInfo(streamHandle, info);
        String meta = (String) BASS.BASS_ChannelGetTags(streamHandle, BASS.BASS_TAG_META);
        if (meta != null) { // got Shoutcast metadata
            // 13 is the length of "StreamTitle='". For example, "StreamTitle='Band - Song';"
            // yields artist "Band" and track "Song". Without " - ", the whole title becomes the
            // artist and the track is empty. A missing closing quote takes the text to the end.
            int ti = meta.indexOf("StreamTitle='");
            if (ti >= 0) {
                int lastIndex = meta.indexOf("';", ti+13);
                if (lastIndex == -1) lastIndex = meta.length();

                String artist = meta.substring(ti+13, lastIndex);
                String track;
                if (artist.indexOf(" - ", 0) != -1) {
                    track = artist.substring(artist.indexOf(" - ", 0) + 3, artist.length());
                    artist = artist.substring(0, artist.indexOf(" - ", 0));
                }
                else track = "";

                eventListener.onMetaInfo(artist, track);
            }
        }
        else { // got Icecast/OGG tags
            // Tag names match case-insensitively, and a repeated name keeps its last value. With
            // no title nothing is reported; a title without an artist is sent as the artist with
            // an empty track.
            String[] ogg = (String[]) BASS.BASS_ChannelGetTags(streamHandle, BASS.BASS_TAG_OGG);
            // An empty pair is reported only when neither tag type exists.
            if (ogg != null) {
                String artist = null;
                String title = null;
                for (String s : ogg) {
                    if (s.regionMatches(true, 0, "artist=", 0, 7)) {
                        artist = s.substring(7);
                    }
                    else if (s.regionMatches(true, 0, "title=", 0, 6)) {
                        title = s.substring(6);
                    }
                }

                if (title != null) {
                    if (artist != null)
                        eventListener.onMetaInfo(artist, title);
                    else
                        eventListener.onMetaInfo(title, "");
                }
            }
            else // no metadata
                eventListener.onMetaInfo("", "");
        }
    }

    /**
     * Performs one URL open on a background thread.
     */
    public class OpenURL implements Runnable {
        String url;

        public OpenURL(String url) {
            this.url  = url;
        }
        public void run() {
            // Takes its own request number before stopping the old stream, so any later open, URL
            // or file, makes this one stale.
            int r;
            synchronized (lock) {
                // make sure only 1 thread at a time can do the following
                r = ++requestNumber;
            }

            // Stops current playback and any pending buffering poll before connecting.
            stop(); // stop current streaming

            eventListener.onStartConnecting();

            // open the URL
            int c = BASS.BASS_StreamCreateURL(url, 0, BASS.BASS_STREAM_BLOCK | BASS.BASS_STREAM_STATUS | BASS.BASS_STREAM_AUTOFREE, StatusProc, r);
            // The check and the assignment share the lock so a newer open cannot slip between
            // them.
            synchronized (lock) {
                if (r != requestNumber) { // there is a newer request, discard this stream
                    if (c!=0) BASS.BASS_StreamFree(c);
                    return;
                }
                streamHandle = c; // this is now the current stream
            }

            // Failure is reported only for the current request; stale requests have already
            // returned silently.
            if (streamHandle == 0) {
                log("Can't play the stream");
                eventListener.onError();
            } else
                handler.postDelayed(timer, 50);
        }
    }

    /**
     * Loads every file in the app's native library directory as a BASS plugin, ignoring each
     * result.
     */
    private void loadPlugins() {
        String path = context.getApplicationInfo().nativeLibraryDir;
        String flist[] = new File(path).list();
        for (String s : flist) {
            BASS.BASS_PluginLoad(path+"/"+s, 0);
        }
    }

}
