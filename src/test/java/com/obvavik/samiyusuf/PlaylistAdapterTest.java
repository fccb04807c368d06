package com.obvavik.samiyusuf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void rowsShowTheTracksMarkThePlayingOneAndReportTapsAndLongPresses() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Playlist playlist = new Playlist.PlaylistExpander("id", "name").expand(
                new String[] {"a.wav", "http://localhost:8765/tracks/track2.wav", "http://localhost:8765/live"},
                new String[] {"One", "Two", "Three"}, new String[] {"first", "second", "third"},
                new String[] {"asset", "remote", "stream"}).build();
        playlist.setCurrentIndex(1);
        playlist.playbackState = AudioService.PlaybackState.Playing;
        final List<String> calls = new ArrayList<>();
        PlaylistAdapter adapter = new PlaylistAdapter(activity, p -> calls.add("click " + p),
                (menu, p) -> calls.add("menu " + p), playlist, R.layout.audio_list_row_audio338448);
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(adapter);
        activity.setContentView(recycler);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, recycler.getChildCount());
        TextView first = (TextView) recycler.getChildAt(0).findViewById(R.id.row_title);
        TextView playing = (TextView) recycler.getChildAt(1).findViewById(R.id.row_title);
        assertEquals("One", first.getText().toString());
        assertEquals("first", ((TextView) recycler.getChildAt(0).findViewById(R.id.row_description)).getText().toString());
        assertEquals(Typeface.BOLD, playing.getTypeface().getStyle());
        assertNotNull(playing.getCompoundDrawables()[0]);
        assertNull(first.getCompoundDrawables()[0]);
        assertNull(adapter.getItem(3));

        recycler.getChildAt(2).performClick();
        recycler.getChildAt(0).performLongClick();
        assertEquals("[click 2, menu 0]", calls.toString());
    }
}
