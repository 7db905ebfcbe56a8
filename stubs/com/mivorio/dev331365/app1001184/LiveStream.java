package com.mivorio.dev331365.app1001184;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a Shoutcast v1 radio server, served by the stand-in podcast host (PodcastHost):
 * "/live" plays the Ogg Vorbis file it holds over and over without end (ICY headers, at the
 * file's own pace), and "/7.html" is its status page,
 * {@code <html><body>CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>},
 * computed from what it is doing: the listeners are its open stream connections (unique: their
 * distinct addresses), the status is 1 while it has its file, the bitrate (kbit/s) and the song
 * title ("artist - title" of the ID3v1 tag) come from the file.
 */
final class LiveStream {
    static final int MAX_LISTENERS = 32;

    private final byte[] audio;
    private final long periodMillis;
    private final int bitrate;
    private final String songTitle;
    /** Open stream connections per client address. */
    private final Map<String, Integer> listeners = new HashMap<>();
    private int listenerCount;
    private int peakListeners;

    LiveStream(File file) {
        byte[] bytes = new byte[0];
        try {
            bytes = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            e.printStackTrace();
        }
        boolean tagged = bytes.length >= 128 && new String(bytes, bytes.length - 128, 3, latin1()).equals("TAG");
        audio = tagged ? java.util.Arrays.copyOf(bytes, bytes.length - 128) : bytes;
        songTitle = tagged ? tagTitle(bytes) : file.getName();
        // Vorbis identification header in the first page: sample rate at 12 past its 0x01 "vorbis".
        int header = indexOf(audio, "\u0001vorbis", 0);
        long rate = header < 0 ? 0 : littleEndian(audio, header + 12, 4);
        // The granule position (samples so far) of the last page gives the duration.
        int lastPage = -1;
        for (int i = indexOf(audio, "OggS", 0); i >= 0; i = indexOf(audio, "OggS", i + 4)) lastPage = i;
        long samples = lastPage < 0 ? 0 : littleEndian(audio, lastPage + 6, 8);
        periodMillis = rate > 0 && samples > 0 ? samples * 1000 / rate : 1000;
        bitrate = (int) Math.round(audio.length * 8.0 / periodMillis);
    }

    /** The endless stream. */
    HttpHandler stream() {
        return new HttpHandler() {
            @Override
            public void handle(final HttpExchange exchange) throws IOException {
                final String address = exchange.getRemoteAddress().getAddress().getHostAddress();
                synchronized (LiveStream.this) {
                    if (audio.length == 0 || listenerCount >= MAX_LISTENERS) {
                        exchange.sendResponseHeaders(503, -1);
                        exchange.close();
                        return;
                    }
                    Integer open = listeners.get(address);
                    listeners.put(address, open == null ? 1 : open + 1);
                    listenerCount++;
                    peakListeners = Math.max(peakListeners, listenerCount);
                }
                exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
                exchange.getResponseHeaders().set("icy-name", "Stand-in live stream");
                exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
                exchange.sendResponseHeaders(200, 0);
                // The stream outlives handle(), which must return for the server to go on.
                Thread player = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        OutputStream body = exchange.getResponseBody();
                        try {
                            while (true) {
                                body.write(audio);
                                body.flush();
                                Thread.sleep(periodMillis);
                            }
                        } catch (IOException | InterruptedException e) {
                            // the listener went away
                        } finally {
                            synchronized (LiveStream.this) {
                                int open = listeners.get(address) - 1;
                                if (open == 0) listeners.remove(address); else listeners.put(address, open);
                                listenerCount--;
                            }
                            exchange.close();
                        }
                    }
                }, "LiveStream listener");
                player.setDaemon(true);
                player.start();
            }
        };
    }

    /** The status page. */
    HttpHandler statusPage() {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String page;
                synchronized (LiveStream.this) {
                    page = "<html><body>" + listenerCount + "," + (audio.length > 0 ? 1 : 0) + ","
                            + peakListeners + "," + MAX_LISTENERS + "," + listeners.size() + "," + bitrate + ","
                            + songTitle.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                            + "</body></html>";
                }
                byte[] body = page.getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        };
    }

    private static String tagTitle(byte[] bytes) {
        int tag = bytes.length - 128;
        String title = tagText(bytes, tag + 3);
        String artist = tagText(bytes, tag + 33);
        return artist.isEmpty() ? title : artist + " - " + title;
    }

    private static String tagText(byte[] bytes, int start) {
        int end = start;
        while (end < start + 30 && bytes[end] != 0) end++;
        return new String(bytes, start, end - start, latin1()).trim();
    }

    private static int indexOf(byte[] bytes, String text, int from) {
        byte[] wanted = text.getBytes(latin1());
        search:
        for (int i = from; i <= bytes.length - wanted.length; i++) {
            for (int j = 0; j < wanted.length; j++) {
                if (bytes[i + j] != wanted[j]) continue search;
            }
            return i;
        }
        return -1;
    }

    private static long littleEndian(byte[] bytes, int start, int size) {
        long value = 0;
        for (int i = size - 1; i >= 0; i--) value = (value << 8) | (bytes[start + i] & 0xff);
        return value;
    }

    private static Charset latin1() {
        return Charset.forName("ISO-8859-1");
    }
}
