/*
 * Fills a stored ActionRecorder with ten wins of mixed points and offers one better win and one
 * worse. A second recorder then loads the store and checks that the ten kept entries come back in
 * descending order of points.
 */
package com.fenteza.SingleMj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RecorderTest extends HeadlessGame {

    /**
     * Only the seed and the points vary between calls; every other argument is the same each time.
     */
    static boolean add(ActionRecorder recorder, int seed, int points) {
        return recorder.addEntry(seed, (byte) 1, points, (byte) 1, new byte[100], (byte) 14, new byte[20], (byte) 3,
                new byte[44]);
    }

    @Test
    public void winsStayInOrderOfPointsAndTheTenBestOutliveAReload() {
        ActionRecorder recorder = new ActionRecorder();
        recorder.load();
        int[] points = {8, 30, 12, 88, 8, 9, 10, 24, 16, 6};
        for (int i = 0; i < points.length; i++)
            assertTrue(add(recorder, i, points[i]));
        // a full list drops its lowest entry for a better win, and refuses a worse one
        assertTrue(add(recorder, 100, 11));
        assertFalse(add(recorder, 101, 7));

        ActionRecorder reloaded = new ActionRecorder();
        reloaded.load();
        assertEquals(10, reloaded.count);
        int[] expected = {88, 30, 24, 16, 12, 11, 10, 9, 8, 8};
        for (int i = 0; i < expected.length; i++)
            assertEquals(expected[i], reloaded.entries[i].fanTotal);
        // The win of 11 points ranks sixth once sorted, which the seed 100 confirms.
        assertEquals(100, reloaded.entries[5].seed);
        assertEquals(14, reloaded.entries[5].handTileCount);
    }
}
