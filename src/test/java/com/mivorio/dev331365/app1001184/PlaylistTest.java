/*
 * Checks the playlist rules on a fresh three-track playlist per test, so no state carries between
 * tests. The first two tests cover index bounds and how moveNext and previous step under each
 * repeat mode and advance kind. Further tests check that shuffle reorders the tracks but keeps
 * every one and the current track, which resource arrays count as expandable, and that an
 * AudioItem comes back whole from a Parcel. Robolectric supplies the Context, resources and
 * Parcel.
 */
package com.mivorio.dev331365.app1001184;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules of the playlist model that the pages and the player rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Entry i of each of the four parallel arrays describes track i, giving urls a/b/c.ogg titled
     * A/B/C, all of type ASSET.
     */
    private static Playlist threeTones() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Tones");
        return expander.addTracks(new String[]{"a.ogg", "b.ogg", "c.ogg"}, new String[]{"A", "B", "C"},
                new String[]{"", "", ""}, new String[]{"ASSET", "ASSET", "ASSET"}).build();
    }

    @Test
    public void indexesOutOfRangeGiveNoTrack() {
        Playlist playlist = threeTones();
        assertNull(playlist.getItem(3));
        assertNull(playlist.getItem(-1));
        // An index past the end is not kept: the playlist reports -1 and has no current track.
        playlist.setCurrentIndex(3);
        assertEquals(-1, playlist.getCurrentIndex());
        assertNull(playlist.getCurrentItem());
    }

    @Test
    public void advancingFollowsTheRepeatMode() {
        Playlist playlist = threeTones();
        playlist.setCurrentIndex(2);
        // Under the repeat mode a new playlist starts with, an automatic advance off the last
        // track ends playback at -1.
        playlist.moveNext(Playlist.TrackAdvance.AUTOMATIC);
        assertEquals(-1, playlist.getCurrentIndex());

        playlist.setCurrentIndex(2);
        // A manual next from the last track wraps to 0, and previous from 0 wraps back to 2.
        playlist.moveNext(Playlist.TrackAdvance.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK holds automatic advance on the same track, while a manual next still moves on,
        // here wrapping 2 to 0.
        playlist.moveNext(Playlist.TrackAdvance.AUTOMATIC);
        assertEquals(2, playlist.getCurrentIndex());
        playlist.moveNext(Playlist.TrackAdvance.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        playlist.moveNext(Playlist.TrackAdvance.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheTracksAndTheCurrentOne() {
        Playlist playlist = threeTones();
        Playlist copy = threeTones();
        playlist.setCurrentIndex(1);
        // A shuffle can happen to keep the order, so it is retried up to 20 times while the order
        // still matches.
        for (int i = 0; i < 20 && playlist.hasSameOrder(copy); i++) {
            playlist.shuffle();
        }
        assertFalse(playlist.hasSameOrder(copy));
        assertTrue(playlist.isSamePlaylist(copy));
        // The current track follows b.ogg through the shuffles, whatever index it lands on.
        assertEquals("b.ogg", playlist.getCurrentItem().url);
        for (int i = 0; i < 3; i++) {
            assertTrue(playlist.indexOf(copy.getUrl(i)) >= 0);
        }
    }

    @Test
    public void onlyArraysWithAFeedAreExpandable() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(Playlist.isExpandable(context, R.array.Audio558659_track_types,
                R.array.Audio558659_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio561065_track_types,
                R.array.Audio561065_track_files));
    }

    @Test
    public void trackSurvivesAParcel() {
        AudioItem item = threeTones().getItem(1);
        item.year = "2026";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Reading starts from the rewound position, not from where writing stopped.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(AudioItem.isSameTrack(item, copy));
        assertEquals("B", copy.title);
        assertEquals("2026", copy.year);
        assertTrue(copy.isAsset());
        assertFalse(copy.matches(AudioItem.empty()));
    }
}
