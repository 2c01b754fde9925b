package com.mivorio.dev614087.app1005583;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/** The order rules the playback service follows over a playlist: advance, previous, repeat and shuffle. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        final Playlist p = PlaylistManagerTest.playlist("Folder/list", "owner", "A", "B", "C");
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL)); // nothing current: the first
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous()); // wraps back to the last
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL)); // a manual skip wraps round
        assertEquals(0, p.getCurrentIndex());

        p.setCurrentIndex(2);
        assertFalse(p.advance(Playlist.AdvanceReason.TRACK_ENDED)); // the last track ended: stop
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.advance(Playlist.AdvanceReason.TRACK_ENDED)); // the same track again
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL)); // a skip still moves on
        assertEquals(1, p.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryOtherTrackBeforeTheCurrentOneComesRound() {
        for (int run = 0; run < 20; run++) {
            final Playlist p = PlaylistManagerTest.playlist("Folder/list", "owner", "A", "B", "C", "D", "E");
            p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            p.setCurrentIndex(3);
            p.shuffle();
            final int[] order = new int[5];
            final Set<Integer> seen = new HashSet<>();
            for (int i = 0; i < 5; i++) {
                order[i] = p.getCurrentIndex();
                seen.add(order[i]);
                assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
            }
            assertEquals(5, seen.size());
            assertEquals(3, order[0]);
            assertEquals(3, p.getCurrentIndex()); // round again
            assertTrue(p.previous()); // previous walks the same order back
            assertEquals(order[4], p.getCurrentIndex());

            p.setCurrentIndex(order[4]); // the end of the shuffled order, not of the list
            assertFalse(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
            p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL; // back to the list's own order
            p.setCurrentIndex(1);
            assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
            assertEquals(2, p.getCurrentIndex());
        }
    }
}
