/*
 * Tests the tasks that fetch stream status and read track tags, and the status page parser.
 * Downloader runs against the local host's live stream, a closed port and a server that sends an
 * ordinary page. MetadataLoadTask reads an asset, and LocalTrackInfoTask reads files and an http
 * url. Listener recorders keep each callback in order, and finish waits for a task and then runs
 * the main looper, so callbacks are in place before the asserts. Tests that use localhost:8765
 * start PodcastHost before that use and stop it in a finally block.
 */
package com.mivorio.dev331365.app1001184;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /** Records what a Downloader tells its listener, in order. */
    static final class Calls implements Downloader.DownloadListener {
        /**
         * An error adds two entries, url then code, and a completion adds one, so the list shows
         * both the kind and order of calls.
         */
        final List<Object> calls = new ArrayList<>();

        @Override
        public void onDownloadComplete(DownloadResult result) {
            calls.add(result);
        }

        @Override
        public void onDownloadError(String url, int code) {
            calls.add(url);
            calls.add(code);
        }
    }

    /**
     * get waits up to 30 seconds for the background work; the idle then runs the main-thread
     * delivery to the listener, which would otherwise not have happened yet.
     */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        task.get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records the tags a task hands on. */
    static final class Tags implements TrackInfoCallback {
        final List<TrackInfo> infos = new ArrayList<>();

        @Override
        public void onTrackInfo(TrackInfo info) {
            infos.add(info);
        }
    }

    @Test
    public void downloaderReportsTheLiveStreamsStatusPage() throws Exception {
        PodcastHost.start();
        // This connection is opened and read before the downloader runs, so the status page counts
        // one current and one unique listener.
        HttpURLConnection listener = (HttpURLConnection) new URL("http://localhost:8765/live").openConnection();
        try {
            listener.getInputStream().read(new byte[1024]);
            Calls calls = new Calls();
            Downloader downloader = new Downloader(calls);
            downloader.execute("http://localhost:8765/live");
            finish(downloader);
            assertEquals(1, calls.calls.size());
            DownloadResult result = (DownloadResult) calls.calls.get(0);
            assertEquals(1, result.streamStatus);
            assertEquals(1, result.currentListeners);
            assertEquals(1, result.uniqueListeners);
            assertTrue(result.peakListeners >= 1);
            assertEquals(32, result.maxListeners);
            // The bitrate is checked against the icy-br header the server sent this connection
            // rather than a fixed number.
            assertEquals(listener.getHeaderField("icy-br"), String.valueOf(result.bitrate));
            assertEquals("Mivorio - Tone A4", result.getSongTitle());
        } finally {
            listener.disconnect();
            PodcastHost.stop();
        }
    }

    @Test
    public void assetAndFileTasksReadTheTonesTags() throws Exception {
        Tags tags = new Tags();
        MetadataLoadTask assetTask = new MetadataLoadTask(tags);
        assetTask.execute(RuntimeEnvironment.getApplication().getAssets().openFd("audio/tone_a4.ogg"));
        finish(assetTask);

        // Read relative to the working directory, so the test expects to run from the project
        // root.
        byte[] tone = Files.readAllBytes(new File("src/main/assets/audio/tone_c5.ogg").toPath());
        File tagged = File.createTempFile("tagged", ".ogg");
        File untagged = File.createTempFile("untagged", ".ogg");
        Files.write(tagged.toPath(), tone);
        try (OutputStream out = new FileOutputStream(untagged)) {
            // The untagged copy drops the file's last 128 bytes, and the test expects no tags from
            // it.
            out.write(tone, 0, tone.length - 128);
        }
        PodcastHost.start();
        try {
            // Each url gets a new task, since an AsyncTask can be executed only once.
            for (String url : new String[]{tagged.getPath(), "http://localhost:8765/audio/tone_b4.ogg", untagged.getPath()}) {
                LocalTrackInfoTask fileTask = new LocalTrackInfoTask(tags);
                fileTask.execute(url);
                finish(fileTask);
            }
        } finally {
            PodcastHost.stop();
            tagged.delete();
            untagged.delete();
        }

        // Four callbacks: the asset, then the three urls; the truncated file still calls back,
        // with null.
        assertEquals(4, tags.infos.size());
        for (TrackInfo info : tags.infos.subList(0, 3)) {
            assertEquals("Mivorio", info.artist);
            assertEquals("Test Tones", info.album);
            assertEquals("2026", info.year);
            assertEquals("Other", info.genre);
        }
        assertNull(tags.infos.get(3));
    }

    @Test
    public void statusPageRules() {
        // The asserts show the field order: current, status, peak, max, unique, bitrate, then the
        // title as the rest of the line.
        DownloadResult result = Downloader.parseStatusPage(
                "<html><body>3,1,5,32,2,128,Rock &amp; Roll, Part 1</body></html>");
        assertEquals(3, result.currentListeners);
        assertEquals(1, result.streamStatus);
        assertEquals(5, result.peakListeners);
        assertEquals(32, result.maxListeners);
        assertEquals(2, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        // entities are decoded, and the title keeps its commas
        assertEquals("Rock & Roll, Part 1", result.getSongTitle());
        // Uppercase tags are accepted, and an empty last field gives an empty title, not null.
        assertEquals("", Downloader.parseStatusPage("<HTML><BODY>0,0,0,32,0,0,</BODY></HTML>").getSongTitle());
        // a page that is not a status page
        assertNull(Downloader.parseStatusPage("<html><body>Not found</body></html>"));
        // A non-numeric count rejects the page, as do six fields with no title.
        assertNull(Downloader.parseStatusPage("<html><body>1,1,many,32,1,128,Song</body></html>"));
        assertNull(Downloader.parseStatusPage("<html><body>1,1,2,32,1,128</body></html>"));
    }

    @Test
    public void unreachableOrWrongServerGivesErrorCodeThenEmptyResult() throws Exception {
        // Binding and then closing a socket yields a port with nothing listening.
        ServerSocket closed = new ServerSocket(0);
        int closedPort = closed.getLocalPort();
        closed.close();
        String url = "http://localhost:" + closedPort + "/stream";
        Calls calls = new Calls();
        Downloader downloader = new Downloader(calls);
        downloader.execute(url);
        finish(downloader);
        // Failure gives url and code -1, then completion with the empty result.
        assertEquals(3, calls.calls.size());
        assertEquals(url, calls.calls.get(0));
        assertEquals(-1, calls.calls.get(1));
        assertSame(DownloadResult.empty(), calls.calls.get(2));

        // This server answers one request with an HTML page that is not a status page.
        final ServerSocket server = new ServerSocket(0);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (Socket socket = server.accept()) {
                    OutputStream out = socket.getOutputStream();
                    out.write("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n<html><body>It works</body></html>".getBytes("US-ASCII"));
                } catch (Exception ignored) {
                }
            }
        }).start();
        url = "http://localhost:" + server.getLocalPort() + "/;stream.mp3";
        calls = new Calls();
        downloader = new Downloader(calls);
        downloader.execute(url);
        finish(downloader);
        // Closed only after finish, so the accept thread has already answered.
        server.close();
        assertEquals(url, calls.calls.get(0));
        assertEquals(-3, calls.calls.get(1));
        assertSame(DownloadResult.empty(), calls.calls.get(2));
    }
}
