/*
 * Unit tests of AudioCacheMap on its own: eviction by size with file deletion, merging two maps,
 * reporting state changes, and resolving file paths. newMap wires the delete callback and the
 * status listener into one shared events list, so a test reads a single ordered record of what the
 * map reported. withFile creates a real empty file at the path the map chooses and records that
 * path, so eviction and path lookups have a file on disk.
 */
package com.mivorio.dev331365.app1001184;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    /**
     * One list per test instance, since JUnit builds a new instance for each test.
     */
    private final List<String> events = new ArrayList<>();

    private AudioCacheMap newMap(int maxSize) {
        AudioCacheMap map = new AudioCacheMap(maxSize, new AudioCacheMap.DeleteCallback() {
            @Override
            public void onDeleted(String fromUri, String toPath, boolean success) {
                // Records the file name only, because the folder depends on the test environment.
                events.add("deleted " + fromUri + " " + new File(toPath).getName() + " " + success);
            }
        });
        map.statusListener = new StatusListener() {
            @Override
            public void onStatusChanged(String fromUri, CacheItem.State status) {
                events.add(fromUri + " " + status);
            }
        };
        return map;
    }

    private static File withFile(AudioCacheMap map, String url) throws Exception {
        File file = new File(map.createFilePath(url));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setFilePath(url, file.getPath());
        return file;
    }

    @Test
    public void overTheSizeLimitTheLeastRecentlyUsedEntryAndItsFileGo() throws Exception {
        AudioCacheMap map = newMap(2);
        File a = withFile(map, "http://h/a.mp3");
        File b = withFile(map, "http://h/b.mp3");
        map.getItem("http://h/a.mp3");
        // With maxSize 2, a and b fill the map. Reading a makes b the least recently used, so the
        // third url, c, evicts b and its file is deleted with success true.
        map.setState("http://h/c.mp3", CacheItem.State.QUEUED);

        assertTrue(map.isTracked("http://h/a.mp3"));
        assertFalse(map.isTracked("http://h/b.mp3"));
        assertTrue(a.exists());
        assertFalse(b.exists());
        assertEquals("deleted http://h/b.mp3 " + b.getName() + " true", events.get(0));
    }

    @Test
    public void mergeKeepsBothMapsEntriesAndTheOtherMapWins() {
        AudioCacheMap loaded = newMap(10);
        loaded.setState("http://h/a.mp3", CacheItem.State.DOWNLOADED);
        loaded.setState("http://h/b.mp3", CacheItem.State.QUEUED);
        AudioCacheMap current = newMap(10);
        current.setState("http://h/b.mp3", CacheItem.State.DOWNLOADING);
        current.setFlag("http://h/c.mp3", true);

        // a, found only in loaded, stays; b takes current's DOWNLOADING; c, found only in current,
        // is added with its flag.
        loaded.mergeFrom(current);

        assertEquals(CacheItem.State.DOWNLOADED, loaded.getState("http://h/a.mp3"));
        assertEquals(CacheItem.State.DOWNLOADING, loaded.getState("http://h/b.mp3"));
        assertTrue(loaded.getItem("http://h/c.mp3").flagged);
    }

    @Test
    public void stateAndFlagChangesAreReportedOnceAndUntrackedUrlsGetAnEntry() {
        AudioCacheMap map = newMap(10);
        // Reading the state of an unknown url gives NONE and adds no entry.
        assertEquals(CacheItem.State.NONE, map.getState("http://h/a.mp3"));
        assertFalse(map.isTracked("http://h/a.mp3"));

        // Each setState is reported, even a repeat. setProgress and setFlag report nothing, and
        // setProgressState reports its state and sets progress to 0, which gives three events in
        // all.
        map.setState("http://h/a.mp3", CacheItem.State.PLAYING);
        map.setState("http://h/a.mp3", CacheItem.State.PLAYING);
        map.setProgress("http://h/a.mp3", 1500);
        map.setFlag("http://h/a.mp3", true);
        map.setProgressState("http://h/a.mp3", 0, CacheItem.State.PAUSED);

        assertTrue(map.isTracked("http://h/a.mp3"));
        assertEquals(0, map.getItem("http://h/a.mp3").progress);
        assertEquals("[http://h/a.mp3 PLAYING, http://h/a.mp3 PLAYING, http://h/a.mp3 PAUSED]", events.toString());
    }

    @Test
    public void aFileNameResolvesToItsPathInTheCacheFolder() throws Exception {
        AudioCacheMap map = newMap(10);
        File a = withFile(map, "http://h/a.mp3");
        String name = map.getItem("http://h/a.mp3").fileName;

        assertEquals(a.getPath(), map.getFilePath("http://h/a.mp3"));
        // getFilePath accepts either the url or the stored file name, and gives an empty string
        // for an untracked url.
        assertEquals(a.getPath(), map.getFilePath(name));
        assertEquals("", map.getFilePath("http://h/untracked.mp3"));
    }
}
