package com.fenteza.SingleMj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FanListTest extends HeadlessGame {

    @Test
    public void listOpensEachFansDetailThatScrollsOnToTheNextFan() {
        press(SELECT);
        choose(3);
        assertEquals(GameScreen.STATE_FAN_LIST, screen.state);
        FanPack pack = model.fanPack;
        assertEquals(80, pack.handCount);
        assertEquals(1, pack.hands[0].handId);
        assertEquals(88, pack.hands[0].number);
        paint();
        press(DOWN, DOWN, UP);
        assertEquals(1, pack.cursor);
        paint();
        for (int i = 1; i < 19; i++)
            press(DOWN);

        // 七星不靠: its description takes two lines, so with its example tiles it runs past the
        // screen, and down scrolls it before it goes on to the next fan
        press(SELECT);
        assertEquals(GameScreen.STATE_FAN_DETAIL, screen.state);
        paint();
        press(DOWN);
        assertTrue(pack.scrollOffset < 0);
        assertEquals(19, pack.cursor);
        press(UP);
        assertEquals(0, pack.scrollOffset);
        for (int i = 0; i < 10 && pack.cursor == 19; i++) {
            press(DOWN);
            paint();
        }
        assertEquals(20, pack.cursor);

        press(RIGHT_SOFT);
        assertEquals(GameScreen.STATE_FAN_LIST, screen.state);
        press(RIGHT_SOFT);
        assertEquals(GameScreen.STATE_MAIN_MENU, screen.state);
    }
}
