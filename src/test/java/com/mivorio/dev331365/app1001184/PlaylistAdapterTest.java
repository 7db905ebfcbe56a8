/*
 * Builds a three-track Playlist with the second track current and shows it through a
 * PlaylistAdapter using the platform two-line row layout. The RecyclerView is measured and laid
 * out at 480x1600 so all three rows exist as children. The test checks the row texts, the bold
 * title of the current track, the hidden row for an empty description, and that a click and a
 * context menu reach the listeners with the row's position.
 */
package com.mivorio.dev331365.app1001184;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void showsARowPerTrackAndCallsItsListeners() {
        Context context = RuntimeEnvironment.getApplication();
        // Track "Two" gets an empty description, which must hide its second line.
        Playlist playlist = new Playlist.PlaylistExpander("Test/playlist_0", "Test").addTracks(
                new String[]{"a.ogg", "b.ogg", "c.ogg"}, new String[]{"One", "Two", "Three"},
                new String[]{"first", "", "third"}, new String[]{"ASSET", "ASSET", "ASSET"}).build();
        // Index 1 is current, so row 1's title must be bold.
        playlist.setCurrentIndex(1);
        final List<String> calls = new ArrayList<>();
        PlaylistAdapter adapter = new PlaylistAdapter(context, new PlaylistAdapter.TrackClickListener() {
            @Override
            public void onTrackSelected(int position) {
                calls.add("selected " + position);
            }
        }, new PlaylistAdapter.TrackContextMenuListener() {
            @Override
            public void onCreateTrackContextMenu(ContextMenu menu, int position) {
                calls.add("menu " + position);
            }
        }, playlist, android.R.layout.simple_list_item_2);
        RecyclerView recycler = new RecyclerView(context);
        recycler.setLayoutManager(new LinearLayoutManager(context));
        recycler.setAdapter(adapter);
        // Exact measure specs of 480 by 1600 leave room for every row, so getChildAt(0..2) map to
        // adapter positions 0..2.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 1600);

        assertEquals(3, recycler.getChildCount());
        TextView title = (TextView) recycler.getChildAt(1).findViewById(android.R.id.text1);
        assertEquals("Two", title.getText().toString());
        assertEquals(Typeface.BOLD, title.getTypeface().getStyle());
        assertEquals("third", ((TextView) recycler.getChildAt(2).findViewById(android.R.id.text2)).getText().toString());
        assertEquals(View.GONE, recycler.getChildAt(1).findViewById(android.R.id.text2).getVisibility());

        // Clicking row 2 must report "selected 2". Building a context menu on row 0 must report
        // "menu 0", in that order.
        recycler.getChildAt(2).performClick();
        recycler.getChildAt(0).createContextMenu(new ContextMenuBuilder(context));
        assertEquals("[selected 2, menu 0]", calls.toString());
    }
}
