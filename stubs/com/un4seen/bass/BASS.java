/*
 * Stand-in for the BASS audio library (a native library with a Java binding that no package
 * registry serves), written only from the calls this project's BASSMediaPlayer makes.
 * It really streams: HTTP/ICY download through java.net (optionally via an HTTP proxy), a per-stream
 * buffer with backpressure, ICY metadata, META/END syncs, buffer positions, EQ parameters and volume.
 * Sound output is a device and is not rebuilt: audio bytes of a playing stream are read and dropped.
 */
package com.un4seen.bass;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class BASS {
    public static final int BASS_CONFIG_NET_PLAYLIST = 1, BASS_CONFIG_NET_PREBUF = 2,
            BASS_CONFIG_NET_AGENT = 3, BASS_CONFIG_NET_PROXY = 4;
    public static final int BASS_FILEPOS_BUFFER = 1, BASS_FILEPOS_END = 2, BASS_FILEPOS_CONNECTED = 3;
    public static final int BASS_SYNC_META = 1, BASS_SYNC_OGG_CHANGE = 2, BASS_SYNC_END = 3;
    public static final int BASS_FX_DX8_PARAMEQ = 1;
    public static final int BASS_TAG_META = 1, BASS_TAG_OGG = 2;
    public static final int BASS_STREAM_BLOCK = 0x100, BASS_STREAM_STATUS = 0x200, BASS_STREAM_AUTOFREE = 0x400;
    /** Error codes returned by BASS_ErrorGetCode (this stand-in's own numbering). */
    public static final int BASS_OK = 0, BASS_ERROR_HANDLE = 1, BASS_ERROR_FILEOPEN = 2,
            BASS_ERROR_FILEFORM = 3, BASS_ERROR_ILLPARAM = 4, BASS_ERROR_NOTAVAIL = 5;
    /** Size in bytes of each network stream's buffer (BASS_FILEPOS_END). */
    public static final int BUFFER_SIZE = 32 * 1024;
    private static final int TIMEOUT_MS = 15000;

    public interface SYNCPROC { void SYNCPROC(int handle, int channel, int data, Object user); }

    /** With BASS_STREAM_STATUS, called once with the response's status line and headers, NUL separated, and length 0. */
    public interface DOWNLOADPROC { void DOWNLOADPROC(ByteBuffer buffer, int length, Object user); }

    public static class BASS_DX8_PARAMEQ { public float fCenter, fBandwidth, fGain; }

    public static class BASS_CHANNELINFO { public int freq, chans, flags; }

    private static final class Sync {
        final int handle = nextHandle.incrementAndGet(), type; final SYNCPROC proc; final Object user;
        Sync(int type, SYNCPROC proc, Object user) { this.type = type; this.proc = proc; this.user = user; }
    }

    /** A stream; its mutable fields are guarded by the stream's own monitor. */
    private static final class Stream {
        final int handle = nextHandle.incrementAndGet(), flags;
        final boolean net;
        final List<Sync> syncs = new ArrayList<>();
        final List<Integer> fx = new ArrayList<>();
        long size;          // file streams: file length
        Closeable conn;     // network streams: closes the download
        int buffered;
        boolean playing, connected, freed, endFired;
        String meta;
        Stream(boolean net, int flags) { this.net = net; this.flags = flags; }
    }

    private static final class Conn { InputStream in; Closeable closer; String status; final Map<String, String> headers = new LinkedHashMap<>(); }

    private static final AtomicInteger nextHandle = new AtomicInteger(0x10000);
    private static final Map<Integer, Stream> streams = new ConcurrentHashMap<>();
    private static final Map<Integer, BASS_DX8_PARAMEQ> fxParams = new ConcurrentHashMap<>();
    private static final Map<Integer, Object> config = new ConcurrentHashMap<>();
    private static volatile int error;
    private static volatile float volume = 1f;

    private static <T> T fail(int code, T value) { error = code; return value; }
    private static <T> T ok(T value) { error = BASS_OK; return value; }

    private static Stream get(int handle) {
        Stream s = streams.get(handle);
        error = s == null ? BASS_ERROR_HANDLE : BASS_OK;
        return s;
    }

    public static boolean BASS_SetConfig(int option, int value) { config.put(option, value); return ok(true); }

    public static boolean BASS_SetConfigPtr(int option, Object value) {
        if (value == null) config.remove(option); else config.put(option, value);
        return ok(true);
    }

    private static int intConfig(int option) { Object v = config.get(option); return v instanceof Integer ? (Integer) v : 0; }

    /**
     * Opens no sound device and never fails; the real BASS_Init sets up the given output device
     * and can return false.
     */
    public static boolean BASS_Init(int device, int freq, int flags) { return ok(true); }

    public static boolean BASS_Free() {
        for (Integer h : new ArrayList<>(streams.keySet())) free(h);
        fxParams.clear();
        return ok(true);
    }

    public static int BASS_ErrorGetCode() { return error; }

    /**
     * Every plugin load fails with FILEFORM here, whereas the real call loads the named add-on
     * library and returns its handle.
     */
    public static int BASS_PluginLoad(String file, int flags) { return fail(BASS_ERROR_FILEFORM, 0); }

    public static boolean BASS_PluginFree(int handle) { return ok(true); }

    /**
     * The volume is only stored; the real call sets the output device's volume.
     */
    public static boolean BASS_SetVolume(float value) { volume = value; return ok(true); }

    public static int BASS_StreamCreateFile(String file, long offset, long length, int flags) {
        File f = new File(file);
        // Only checks that the file can be read; real BASS also parses the audio and rejects
        // formats it cannot decode.
        if (!f.isFile() || !f.canRead()) return fail(BASS_ERROR_FILEOPEN, 0);
        Stream s = new Stream(false, flags);
        s.size = Math.max(1, length > 0 ? length : f.length() - offset);
        streams.put(s.handle, s);
        return ok(s.handle);
    }

    /** No music module formats are decoded here. */
    public static int BASS_MusicLoad(String file, long offset, int length, int flags, int freq) { return fail(BASS_ERROR_FILEFORM, 0); }

    /** BASS_MusicLoad makes no handles, so there is never a music to free. */
    public static boolean BASS_MusicFree(int handle) { return fail(BASS_ERROR_HANDLE, false); }

    public static boolean BASS_StreamFree(int handle) { return get(handle) != null && free(handle); }

    private static boolean free(int handle) {
        Stream s = streams.remove(handle);
        if (s == null) return false;
        Closeable c;
        synchronized (s) { s.freed = true; s.notifyAll(); c = s.conn; for (Integer fx : s.fx) fxParams.remove(fx); }
        if (c != null) try { c.close(); } catch (IOException ignored) { }
        return true;
    }

    public static int BASS_StreamCreateURL(String url, int offset, int flags, DOWNLOADPROC proc, Object user) {
        Conn c;
        try {
            c = open(url, offset, intConfig(BASS_CONFIG_NET_PLAYLIST) != 0);
        } catch (IOException | RuntimeException e) {
            return fail(BASS_ERROR_FILEOPEN, 0);
        }
        // Only this one status call is made; the real library also hands each downloaded block of
        // data to the DOWNLOADPROC.
        if ((flags & BASS_STREAM_STATUS) != 0 && proc != null) {
            StringBuilder b = new StringBuilder(c.status).append('\0');
            for (Map.Entry<String, String> e : c.headers.entrySet()) b.append(e.getKey()).append(": ").append(e.getValue()).append('\0');
            proc.DOWNLOADPROC(ByteBuffer.wrap(b.toString().getBytes(StandardCharsets.UTF_8)), 0, user);
        }
        final Stream s = new Stream(true, flags);
        s.conn = c.closer; s.connected = true;
        streams.put(s.handle, s);
        int metaint;
        try { metaint = Integer.parseInt(c.headers.getOrDefault("icy-metaint", "0").trim()); } catch (NumberFormatException e) { metaint = 0; }
        final int mi = metaint;
        Thread t = new Thread(() -> read(s, c.in, mi), "BASS stream " + s.handle);
        t.setDaemon(true); t.start();
        int prebuf = BUFFER_SIZE / 100 * Math.max(0, Math.min(100, intConfig(BASS_CONFIG_NET_PREBUF)));
        synchronized (s) {
            try { while (s.connected && !s.freed && s.buffered < prebuf) s.wait(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        return ok(s.handle);
    }

    private static Conn open(String url, int offset, boolean playlist) throws IOException {
        URL u = new URL(url);
        Proxy proxy = proxy();
        HttpURLConnection h = (HttpURLConnection) (proxy == null ? u.openConnection() : u.openConnection(proxy));
        h.setConnectTimeout(TIMEOUT_MS); h.setReadTimeout(TIMEOUT_MS);
        h.setRequestProperty("Icy-MetaData", "1");
        Object agent = config.get(BASS_CONFIG_NET_AGENT);
        if (agent != null) h.setRequestProperty("User-Agent", agent.toString());
        if (offset > 0) h.setRequestProperty("Range", "bytes=" + offset + "-");
        int code = h.getResponseCode();
        Conn c;
        if (code == -1 && "http".equals(u.getProtocol())) {
            h.disconnect(); // status line is not HTTP/1.x (e.g. "ICY 200 OK"): speak HTTP/1.0 on a plain socket
            c = openPlain(u, proxy, offset, agent);
        } else {
            if (code / 100 != 2) { h.disconnect(); throw new IOException("HTTP status " + code); }
            c = new Conn();
            c.status = h.getHeaderField(0);
            for (int i = 1; h.getHeaderFieldKey(i) != null; i++) c.headers.put(h.getHeaderFieldKey(i).toLowerCase(Locale.ROOT), h.getHeaderField(i));
            c.in = h.getInputStream();
            c.closer = h::disconnect;
        }
        String type = c.headers.getOrDefault("content-type", "").toLowerCase(Locale.ROOT), path = u.getPath().toLowerCase(Locale.ROOT);
        if (playlist && (type.contains("scpls") || type.contains("mpegurl") || path.endsWith(".pls") || path.endsWith(".m3u"))) {
            try (Closeable ignored = c.closer; BufferedReader r = new BufferedReader(new InputStreamReader(c.in, StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) {
                    line = line.trim();
                    if (line.regionMatches(true, 0, "file", 0, 4) && line.indexOf('=') > 0) line = line.substring(line.indexOf('=') + 1).trim();
                    if (line.startsWith("http")) return open(line, 0, false);
                }
            }
            throw new IOException("no stream URL in playlist");
        }
        return c;
    }

    private static Conn openPlain(URL u, Proxy proxy, int offset, Object agent) throws IOException {
        int port = u.getPort() < 0 ? u.getDefaultPort() : u.getPort();
        Socket sock = new Socket();
        sock.connect(proxy != null ? proxy.address() : new InetSocketAddress(u.getHost(), port), TIMEOUT_MS);
        sock.setSoTimeout(TIMEOUT_MS);
        String target = proxy != null ? u.toString() : u.getFile().isEmpty() ? "/" : u.getFile();
        String req = "GET " + target + " HTTP/1.0\r\nHost: " + u.getHost() + (u.getPort() < 0 ? "" : ":" + port)
                + "\r\nIcy-MetaData: 1\r\n" + (agent != null ? "User-Agent: " + agent + "\r\n" : "")
                + (offset > 0 ? "Range: bytes=" + offset + "-\r\n" : "") + "Connection: close\r\n\r\n";
        Conn c = new Conn();
        c.closer = sock;
        try {
            sock.getOutputStream().write(req.getBytes(StandardCharsets.ISO_8859_1));
            c.in = new BufferedInputStream(sock.getInputStream());
            c.status = line(c.in);
            String[] parts = c.status.split(" ");
            if (parts.length < 2 || !parts[1].startsWith("2")) throw new IOException("bad status " + c.status);
            for (String l; !(l = line(c.in)).isEmpty(); ) {
                int colon = l.indexOf(':');
                if (colon > 0) c.headers.put(l.substring(0, colon).trim().toLowerCase(Locale.ROOT), l.substring(colon + 1).trim());
            }
            return c;
        } catch (IOException e) {
            sock.close();
            throw e;
        }
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int ch; (ch = in.read()) != '\n'; ) {
            if (ch < 0) throw new EOFException();
            if (ch != '\r') b.append((char) ch);
        }
        return b.toString();
    }

    /** The proxy config: "host:port" for an HTTP proxy; null or "" for a direct connection. */
    private static Proxy proxy() {
        Object v = config.get(BASS_CONFIG_NET_PROXY);
        String p = v == null ? "" : v.toString().trim();
        if (p.isEmpty()) return null;
        int colon = p.lastIndexOf(':');
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(colon < 0 ? p : p.substring(0, colon), colon < 0 ? 80 : Integer.parseInt(p.substring(colon + 1))));
    }

    /** Reader thread: audio bytes go to the buffer, and every metaint bytes one ICY metadata block is split out; META fires when its text changes. */
    private static void read(Stream s, InputStream in, int metaint) {
        DataInputStream din = new DataInputStream(in);
        byte[] buf = new byte[4096];
        int left = metaint;
        try {
            while (true) {
                int n = din.read(buf, 0, metaint > 0 ? Math.min(buf.length, left) : buf.length);
                if (n < 0 || !audio(s, n)) break;
                if (metaint > 0 && (left -= n) == 0) {
                    left = metaint;
                    byte[] m = new byte[din.readUnsignedByte() * 16];
                    din.readFully(m);
                    String text = decode(m);
                    boolean changed;
                    synchronized (s) { changed = !text.isEmpty() && !text.equals(s.meta); if (changed) s.meta = text; }
                    if (changed) fire(s, BASS_SYNC_META);
                }
            }
        } catch (IOException | InterruptedException e) {
            // read error, or the stream was freed: the download has ended either way
        }
        ended(s);
    }

    /** Accounts n audio bytes. Before play the buffer fills up and then waits; while playing the bytes are consumed. */
    private static boolean audio(Stream s, int n) throws InterruptedException {
        synchronized (s) {
            while (!s.playing && !s.freed && s.buffered >= BUFFER_SIZE) s.wait();
            if (s.freed) return false;
            if (!s.playing) s.buffered = Math.min(BUFFER_SIZE, s.buffered + n);
            s.notifyAll();
            return true;
        }
    }

    private static String decode(byte[] b) {
        int n = 0;
        while (n < b.length && b[n] != 0) n++;
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(b, 0, n)).toString();
        } catch (CharacterCodingException e) {
            return new String(b, 0, n, StandardCharsets.ISO_8859_1);
        }
    }

    /** The download is over. END fires once the stream is playing (buffered data counts as played at once). */
    private static void ended(Stream s) {
        synchronized (s) {
            s.connected = false; s.notifyAll();
            if (!s.playing || s.endFired || s.freed) return;
            s.endFired = true;
        }
        fire(s, BASS_SYNC_END);
        if ((s.flags & BASS_STREAM_AUTOFREE) != 0) free(s.handle);
    }

    private static void fire(Stream s, int type) {
        List<Sync> list;
        synchronized (s) { if (s.freed) return; list = new ArrayList<>(s.syncs); }
        for (Sync y : list) if (y.type == type) y.proc.SYNCPROC(y.handle, s.handle, 0, y.user);
    }

    /** BUFFER: bytes buffered; END: the buffer's size (file streams: the file's); CONNECTED: 1 while downloading. -1 on error. */
    public static long BASS_StreamGetFilePosition(int handle, int mode) {
        Stream s = get(handle);
        if (s == null) return -1;
        synchronized (s) {
            switch (mode) {
                case BASS_FILEPOS_BUFFER: return s.net ? s.buffered : s.size;
                case BASS_FILEPOS_END: return s.net ? BUFFER_SIZE : s.size;
                case BASS_FILEPOS_CONNECTED: return s.connected ? 1 : 0;
                default: return fail(BASS_ERROR_ILLPARAM, -1L);
            }
        }
    }

    public static int BASS_ChannelSetSync(int handle, int type, long param, SYNCPROC proc, Object user) {
        Stream s = get(handle);
        if (s == null) return 0;
        if (proc == null) return fail(BASS_ERROR_ILLPARAM, 0);
        Sync y = new Sync(type, proc, user);
        synchronized (s) { s.syncs.add(y); }
        return y.handle;
    }

    /**
     * restart is ignored and playing empties the buffer at once; real BASS plays buffered audio
     * out over time and can restart from the beginning.
     */
    public static boolean BASS_ChannelPlay(int handle, boolean restart) {
        final Stream s = get(handle);
        if (s == null) return false;
        boolean over;
        synchronized (s) { s.playing = true; s.buffered = 0; over = s.net && !s.connected; s.notifyAll(); }
        if (over) new Thread(() -> ended(s), "BASS end " + handle).start();
        return true;
    }

    public static boolean BASS_ChannelPause(int handle) {
        Stream s = get(handle);
        if (s == null) return false;
        synchronized (s) { s.playing = false; }
        return true;
    }

    public static boolean BASS_ChannelGetInfo(int handle, BASS_CHANNELINFO info) {
        Stream s = get(handle);
        if (s == null) return false;
        // Fixed values of 44100 Hz and 2 channels, whereas real BASS reports the stream's actual
        // sample rate and channel count.
        info.freq = 44100; info.chans = 2; info.flags = s.flags;
        return true;
    }

    /** BASS_TAG_META: the last ICY metadata text, e.g. "StreamTitle='A - B';". Other tags are not available. */
    public static Object BASS_ChannelGetTags(int handle, int tags) {
        Stream s = get(handle);
        if (s == null) return null;
        synchronized (s) { if (tags == BASS_TAG_META && s.meta != null) return s.meta; }
        return fail(BASS_ERROR_NOTAVAIL, null);
    }

    public static int BASS_ChannelSetFX(int handle, int type, int priority) {
        Stream s = get(handle);
        if (s == null) return 0;
        if (type != BASS_FX_DX8_PARAMEQ) return fail(BASS_ERROR_ILLPARAM, 0);
        int fx = nextHandle.incrementAndGet();
        // The equalizer only stores its parameters here; real BASS applies the effect to the
        // channel's sound.
        fxParams.put(fx, new BASS_DX8_PARAMEQ());
        synchronized (s) { s.fx.add(fx); }
        return fx;
    }

    public static boolean BASS_FXSetParameters(int handle, Object params) { return fxCopy(handle, params, true); }

    public static boolean BASS_FXGetParameters(int handle, Object params) { return fxCopy(handle, params, false); }

    private static boolean fxCopy(int handle, Object params, boolean set) {
        BASS_DX8_PARAMEQ stored = fxParams.get(handle);
        if (stored == null) return fail(BASS_ERROR_HANDLE, false);
        if (!(params instanceof BASS_DX8_PARAMEQ)) return fail(BASS_ERROR_ILLPARAM, false);
        BASS_DX8_PARAMEQ p = (BASS_DX8_PARAMEQ) params, from = set ? p : stored, to = set ? stored : p;
        synchronized (stored) { to.fCenter = from.fCenter; to.fBandwidth = from.fBandwidth; to.fGain = from.fGain; }
        return ok(true);
    }
}
