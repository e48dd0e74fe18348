/*
 * Accepts on one daemon thread and serves each connection on another. The threads share only the
 * listener counts, which are changed under this object's lock, and stop() closes the socket,
 * ending both loops.
 */
package com.PrilaTo.TheBestOf.NFRealMusic;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * STAND-IN for the outside servers the tracks name: a small HTTP server on 127.0.0.1.
 * <ul>
 * <li>GET /stream (or /stream/..., /;...): a live audio stream, WAV (8 kHz, 8 bit, mono) sent in real time, a tone that
 * changes its pitch every ten seconds.</li>
 * <li>GET /7.html: the SHOUTcast status page of that stream: current listeners, status, peak
 * listeners, max listeners, unique listeners, bitrate and song title, counted from the
 * connections served and the tone being sent.</li>
 * <li>GET /&lt;name&gt;.m3u or .pls: a playlist naming the live stream.</li>
 * <li>GET /&lt;name&gt;.wav (or .mp3, .ogg, .m4a): a downloadable WAV file of a few seconds of tone,
 * its pitch picked by the name.</li>
 * </ul>
 */
public class StubServer {
    /** The port the app's tracks name. */
    public static final int PORT = 8089;
    static final int SAMPLE_RATE = 8000;
    static final int MAX_LISTENERS = 8;
    static final int SONG_SECONDS = 10;
    private static final int[] TONES = {440, 523, 659, 784};

    private final ServerSocket socket;
    private final long startedAt = System.currentTimeMillis();
    private final Set<InetAddress> uniqueListeners = new HashSet<>();
    private int listeners;
    private int peakListeners;

