/*
 * The constructor binds an ephemeral port on loopback, and a daemon thread accepts connections for
 * as long as the server socket is open. Each connection is served on its own daemon thread, which
 * reads headers up to the blank line. It answers 503 when refuse is set; otherwise it answers 200
 * (adding icy-metaint when the client sent Icy-MetaData: 1) and writes blocks chunks, pausing
 * pause ms after each. The volatile fields let a test change the title or behaviour while clients
 * stream, and connections and refused count the requests. close ends the accept loop, because
 * accept then throws and daemon swallows the exception.
 */
package com.garrorel.animeradio;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A radio station for the tests: an HTTP server on 127.0.0.1 that streams the bytes 0..255 over
 * and over, with an ICY StreamTitle block every METAINT bytes when the client asks for metadata.
 */
class IcyStation implements Closeable {
    static final int METAINT = 2048;
    final ServerSocket server;
    final List<Socket> clients = new CopyOnWriteArrayList<>();
    final AtomicInteger connections = new AtomicInteger(), refused = new AtomicInteger();
    volatile String title = "Artist - Track";
    volatile boolean refuse;
    volatile int blocks = 500, pause = 40;

    IcyStation() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        daemon(() -> { while (true) serve(server.accept()); });
    }

    String url() { return "http://127.0.0.1:" + server.getLocalPort() + "/live"; }

    private void serve(Socket c) {
        connections.incrementAndGet();
        clients.add(c);
        daemon(() -> {
            BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), ISO_8859_1));
            boolean meta = false;
            for (String l; (l = r.readLine()) != null && !l.isEmpty(); ) meta |= l.equalsIgnoreCase("Icy-MetaData: 1");
            OutputStream out = c.getOutputStream();
            // refuse is read once per connection, so changing it affects only later clients.
            boolean no = refuse;
            if (no) refused.incrementAndGet();
            out.write((no ? "HTTP/1.0 503 Unavailable\r\n\r\n" : "HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\n"
                    + (meta ? "icy-metaint: " + METAINT + "\r\n\r\n" : "\r\n")).getBytes(ISO_8859_1));
            byte[] audio = new byte[METAINT];
            for (int i = 0; i < audio.length; i++) audio[i] = (byte) i;
            for (int n = 0; n < (no ? 0 : blocks); n++) {
                out.write(audio);
                if (meta) {
                    byte[] m = ("StreamTitle='" + title + "';").getBytes(UTF_8);
                    // The ICY length byte counts 16-byte units: "StreamTitle='Artist - Track';" is
                    // 29 bytes, so (29+15)/16 = 2, and copyOf pads the text with zeros to 32
                    // bytes.
                    out.write((m.length + 15) / 16);
                    out.write(Arrays.copyOf(m, (m.length + 15) / 16 * 16));
                }
                out.flush();
                Thread.sleep(pause);
            }
            c.close();
        });
    }

    interface Job { void run() throws Exception; }

    private static void daemon(Job job) {
        Thread t = new Thread(() -> { try { job.run(); } catch (Exception ignored) { } });
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Socket c : clients) c.close();
    }
}
