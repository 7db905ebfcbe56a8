package com.mivorio.dev331365.app1001184;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, shuffle and repeat modes and a header (id,
 * title, ...). PlaylistLoader saves and loads it as JSON in the app's files; PlaylistExpander
 * builds it from a page's resource arrays, fetching the episodes of its podcast feeds.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Who made the playlist: AUTOMATIC for one built from a page's arrays. */
    public enum PlaylistSource { AUTOMATIC }

    /** Why the current track moves on: the user asked (MANUAL) or the track ended (AUTOMATIC). */
    public enum TrackAdvance { MANUAL, AUTOMATIC }

    /** Asset folder of the bundled (ASSET) tracks. */
    static final String ASSET_FOLDER = "audio";

    private static Random random;

    public String id;
    public String title;
    public String description;
    public String author;
    public String imageUrl;
    public String link;
    public String album;
    public String genre;
    public String subtitle;
    /** Class name of the page that shows the playlist. */
    public String playlistId;
    /** Asset folder of the ASSET tracks. */
    public String folder;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The player's state while it plays this playlist, as the pages store it. */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    private int currentIndex = -1;

    /**
     * Prepares the random order that shuffle uses.
     */
    static synchronized void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * @return true when an entry of the arrays is a podcast feed, whose episodes must be fetched
     */
    public static boolean isExpandable(Context context, int typesId, int filesId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesId);
        int count = Math.min(types.length, resources.getStringArray(filesId).length);
        for (int i = 0; i < count; i++) {
            if (AudioItem.TrackType.valueOf(types[i]) == AudioItem.TrackType.PODCAST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * @return the track at index, null for an invalid index
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /**
     * @return the current track's index, -1 for none
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Makes index the current track; an invalid index leaves no current track.
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrent(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (url != null && url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track. At the end of the list a MANUAL advance and ALL_TRACKS start again
     * at the first track, and an AUTOMATIC advance with repeat OFF leaves no current track. An
     * AUTOMATIC advance with ONE_TRACK keeps the current track.
     */
    public void moveNext(TrackAdvance advance) {
        boolean automatic = advance == TrackAdvance.AUTOMATIC;
        if (automatic && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return;
        }
        int next = currentIndex + 1;
        if (next >= items.size()) {
            next = (automatic && repeatMode == RepeatMode.OFF) ? -1 : 0;
        }
        setCurrentIndex(next);
    }

    /**
     * Moves to the previous track; from the first track (or none) to the last one.
     */
    public void previous() {
        setCurrentIndex(currentIndex > 0 ? currentIndex - 1 : items.size() - 1);
    }

    /**
     * Puts the tracks in a random order; the current track stays the current one.
     */
    public void shuffle() {
        ensureInitialized();
        AudioItem current = getCurrentItem();
        Collections.shuffle(items, random);
        currentIndex = items.indexOf(current);
    }

    /**
     * @return true when other has the same id
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * @return true when other holds the same tracks in the same order
     */
    public boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.isSameTrack(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return true when other is this very list, so its current track needs no carrying over
     */
    public boolean matches(Object other) {
        return other == this;
    }

    /**
     * Saves a playlist to, or loads it from, a JSON file in the app's files. The file holds the
     * time it was saved, which open reads into timestamp.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to stop the loader. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.LOADING || state == LoaderState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Reads the file and its timestamp.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void open(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoaderState.LOADING;
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    text.write(buffer, 0, n);
                }
                json = new JSONObject(text.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } finally {
                in.close();
            }
        }

        /**
         * @return the playlist of the opened file, null when cancelled or not opened
         */
        public Playlist read(Context context) throws IOException {
            if (json == null || isCancelled()) {
                return null;
            }
            try {
                Playlist result = new Playlist();
                result.id = json.optString("id", null);
                result.title = json.optString("title", null);
                result.description = json.optString("description", null);
                result.author = json.optString("author", null);
                result.imageUrl = json.optString("imageUrl", null);
                result.link = json.optString("link", null);
                result.album = json.optString("album", null);
                result.genre = json.optString("genre", null);
                result.subtitle = json.optString("subtitle", null);
                result.playlistId = json.optString("playlistId", null);
                result.folder = json.optString("folder", null);
                result.source = PlaylistSource.valueOf(json.getString("source"));
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("url", null),
                            track.optString("title", null), track.optString("description", null),
                            AudioItem.TrackType.valueOf(track.getString("trackType")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    result.items.add(item);
                }
                state = LoaderState.DONE;
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        /**
         * Writes the playlist with the current time to filename in the app's files.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.SAVING;
            try {
                JSONObject out = new JSONObject();
                timestamp = System.currentTimeMillis();
                out.put("timestamp", timestamp);
                out.put("id", playlist.id);
                out.put("title", playlist.title);
                out.put("description", playlist.description);
                out.put("author", playlist.author);
                out.put("imageUrl", playlist.imageUrl);
                out.put("link", playlist.link);
                out.put("album", playlist.album);
                out.put("genre", playlist.genre);
                out.put("subtitle", playlist.subtitle);
                out.put("playlistId", playlist.playlistId);
                out.put("folder", playlist.folder);
                out.put("source", playlist.source.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year)
                            .put("trackType", item.trackType.name()));
                }
                out.put("tracks", tracks);
                OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    stream.write(out.toString().getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }
    }

    /**
     * Builds a playlist from a page's four resource arrays: each entry becomes one track, except a
     * PODCAST entry, whose feed is fetched over HTTP and whose episodes (each RSS item's enclosure,
     * with the item's title and description) take its place. cancel() stops it between fetches.
     */
    public static class PlaylistExpander {

        public String id;
        public String title;
        public String description;
        public String author;
        public String imageUrl;
        public String link;
        public String album;
        public String genre;
        public String subtitle;
        /** Class name of the page that shows the playlist. */
        public String playlistId;
        public String folder = ASSET_FOLDER;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean failed;
        private volatile boolean cancelled;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public boolean isPending() {
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return started && !finished;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }

        /**
         * Adds the tracks of the page's arrays at once (for arrays that hold no podcast feed).
         */
        public PlaylistExpander fromResources(Context context, int filesId, int titlesId,
                                              int descriptionsId, int typesId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
                    resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
        }

        /**
         * Adds a track for each entry, fetching the episodes of each podcast feed. A feed that
         * cannot be fetched or read makes build() return null.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] types) {
            started = true;
            for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
                if (type != AudioItem.TrackType.PODCAST) {
                    tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    continue;
                }
                try {
                    addEpisodes(files[i]);
                } catch (IOException | XmlPullParserException e) {
                    e.printStackTrace();
                    failed = true;
                }
            }
            finished = true;
            return this;
        }

        private void addEpisodes(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(connection.getInputStream(), null);
                AudioItem episode = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                     event = parser.next()) {
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(name)) {
                        episode = new AudioItem(null, null, null, AudioItem.TrackType.REMOTE);
                    } else if (event == XmlPullParser.START_TAG && episode != null) {
                        if ("title".equals(name)) {
                            episode.title = parser.nextText();
                        } else if ("description".equals(name)) {
                            episode.description = parser.nextText();
                        } else if ("enclosure".equals(name)) {
                            episode.url = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                        if (episode != null && episode.url != null) {
                            tracks.add(episode);
                        }
                        episode = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * @return the playlist, null when a feed failed or the expander was cancelled
         */
        public Playlist build() {
            if (failed || cancelled) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.album = album;
            playlist.genre = genre;
            playlist.subtitle = subtitle;
            playlist.playlistId = playlistId;
            playlist.folder = folder;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(tracks);
            return playlist;
        }
    }
}
