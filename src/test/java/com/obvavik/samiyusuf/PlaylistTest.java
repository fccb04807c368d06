/*
 * Tests Playlist and AudioItem directly. It builds a list from the Audio338448 string arrays the
 * way the screens do, saves and loads it as JSON through PlaylistLoader, steps through it under
 * the repeat and shuffle modes, and passes an AudioItem through a Parcel. PlaylistManagerTest
 * reuses fromArrays for its saved lists and serves FEED from its local server.
 */
package com.obvavik.samiyusuf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Two items, each with an audio enclosure; expanding the list's FEED entry puts them at
     * indexes 3 and 4.
     */
    static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Podcast</title>"
            + "<item><title>Episode 1</title><description>First</description><enclosure url=\"http://h/e1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Episode 2</title><description>Second</description><enclosure url=\"http://h/e2.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    private final Context context = RuntimeEnvironment.getApplication();

    /** The screen's way of building a list that is not expandable. */
    static Playlist fromArrays(Context context) {
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(context);
        e.key = "Audio338448/playlist_4";
        // withResources returns the expander to keep using, so its result is assigned back to e.
        e = e.withResources(context, R.array.Audio338448_track_files, R.array.Audio338448_track_titles,
                R.array.Audio338448_track_descriptions, R.array.Audio338448_track_types);
        e.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        e.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        e.playlistId = "com.obvavik.samiyusuf.Audio338448";
        return e.build();
    }

    @Test
    public void listFromArraysKeepsOrderAndKindsAndSurvivesSaveAndLoad() throws Exception {
        Playlist list = fromArrays(context);
        // The four entries are: index 0 an asset with no URI, 1 cacheable with a URI, 2 live and
        // not cacheable, 3 FEED, whose url is the feed address.
        assertEquals(4, list.size());
        assertEquals("track1.wav", list.getItem(0).url);
        assertEquals("http://localhost:8765/feeds/podcast.xml", list.getUrl(3));
        assertTrue(list.getItem(0).isAsset() && !list.getItem(0).hasUri());
        assertTrue(list.getItem(1).isCacheable() && list.getItem(1).hasUri());
        assertTrue(list.getItem(2).source.isLive() && !list.getItem(2).isCacheable());
        assertEquals(AudioItem.TrackType.FEED, list.getItem(3).source);
        assertEquals("Audio338448/playlist_4", list.folder);
        assertTrue(Playlist.isExpandable(context, R.array.Audio338448_track_types, R.array.Audio338448_track_files));
        // isExpandable holds for the types array and fails when the titles array is passed in its
        // place.
        assertFalse(Playlist.isExpandable(context, R.array.Audio338448_track_titles, R.array.Audio338448_track_files));

        // Index 2 is set before saving, so the round trip must keep it.
        list.setCurrentIndex(2);
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(list);
        saver.save(context, "t.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "t.json");
        Playlist loaded = loader.build(context);
        // The loaded copy matches and counts as the same playlist, but isSameAs is expected false
        // for it.
        assertTrue(loaded.matches(list) && loaded.isSamePlaylist(list) && !loaded.isSameAs(list));
        assertEquals(saver.timestamp, loader.timestamp);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertEquals(list.folder, loaded.folder);
        assertEquals(2, loaded.getCurrentIndex());
        assertFalse(loader.isFailed() || loader.isRunning() || loader.isPending());
        try {
            // A missing file must throw FileNotFoundException rather than return an empty loader.
            new Playlist.PlaylistLoader().load(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void previousAndAdvanceFollowRepeatAndShuffle() {
        Playlist list = fromArrays(context);
        list.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        list.repeatMode = Playlist.RepeatMode.OFF;
        assertEquals(0, list.getCurrentIndex());
        // Under OFF, previous at index 0 stays at 0.
        list.previous();
        assertEquals(0, list.getCurrentIndex());
        // Four manual advances from 0 reach 1, 2 and 3, and the fourth leaves the index at 3.
        for (int i = 0; i < 4; i++) {
            list.advance(Playlist.AdvanceReason.MANUAL);
        }
        assertEquals("OFF stops at the end", 3, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Under ONE_TRACK a manual previous still moves, from 3 to 2.
        list.previous();
        assertEquals("a manual step leaves the track", 2, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Under ALL_TRACKS, from 2: advance to 3, then wrap to 0; previous from 0 wraps back to 3.
        list.advance(Playlist.AdvanceReason.MANUAL);
        list.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals("ALL_TRACKS wraps", 0, list.getCurrentIndex());
        list.previous();
        assertEquals(3, list.getCurrentIndex());
        assertTrue(list.isCurrentIndex(3) && !list.isCurrentIndex(2));

        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Starting at index 3, four shuffled advances must visit all four indexes once and come
        // back to 3.
        list.shuffle();
        Set<Integer> seen = new HashSet<Integer>();
        for (int i = 0; i < 4; i++) {
            seen.add(list.getCurrentIndex());
            list.advance(Playlist.AdvanceReason.MANUAL);
        }
        assertEquals("a shuffled pass plays every track once", 4, seen.size());
        assertEquals("and wraps to the track it started from", 3, list.getCurrentIndex());
        list.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        // Back in SEQUENTIAL, advancing from 1 follows array order again to 2.
        list.setCurrentIndex(1);
        list.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, list.getCurrentIndex());
    }

    @Test
    public void audioItemSurvivesParcelAndEmptyMatchesNothing() {
        AudioItem item = new AudioItem("http://h/a.mp3", "A", "a", AudioItem.TrackType.REMOTE);
        item.artist = "Artist";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // Rewinds the parcel to its start so the read sees what was just written.
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(copy.isSameAs(item) && copy != item);
        assertEquals("Artist", copy.artist);
        // Two nulls count as the same, while an empty item matches nothing, not even another empty
        // item.
        assertTrue(AudioItem.isSame(null, null));
        assertFalse(AudioItem.isSame(item, null) || AudioItem.empty().isSameAs(AudioItem.empty())
                || item.isSameAs(AudioItem.empty()));
    }
}