    /**
     * Listens on 127.0.0.1 at the port (0 picks a free one) and serves until stop().
     */
    public StubServer(final int port) throws IOException {
        this.socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        final Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                StubServer.this.accept();
            }
        }, "StubServer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return this.socket.getLocalPort();
    }

    public void stop() throws IOException {
        this.socket.close();
    }

    /**
     * The title of the tone the stream is sending now.
     */
    String currentSong() {
        final long song = (System.currentTimeMillis() - this.startedAt) / 1000 / SONG_SECONDS;
        return "Tone " + TONES[(int) (song % TONES.length)] + " Hz";
    }

    private void accept() {
        while (!this.socket.isClosed()) {
            try {
                final Socket client = this.socket.accept();
                final Thread worker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        StubServer.this.serve(client);
                    }
                }, "StubServer-client");
                worker.setDaemon(true);
                worker.start();
            } catch (final IOException e) {
                return;
            }
        }
    }

    private void serve(final Socket client) {
        try {
            final BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
            final String request = in.readLine();
            String line;
            // Request headers are read and dropped, so an Icy-MetaData request gets no icy-metaint
            // or in-band titles, unlike a SHOUTcast server, which interleaves titles when asked.
            while ((line = in.readLine()) != null && line.length() > 0) {
                // Headers are not needed
            }
            final OutputStream out = client.getOutputStream();
            final String[] parts = request == null ? new String[0] : request.split(" ");
            final String path = parts.length > 1 ? parts[1].split("\\?")[0] : "";
            if (parts.length < 2 || !"GET".equals(parts[0])) {
                send(out, "405 Method Not Allowed", "text/plain", "GET only".getBytes(StandardCharsets.US_ASCII));
            } else if (path.equals("/7.html")) {
                send(out, "200 OK", "text/html", this.statusPage().getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith(".m3u")) {
                send(out, "200 OK", "audio/x-mpegurl", ("#EXTM3U\n" + this.streamUrl() + "\n").getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith(".pls")) {
                send(out, "200 OK", "audio/x-scpls", ("[playlist]\nFile1=" + this.streamUrl() + "\nNumberOfEntries=1\nVersion=2\n")
                        .getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/stream") || path.startsWith("/stream/") || path.startsWith("/;")) {
                this.stream(client, out);
            } else if (path.matches(".*\\.(wav|mp3|ogg|m4a)")) {
                send(out, "200 OK", "audio/wav", wavFile(TONES[Math.abs(path.hashCode()) % TONES.length], 3));
            } else {
                send(out, "404 Not Found", "text/plain", ("No " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (final IOException e) {
            // The client went away
        } finally {
            try {
                client.close();
            } catch (final IOException e) {
                // Already closed
            }
        }
    }

    private String streamUrl() {
        return "http://127.0.0.1:" + this.getPort() + "/stream";
    }

    private synchronized String statusPage() {
        final int bitrate = SAMPLE_RATE * 8 / 1000;
        // The stream status is fixed at 1, where a SHOUTcast server gives 0 while no source is
        // connected.
        return "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + this.listeners + ",1,"
                + this.peakListeners + "," + MAX_LISTENERS + "," + this.uniqueListeners.size() + "," + bitrate + ","
                + this.currentSong() + "</body></html>";
    }

    private void stream(final Socket client, final OutputStream out) throws IOException {
        synchronized (this) {
            if (this.listeners >= MAX_LISTENERS) {
                send(out, "503 Service Unavailable", "text/plain", "Server full".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            this.listeners++;
            this.peakListeners = Math.max(this.peakListeners, this.listeners);
            this.uniqueListeners.add(client.getInetAddress());
        }
        try {
            // The stream body is uncompressed 8-bit WAV, where a SHOUTcast stream sends compressed
            // audio such as MP3 or AAC.
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\nicy-br: " + SAMPLE_RATE * 8 / 1000
                    + "\r\nicy-name: Stand-in stream\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(wavHeader(-1));
            long sent = 0;
            final long begin = System.currentTimeMillis();
            while (!this.socket.isClosed()) {
                final String song = this.currentSong();
                final int tone = Integer.parseInt(song.replaceAll("\\D", ""));
                final byte[] chunk = new byte[SAMPLE_RATE / 10];
                tone(chunk, tone, sent);
                out.write(chunk);
                out.flush();
                sent += chunk.length;
                // Keeps to real time: sent samples never run ahead of the clock
                final long ahead = sent * 1000 / SAMPLE_RATE - (System.currentTimeMillis() - begin);
                if (ahead > 0) {
                    Thread.sleep(ahead);
                }
            }
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (this) {
                this.listeners--;
            }
        }
    }

    private static void send(final OutputStream out, final String status, final String type, final byte[] body) throws IOException {
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    /**
     * A WAV file of the tone for the given seconds.
     */
    static byte[] wavFile(final int frequency, final int seconds) {
        final byte[] samples = new byte[SAMPLE_RATE * seconds];
        tone(samples, frequency, 0);
        final byte[] header = wavHeader(samples.length);
        final byte[] file = new byte[header.length + samples.length];
        System.arraycopy(header, 0, file, 0, header.length);
        System.arraycopy(samples, 0, file, header.length, samples.length);
        return file;
    }

    /**
     * Unsigned 8-bit samples of a sine tone, starting at the given sample.
     */
    private static void tone(final byte[] samples, final int frequency, final long first) {
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (byte) (128 + 100 * Math.sin(2 * Math.PI * frequency * (first + i) / SAMPLE_RATE));
        }
    }

    /**
     * The 44-byte header of 8 kHz 8-bit mono PCM; a negative length marks an endless stream.
     */
    private static byte[] wavHeader(final int dataLength) {
        final int data = dataLength < 0 ? 0x7fffffd3 : dataLength;
        final byte[] h = new byte[44];
        put(h, 0, "RIFF");
        putInt(h, 4, data + 36);
        put(h, 8, "WAVEfmt ");
        putInt(h, 16, 16);
        h[20] = 1;
        h[22] = 1;
        putInt(h, 24, SAMPLE_RATE);
        putInt(h, 28, SAMPLE_RATE);
        h[32] = 1;
        h[34] = 8;
        put(h, 36, "data");
        putInt(h, 40, data);
        return h;
    }

    private static void put(final byte[] b, final int at, final String s) {
        System.arraycopy(s.getBytes(StandardCharsets.US_ASCII), 0, b, at, s.length());
    }

    private static void putInt(final byte[] b, final int at, final int v) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (v >> (8 * i));
        }
    }
}
