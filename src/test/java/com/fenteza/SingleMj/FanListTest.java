package com.fenteza.SingleMj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FanListTest extends HeadlessGame {

    @Test
    public void listOpensEachFansDetailThatScrollsOnToTheNextFan() {
        press(SELECT);
        choose(3);
        assertEquals(GameScreen.STATE_CONFIRM, screen.state);
        FanPack pack = model.fanPack;
        assertEquals(80, pack.handCount);
        assertEquals(1, pack.hands[0].handId);
        assertEquals(88, pack.hands[0].number);
        paint();
        press(DOWN, DOWN, UP);
        assertEquals(1, pack.cursor);
        paint();

        press(SELECT);
        assertEquals(GameScreen.STATE_OVER, screen.state);
        paint();
        // the detail of a fan with its example tiles runs past the screen: down scrolls it first
        press(DOWN);
        assertTrue(pack.scrollOffset < 0);
        assertEquals(1, pack.cursor);
        press(UP);
        assertEquals(0, pack.scrollOffset);
        for (int i = 0; i < 10 && pack.cursor == 1; i++) {
            press(DOWN);
            paint();
        }
        assertEquals(2, pack.cursor);

        press(RIGHT_SOFT);
        assertEquals(GameScreen.STATE_CONFIRM, screen.state);
        press(RIGHT_SOFT);
        assertEquals(GameScreen.STATE_PAUSE, screen.state);
    }
}
